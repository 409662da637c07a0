/*
 * Caches each ecosystem's read of a manifest and reuses it while a stamp of the manifest and its
 * declared inputs stays the same. read builds that stamp from each file's size and microsecond
 * modification time, returns the kept result on a match, and otherwise reads again and stores the
 * new result. A read that throws is stored as null. retain and clear prune entries, and the
 * counters report hits and misses.
 */
package com.altatix.projectmodel

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Per-manifest reads keyed by ecosystem and manifest path, reused while the size and
 * modification time of every input file stay the same.
 */
class ManifestMemo {
    private class Kept(val stamp: String, val read: ManifestRead?)

    private val kept = ConcurrentHashMap<String, Kept>()
    private val hits = AtomicLong()
    private val misses = AtomicLong()

    fun read(
        ecosystem: Ecosystem,
        manifest: String,
        root: Path,
        files: FolderView,
    ): ManifestRead? {
        val key = key(ecosystem, manifest)
        val stamp = (listOf(manifest) + ecosystem.inputs(manifest)).joinToString(";") {
            // A file absent from the view and a file whose attributes can't be read both stamp as
            // "missing", so a file appearing or vanishing changes the stamp.
            if (files.exists(it)) Companion.stamp(root, it) else "missing"
        }
        kept[key]?.takeIf { it.stamp == stamp }?.let {
            hits.incrementAndGet()
            return it.read
        }
        misses.incrementAndGet()
        return try {
            ecosystem.read(manifest, files)
        } catch (_: Exception) {
            // A null from a failed read is kept under the new stamp, so it is not retried until an
            // input changes.
            null
        }.also { kept[key] = Kept(stamp, it) }
    }

    /**
     * Keys must have the form built by key(), "<ecosystem id>|<manifest>", or every entry is
     * dropped.
     */
    fun retain(keys: Set<String>) {
        kept.keys.retainAll(keys)
    }

    fun clear() {
        kept.clear()
    }

    val size: Int get() = kept.size

    val hitCount: Long get() = hits.get()

    val missCount: Long get() = misses.get()

    companion object {
        fun key(ecosystem: Ecosystem, manifest: String): String = "${ecosystem.id}|$manifest"

        fun stamp(root: Path, path: String): String =
            try {
                val attributes = Files.readAttributes(root.resolve(path), BasicFileAttributes::class.java)
                "${attributes.size()}@${attributes.lastModifiedTime().to(TimeUnit.MICROSECONDS)}"
            } catch (_: IOException) {
                "missing"
            }
    }
}
