/*
 * Runs a single-threaded HTTPS server on loopback that answers each connection with one response
 * and then closes it. The test fills [files] and [redirects] before requests arrive and reads
 * [requests] afterwards; [cutAt] and [release] make one response stop early and hold its
 * connection open. Because connections are served one at a time, a held connection delays every
 * later request until it is released.
 */
package app.dorravex

import java.io.Closeable
import java.io.FileInputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * Test helper: a local HTTPS server in the release host's place. The build points releases.example
 * at this machine and trusts the key served here (pom.xml). It serves files with Range, answers
 * redirects, and can cut the next body short.
 */
class ReleaseHost : Closeable {
    val files = mutableMapOf<String, ByteArray>()
    val redirects = mutableMapOf<String, String>()

    /** Each request as "path" or "path bytes=N-", in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** The next body stops after this many bytes, and its connection closes once [release] opens. */
    @Volatile var cutAt = -1
    @Volatile var release = CountDownLatch(0)

    /**
     * The server's key comes from the store named by the standard trust store properties, the same
     * store the JVM trusts, so the client accepts this server.
     */
    private val server = SSLContext.getInstance("TLS").run {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        init(keys.keyManagers, null, null)
        // Port 0 picks a free port with a backlog of 8, and only loopback clients can connect.
        serverSocketFactory.createServerSocket(0, 8, InetAddress.getLoopbackAddress())
    }
    val base = "https://releases.example:${server.localPort}"

    init {
        thread(isDaemon = true) { while (!server.isClosed) runCatching { server.accept().use(::serve) } }
    }

    private fun serve(socket: Socket) {
        val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        // The path is the second word of the request line, for example /x.apk in GET /x.apk
        // HTTP/1.1.
        val path = reader.readLine().split(" ")[1]
        // Reads headers up to the blank line and keeps only the Range value.
        val range = generateSequence { reader.readLine()?.ifEmpty { null } }.toList()
            .firstOrNull { it.startsWith("Range:", ignoreCase = true) }?.substringAfter(':')?.trim()
        requests += listOfNotNull(path, range).joinToString(" ")
        // A redirected path serves no body, even when a file is stored under it.
        val body = files[path]?.takeIf { path !in redirects }
        // Only the bytes=N- form is parsed; for example, bytes=70000- gives 70000.
        val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        val head = when {
            path in redirects -> "302 Found\r\nLocation: ${redirects[path]}\r\nContent-Length: 0"
            body == null -> "404 Not Found\r\nContent-Length: 0"
            range == null -> "200 OK\r\nContent-Length: ${body.size}"
            else -> "206 Partial Content\r\nContent-Range: bytes $from-${body.size - 1}/${body.size}\r\n" +
                "Content-Length: ${body.size - from}"
        }
        val out = socket.getOutputStream()
        out.write("HTTP/1.1 $head\r\nConnection: close\r\n\r\n".toByteArray())
        if (body == null) return
        // The cut applies only beyond the start, and only once. For example, cutAt 70_000 from 0
        // sends 70_000 bytes and resets cutAt to -1, so the resumed request gets the rest.
        val end = cutAt.takeIf { it > from }?.also { cutAt = -1 } ?: body.size
        out.write(body, from, end - from)
        out.flush()
        // A short body waits for release before the socket closes; with the default open latch it
        // closes at once.
        if (end < body.size) release.await()
    }

    override fun close() = server.close()
}
