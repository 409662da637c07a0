package com.altatix.projectmodel.machine

import java.nio.file.Path

/**
 * Where each manager keeps its data: the manager's own environment variable when set and not blank,
 * otherwise its usual folder under [home].
 */
class ManagerHomes(private val home: Path, private val environment: Map<String, String>) {

  /**
   * Blank counts as unset, so an exported empty variable falls back to the default folder.
   */
  private fun variable(name: String): Path? = environment[name]?.takeIf { it.isNotBlank() }?.let(Path::of)

  /**
   * Getters resolve again on every read, so later changes to the map are seen.
   */
  val sdkman: Path get() = variable("SDKMAN_DIR") ?: home.resolve(".sdkman")
  val asdf: Path get() = variable("ASDF_DATA_DIR") ?: home.resolve(".asdf")
  /**
   * XDG_DATA_HOME is used only when MISE_DATA_DIR is unset or blank; XDG_DATA_HOME=/d gives
   * /d/mise.
   */
  val mise: Path get() = variable("MISE_DATA_DIR") ?: variable("XDG_DATA_HOME")?.resolve("mise") ?: home.resolve(".local/share/mise")
  val miseConfig: Path get() = variable("MISE_CONFIG_DIR") ?: variable("XDG_CONFIG_HOME")?.resolve("mise") ?: home.resolve(".config/mise")
  val nvm: Path get() = variable("NVM_DIR") ?: home.resolve(".nvm")
  val volta: Path get() = variable("VOLTA_HOME") ?: home.resolve(".volta")
  val pyenv: Path get() = variable("PYENV_ROOT") ?: home.resolve(".pyenv")
  val jenv: Path get() = variable("JENV_ROOT") ?: home.resolve(".jenv")
  val goenv: Path get() = variable("GOENV_ROOT") ?: home.resolve(".goenv")
  val gradle: Path get() = variable("GRADLE_USER_HOME") ?: home.resolve(".gradle")
  /**
   * Same order as mise: XDG_DATA_HOME=/d gives /d/uv/python.
   */
  val uvPython: Path get() = variable("UV_PYTHON_INSTALL_DIR") ?: variable("XDG_DATA_HOME")?.resolve("uv/python") ?: home.resolve(".local/share/uv/python")

  /** The module cache Go downloads dependencies into: GOMODCACHE, else the first GOPATH entry's `pkg/mod`. */
  val goModules: Path
    get() = variable("GOMODCACHE")
      ?: environment["GOPATH"]?.split(':')?.firstOrNull { it.isNotBlank() }?.let { Path.of(it, "pkg/mod") }
      ?: home.resolve("go/pkg/mod")
}
