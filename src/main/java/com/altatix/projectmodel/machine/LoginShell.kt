package com.altatix.projectmodel.machine

/**
 * How a finder reads the environment the user set up in their login shell.
 */
interface LoginShell {

  /**
   * The login shell's environment.
   */
  suspend fun variables(): Map<String, String>

  /** Drop anything remembered. */
  fun forget()

  /**
   * NONE is for when no login shell should be asked; VARIABLES names what finders read.
   */
  companion object {
    /** A shell that is never asked: no variables, nothing to forget. */
    val NONE: LoginShell = object : LoginShell {
      // Always empty, so every lookup through this shell misses.
      override suspend fun variables(): Map<String, String> = emptyMap()

      // Nothing is kept, so there is nothing to clear.
      override fun forget() {}
    }

    /**
     * The variables a finder reads the environment for.
     */
    val VARIABLES = setOf(
      "PATH",
      "JAVA_HOME",
      "GOROOT", "GOPATH", "GOTOOLCHAIN", "GOMODCACHE",
      "NVM_DIR", "FNM_DIR", "VOLTA_HOME", "N_PREFIX",
      "PYENV_ROOT", "SDKMAN_DIR", "ASDF_DATA_DIR", "MISE_DATA_DIR", "MISE_CONFIG_DIR", "XDG_DATA_HOME", "XDG_CONFIG_HOME",
      "JENV_ROOT", "GOENV_ROOT",
      "RUSTUP_HOME", "CARGO_HOME", "RUSTUP_TOOLCHAIN",
      "GRADLE_USER_HOME",
      "UV_PYTHON_INSTALL_DIR", "WORKON_HOME", "POETRY_VIRTUALENVS_PATH", "VIRTUAL_ENV",
      "CONDA_PREFIX", "CONDA_EXE", "CONDA_ENVS_PATH", "MAMBA_ROOT_PREFIX",
      "POETRY_CACHE_DIR", "POETRY_VIRTUALENVS_IN_PROJECT", "PIPENV_VENV_IN_PROJECT", "PIPENV_CUSTOM_VENV_NAME",
      "HATCH_DATA_DIR", "UV_PROJECT_ENVIRONMENT",
    )
  }
}
