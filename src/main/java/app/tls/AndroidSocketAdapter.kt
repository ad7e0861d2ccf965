/*
 * Adapts SSLSocket protocol negotiation to android.net.ssl.SSLSockets: it accepts supported
 * sockets, reads the negotiated protocol, and writes application protocols through SSLParameters.
 * It is usable only when u0.g_2.p() holds and the API level is 29 or higher.
 */
package app.tls

import android.net.ssl.SSLSockets
import android.os.Build
import app.tls.m_2
import compat.SslSocketCompat
import java.io.IOException
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket

class AndroidSocketAdapter : m_2 {
    override fun a(sslSocket: SSLSocket): Boolean =
        SSLSockets.isSupportedSocket(sslSocket)

    override fun b(sslSocket: SSLSocket): String? {
        // Both a null and an empty negotiated protocol come back as null, so callers only see a
        // real protocol name.
        return sslSocket.applicationProtocol.takeIf { it != null && it != "" }
    }

    override fun c(): Boolean {
        // android.net.ssl.SSLSockets first exists at API 29, so lower versions report false.
        return u0.g_2.p() && Build.VERSION.SDK_INT >= 29
    }

    @Throws(IOException::class)
    override fun d(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<*>
    ) {
        try {
            // The parameters are read, changed and written back as a whole, because setting them
            // copies the values in.
            SslSocketCompat.prepare(sslSocket)
            val sslParameters: SSLParameters = sslSocket.sslParameters
            sslParameters.applicationProtocols = u0.g_2.i(protocols).toTypedArray()
            sslSocket.sslParameters = sslParameters
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the platform is rethrown as an IOException, which
            // callers declared with @Throws can handle.
            throw IOException("Android internal error", e)
        }
    }
}
