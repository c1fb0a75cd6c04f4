package com.quavifen.app.library

import com.quavifen.stubs.StaticFileServer
import java.io.File
import java.nio.file.Files

/**
 * The stand-in server (stubs/) serving a temporary folder that the test writes, with every server
 * setting of the app pointed at it while the test runs.
 */
class StubSite : AutoCloseable {
    val root: File = Files.createTempDirectory("site").toFile()
    private val server = StaticFileServer(root.toPath(), 0)
    val base: String = server.baseUrl()
    private val previous = KEYS.associateWith { System.getProperty(it) }

    init {
        KEYS.forEach { System.setProperty(it, base) }
    }

    fun write(path: String, bytes: ByteArray): File =
        File(root, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    fun write(path: String, text: String): File = write(path, text.toByteArray())

    override fun close() {
        server.close()
        previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        root.deleteRecursively()
    }

    companion object {
        private val KEYS = listOf(
            "quavifen.library.base", "quavifen.packs.base", "quavifen.update.library.base", "quavifen.update.releases.base"
        )
    }
}
