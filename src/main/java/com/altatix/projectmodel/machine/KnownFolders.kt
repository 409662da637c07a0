package com.altatix.projectmodel.machine

import java.nio.file.Path

/**
 * A location made of fixed folders: each folder the function returns is offered as a candidate as it is.
 */
class KnownFolders(private val source: String, private val folders: (FinderContext) -> List<Path>) : Location {

  /**
   * Each returned path becomes a candidate unchecked; an empty list yields no candidates.
   */
  override fun candidates(context: FinderContext): List<Candidate> = folders(context).map {
    Candidate(it, source)
  }
}
