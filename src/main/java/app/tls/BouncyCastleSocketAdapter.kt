/*
 * Reads and sets application protocols on Bouncy Castle BCSSLSocket instances through the adapter
 * methods. Availability comes from a3.e_2.d. The companion holds a shared g_2 instance.
 */
package app.tls

import app.tls.g_2
import app.tls.m_2
import org.bouncycastle.jsse.BCSSLSocket
import javax.net.ssl.SSLSocket

class BouncyCastleSocketAdapter : m_2 {

    override fun a(sslSocket: SSLSocket): Boolean {
        return false
    }

    /**
     * Casts without checking, so a non-Bouncy-Castle socket throws ClassCastException. An empty
     * protocol becomes null.
     */
    override fun b(sslSocket: SSLSocket): String? {
        (sslSocket as BCSSLSocket).getApplicationProtocol().let { protocol ->
            return protocol.takeIf { it != "" }
        }
    }

    override fun c(): Boolean {
        return a3.e_2.d
    }

    override fun d(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<*>
    ) {
        if (a(sslSocket)) {
            val bcSocket = sslSocket as BCSSLSocket
            // The parameters are read, given the protocol array, and written back, because only
            // setParameters applies the change.
            val bcParam = bcSocket.getParameters()
            bcParam.setApplicationProtocols(
                u0.g_2.i(protocols).toTypedArray()
            )
            bcSocket.setParameters(bcParam)
        }
    }

    companion object {
        @JvmField
        val instance = g_2()
    }
}
