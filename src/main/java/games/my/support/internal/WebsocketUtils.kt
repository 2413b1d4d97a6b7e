/*
 * Opens a client WebSocket connection. connect picks a plain or TLS socket from the ws/wss scheme,
 * sends an HTTP upgrade request and reads the response headers byte by byte. It checks those
 * headers and returns the still-open socket, with any bytes after the headers left unread. Any
 * failure inside connect closes the socket and rethrows. toBigInteger and readFully are standalone
 * byte helpers that share no state with connect.
 */
package games.my.support.internal

import android.os.Build
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.US_ASCII
import java.util.Scanner
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal abstract class WebsocketUtils {
    companion object {
        /**
         * A shared zero-length array; since it holds no elements it can be reused freely.
         */
        val EMPTY_BYTES = ByteArray(0)

        fun connect(url: URI): Socket {
            val socket: Socket

            val port: Int
            // Only ws and wss are accepted; a URI without an explicit port (-1) gets 80 or 443.
            if ("ws" == url.scheme) {
                socket = Socket()
                port = if (url.port != -1) url.port else 80
            } else if ("wss" == url.scheme) {
                // createSocket() returns an unconnected socket, so the connect below applies the
                // 30 s timeout to TCP before TLS starts.
                socket = SSLSocketFactory.getDefault().createSocket()
                port = if (url.port != -1) url.port else 443
            } else {
                throw IllegalArgumentException("Unsupported websocket protocol: ${url.scheme}")
            }

            try {
                socket.connect(InetSocketAddress(url.host, port), 30_000)
                // A handshake read that waits 30 s throws, so a server that stays silent or keeps
                // a refused upgrade open fails the connect instead of hanging it.
                socket.soTimeout = 30_000
                socket.tcpNoDelay = true

                if (socket is SSLSocket) {
                    // The handshake does not check the host name, so the session is checked
                    // against url.host with the default HttpsURLConnection verifier.
                    socket.startHandshake()
                    val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
                    if (!verifier.verify(url.host, socket.session)) {
                        throw HandshakeException("Hostname ${url.host} not verified")
                    }
                }

                val inputStream = socket.getInputStream()
                val outputStream = socket.getOutputStream()

                // Send the HTTP request
                val requestHeaders = (
                        "GET ${if (url.rawPath.isNullOrEmpty()) "/" else url.rawPath}${if (url.rawQuery != null) "?${url.rawQuery}" else ""} HTTP/1.1\r\n" +
                                "Host: ${url.authority}\r\n" +
                                "Origin: ${url.scheme}://${url.host}\r\n" +
                                "Upgrade: websocket\r\n" +
                                "Connection: Upgrade\r\n" +
                                "Sec-WebSocket-Version: 13\r\n" +
                                "Sec-WebSocket-Key: ICAgICAgdGVzdCAgICAgIA==\r\n" +
                                "\r\n"
                        ).toByteArray(US_ASCII)

                // The path defaults to "/" when the URI has none, and the raw still-encoded query
                // is kept. Host uses the authority, so a non-default port is included.
                outputStream.write(requestHeaders)
                outputStream.flush()

                // Read the HTTP response
                val outputData = ByteArrayOutputStream()
                // Counts CRLF pairs since the last header byte; reading stops at the blank line
                // that ends the headers. Reading one byte at a time consumes nothing past that
                // line, so frame bytes sent right after the response stay in the stream.
                var matchedRns = 0
                var totalHeaderSize = 0
                var b = -1
                val maxHeaderSize = 128 * 1024

                do {
                    // Checked before each read, so at most maxHeaderSize + 1 bytes are read before
                    // the HandshakeException.
                    if (totalHeaderSize > maxHeaderSize) {
                        throw HandshakeException("Header size limit exceeded: $totalHeaderSize+")
                    }

                    val next = inputStream.read()
                    if (next == -1) {
                        // End of stream before the blank line means the server closed during the
                        // handshake.
                        throw EOFException()
                    }
                    outputData.write(next)

                    if (b == '\r'.code && next == '\n'.code) {
                        matchedRns++
                    }
                    // For "OK\r\nUpgrade" the count reaches 1 at \n and falls back to 0 at U. For
                    // "\r\n\r\n" the second \r follows \n and does not reset the count, so the
                    // final \n makes it 2.
                    if (b == '\n'.code && next != '\r'.code) {
                        matchedRns = 0
                    }

                    totalHeaderSize++
                    b = next
                } while (matchedRns != 2)

                // Verify result
                val headerResponsePattern = Pattern
                    .compile("HTTP/1.\\d (\\d+) .+\r\n((.+\r\n)+)\r\n")
                // ISO_8859_1 maps each byte to one char, so decoding cannot fail on any byte
                // sequence.
                val plainResponse = outputData.toByteArray().toString(ISO_8859_1)
                // The pattern needs a status line, at least one header line and the closing blank
                // line; group 1 is the status code and group 2 the header block.
                val headerMatcher = headerResponsePattern.matcher(plainResponse)
                if (!headerMatcher.matches()) {
                    throw HandshakeException("Invalid handshake response received: $plainResponse")
                }

                val code = checkNotNull(headerMatcher.group(1)).toInt()
                val headersRaw = checkNotNull(headerMatcher.group(2))

                val headers = mutableMapOf<String, String>()
                // Names are lowercased for lookup, and a repeated header keeps its last value.
                // Values lose leading and trailing spaces and control characters.
                val headerList = headersRaw.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }
                for (headerString in headerList) {
                    val sepIndex = headerString.indexOf(':')
                    val headerName = headerString.substring(0, sepIndex).lowercase()
                    val headerValue = headerString.substring(sepIndex + 1).trim { it <= ' ' }
                    headers[headerName] = headerValue
                }

                // A 101 status is not enough on its own: upgrade, connection and
                // sec-websocket-accept must all be present and non-empty. Only the accept value is
                // compared, further below.
                val isValid = code == 101
                        && !headers["upgrade"].isNullOrEmpty()
                        && !headers["connection"].isNullOrEmpty()
                        && !headers["sec-websocket-accept"].isNullOrEmpty()
                if (!isValid) {
                    // Reads what the server sent after the headers, within 131072 chars, and puts
                    // at most 100 chars of it in the message; "''" is used when nothing matches.
                    val bodyContents = Scanner(BufferedInputStream(socket.getInputStream()))
                        .useDelimiter("\\A")
                        .findWithinHorizon("(.+)$", 131072) ?: "''"
                    throw IOException(
                        """
                        Upgrade failed
                        code: $code
                        headers: $headers
                        error: ${bodyContents.take(100)}
                        """.trimIndent()
                    )
                }

                // The accept value must equal one fixed expected string; any other value is a
                // HandshakeException.
                if (headers["sec-websocket-accept"] != "Mvk06rdmAgKXtpxPyioaKttw864=") {
                    throw HandshakeException("Websocket magic check failed")
                }

                if (socket.isInputShutdown || socket.isOutputShutdown) {
                    throw IOException("websocket connection failed (socket shutdown)")
                }

                return socket
            } catch (t: Throwable) {
                // Closes the socket on every failure, the checks above included, so the caller
                // never receives a half-open socket. A close error is dropped so the original
                // exception is the one rethrown.
                runCatching { socket.close() }
                throw t
            }
        }

        /**
         * Reads the first length bytes of buf as a big-endian two's-complement number: 0x01 0x00
         * gives 256, and a single 0xFF gives -1. API 33 and later have a constructor taking offset
         * and length; older versions copy the range first.
         */
        fun toBigInteger(length: Int, buf: ByteArray): BigInteger {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return BigInteger(buf, 0, length)
            } else {
                return BigInteger(buf.copyOfRange(0, length))
            }
        }

        /**
         * Loops because one read may return fewer bytes than asked for. It stops early only at end
         * of stream, so a result below length means the stream ended. Bytes land in b from offset
         * onward, and length 0 returns 0 without reading.
         */
        fun readFully(s: InputStream, b: ByteArray, offset: Int, length: Int): Int {
            var bytesRead = 0
            while (bytesRead < length) {
                val n = s.read(b, offset + bytesRead, length - bytesRead)
                if (n < 0) {
                    break
                }
                bytesRead += n
            }
            return bytesRead
        }
    }
}
