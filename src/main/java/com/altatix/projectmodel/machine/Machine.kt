package com.altatix.projectmodel.machine

import java.nio.file.Path

/**
 * The installed toolchains on this machine, as a scan sees them.
 */
interface Machine {

  /**
   * The installations under [kind], from the places that tool is kept.
   */
  suspend fun installs(kind: String, project: Path? = null): List<Install>

  /** The program called [name], if one is found. */
  fun program(name: String): Path?

  /** The user's home folder. */
  val home: Path get() = Path.of(System.getProperty("user.home"))

  /**
   * A login shell's environment; empty unless a machine supplies one.
   */
  suspend fun terminal(): Map<String, String> = emptyMap()

  /**
   * Forget whatever has been remembered.
   */
  fun forget()
}
