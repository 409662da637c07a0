package com.altatix.projectmodel.machine

/**
 * Where installations *might* be, before anything is known to be there. A `Location` produces candidate folders and
 * nothing more: reading what a candidate is belongs to the [HomeFinder] that asked.
 */
interface Location {
  /**
   * An empty list is allowed and means nothing to offer here.
   */
  fun candidates(context: FinderContext): List<Candidate>
}
