// Stand-in for the network path to the app's backend hosts: every http(s) URL whose host ends in ".example" goes to the loopback Backend server.
package backend

import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

/**
 * Installs, once per JVM, a URLStreamHandlerFactory for "http" and "https". The factory is JVM-global while
 * Robolectric loads this class again in every sandbox, so the handlers keep no per-loader state: they read the
 * server's port from the System property [Backend.PORT_PROPERTY] at each connection.
 */
internal object ExampleHostRouting {
    private const val INSTALLED_PROPERTY = "backend.urlRouting"

    @Synchronized
    fun install() {
        if (System.getProperty(INSTALLED_PROPERTY) != null) return
        // Made before the factory exists, these URLs carry the JDK's own handlers. A URL built relative to one of
        // them with the same protocol inherits that handler, which avoids reflection into sun.net.www.protocol.
        val http = URL("http://127.0.0.1/")
        val https = URL("https://127.0.0.1/")
        try {
            URL.setURLStreamHandlerFactory(
                URLStreamHandlerFactory { protocol ->
                    when (protocol.lowercase()) {
                        "http" -> Router(http, http)
                        "https" -> Router(https, http)
                        else -> null
                    }
                },
            )
        } catch (e: Error) {
            // The JVM allows one factory. Ours would have set the property, so this one belongs to someone else.
            System.err.println("backend: a URLStreamHandlerFactory is already set; .example hosts are not routed")
        }
        System.setProperty(INSTALLED_PROPERTY, "true")
    }

    private class Router(private val jdkDefault: URL, private val loopbackHttp: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            if (isExample(u)) loopback(u).openConnection(Proxy.NO_PROXY) else URL(jdkDefault, u.toExternalForm()).openConnection()

        override fun openConnection(u: URL, p: Proxy): URLConnection =
            if (isExample(u)) loopback(u).openConnection(Proxy.NO_PROXY) else URL(jdkDefault, u.toExternalForm()).openConnection(p)

        override fun getDefaultPort(): Int = jdkDefault.defaultPort

        // Keeps URL.equals/hashCode from resolving the placeholder hosts through DNS.
        override fun getHostAddress(u: URL): InetAddress? =
            if (isExample(u)) InetAddress.getLoopbackAddress() else super.getHostAddress(u)

        private fun isExample(u: URL) = u.host.lowercase().endsWith(".example")

        /** `https://api-one.example/p?q` → `http://127.0.0.1:<port>/p?q`, with the JDK's plain http handler. */
        private fun loopback(u: URL): URL {
            val port = System.getProperty(Backend.PORT_PROPERTY)
                ?: throw IOException("backend stand-in is not running (${u.host})")
            return URL(loopbackHttp, "http://127.0.0.1:$port${u.file.ifEmpty { "/" }}")
        }
    }
}
