/*
 * Uses Conscrypt's static helpers to detect Conscrypt sockets, read the negotiated protocol, and
 * turn on session tickets and application protocols. The companion holds a shared i_2 instance.
 */
package app.tls

import app.tls.i_2
import app.tls.m_2
import org.conscrypt.Conscrypt
import javax.net.ssl.SSLSocket

class ConscryptSocketAdapter : m_2 {
    override fun a(sslSocket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(sslSocket)
    }

    override fun b(sslSocket: SSLSocket): String? {
        // Returns null for non-Conscrypt sockets instead of calling Conscrypt on them.
        return if (a(sslSocket)) Conscrypt.getApplicationProtocol(sslSocket) else null
    }

    override fun c(): Boolean {
        return a3.h_2.d
    }

    override fun d(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<*>
    ) {
        if (a(sslSocket)) {
            // Session tickets are enabled before the protocols are set, and only on sockets that a
            // accepts.
            Conscrypt.setUseSessionTickets(sslSocket, true)
            Conscrypt.setApplicationProtocols(sslSocket, u0.g_2.i(protocols).toTypedArray())
        }
    }

    companion object {
        @JvmField
        val instance = i_2()
    }
}
