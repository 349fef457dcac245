// Stand-in for the music panel's server (music-panel.example), which can't be had here. It serves,
// over HTTPS on this machine, the one endpoint that the app calls: it keeps each device
// registration it receives, in order, prints it and answers with what it got. It serves with the
// key pair of the trust store that the build hands the test JVM.
package panel

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PanelStandIn : AutoCloseable {
    data class Registration(val body: JSONObject, val appType: String?, val userAgent: String?)

    val registrations = LinkedBlockingQueue<Registration>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/B4U/api/device_register.php") { exchange ->
            val registration = Registration(
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)),
                exchange.requestHeaders.getFirst("X-App-Type"),
                exchange.requestHeaders.getFirst("User-Agent"),
            )
            println("panel: registration $registration")
            registrations.add(registration)
            val answer = JSONObject().put("registered", registration.body.optString("device_id"))
                .put("device_type", registration.body.optString("device_type")).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
