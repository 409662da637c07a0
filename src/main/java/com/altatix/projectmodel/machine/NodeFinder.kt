package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/**
 * Finds Node.js homes, wherever a version manager ([ManagerHomes.nvm] and others) or Homebrew put them.
 */
class NodeFinder : HomeFinder("node") {

  override fun locations(context: FinderContext): List<Location> {
    val managers = context.managers
    val home = context.home
    // FNM_DIR when set and not blank, then both default folders; every root is tried, not just the
    // first.
    val fnm = listOfNotNull(
      context.environment["FNM_DIR"]?.takeIf { it.isNotBlank() }?.let(Path::of),
      home.resolve(".local/share/fnm"),
      home.resolve("Library/Application Support/fnm"),
    )
    return listOf(
      VersionFolders("nvm") { managers.nvm.resolve("versions/node") },
      VersionFolders("Volta") { managers.volta.resolve("tools/image/node") },
    ) + fnm.map { root ->
      VersionFolders("fnm", "installation") { root.resolve("node-versions") }
    } + listOf(
      VersionFolders("asdf") { managers.asdf.resolve("installs/nodejs") },
      VersionFolders("mise") { managers.mise.resolve("installs/node") },
      VersionFolders("nodenv") { home.resolve(".nodenv/versions") },
      // n keeps its versions under N_PREFIX, or the system's usr/local when that is unset.
      VersionFolders("n") { finder ->
        val prefix = context.environment["N_PREFIX"]?.takeIf { it.isNotBlank() }?.let(Path::of) ?: finder.system("usr/local")
        prefix.resolve("n/versions/node")
      },
      // Homebrew kegs named `node` or `node@<major>`.
      Cellar({ it == "node" || it.startsWith("node@") }),
      OnPath("node"),
    )
  }

  override suspend fun read(candidate: Candidate, context: FinderContext): Install? {
    // Without a runnable bin/node the candidate is not a Node home and is dropped.
    val node = context.runnable(candidate.home.resolve("bin/node"))
      ?: return null
    // The real path is both reported and matched against CELLAR, so a symlinked home shows its
    // target.
    val real = context.real(candidate.home)
    // The candidate's own version, else the one in a Cellar path, else what the binary reports.
    val version = candidate.version
      ?: CELLAR.find(real.toString())?.groupValues?.get(1)?.let(Version::parse)
      ?: context.probe.version(node, listOf("--version"))
    return Install(kind, version, real.toString(), real.resolve("bin/node").toString(), candidate.source)
  }

  private companion object {
    /**
     * /opt/homebrew/Cellar/node@20/20.11.0_1 captures 20.11.0; only digits and dots are taken.
     */
    val CELLAR = Regex("/Cellar/node(?:@\\d+)?/([\\d.]+)")
  }
}
