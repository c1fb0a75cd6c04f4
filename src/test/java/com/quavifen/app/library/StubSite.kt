package com.quavifen.app.library

import com.quavifen.stubs.StaticFileServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * The stand-in server (stubs/) serving a temporary folder that the test writes, with every server
 * setting of the app pointed at it while the test runs.
 */
class StubSite : AutoCloseable {
    val root: File = Files.createTempDirectory("site").toFile()
    private val server = StaticFileServer(root.toPath(), 0)
    val base: String = server.baseUrl()
    private val previous = KEYS.associateWith { System.getProperty(it) }
    private val holds = mutableListOf<Pair<HttpServer, Hold>>()
    private val frontThreads = Executors.newCachedThreadPool()

    init {
        KEYS.forEach { System.setProperty(it, base) }
    }

    fun write(path: String, bytes: ByteArray): File =
        File(root, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    fun write(path: String, text: String): File = write(path, text.toByteArray())

    /** A request that waits: [reached] opens when it arrives, and it goes on once [release] opens. */
    class Hold {
        val reached = CountDownLatch(1)
        val release = CountDownLatch(1)
    }

    /**
     * From now on the app's server settings point at a front on 127.0.0.1 that holds each request
     * for [path] until the returned hold is released, and redirects every request to the stand-in.
     */
    fun hold(path: String): Hold {
        val hold = Hold()
        val front = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        front.createContext("/") { exchange ->
            if (exchange.requestURI.path == path) {
                hold.reached.countDown()
                hold.release.await()
            }
            exchange.responseHeaders.set("Location", base + exchange.requestURI)
            exchange.sendResponseHeaders(307, -1)
            exchange.close()
        }
        front.executor = frontThreads
        front.start()
        holds += front to hold
        KEYS.forEach { System.setProperty(it, "http://127.0.0.1:${front.address.port}") }
        return hold
    }

    override fun close() {
        holds.forEach { (front, hold) -> hold.release.countDown(); front.stop(0) }
        frontThreads.shutdownNow()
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
