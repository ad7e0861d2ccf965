/*
 * Hands a server's certificate chain to Android's X509TrustManagerExtensions, which checks it for
 * the given hostname and returns the chain it verified. A trust failure is rethrown as
 * SSLPeerUnverifiedException. Equality and hashing both follow the identity of the wrapped trust
 * manager.
 */
package app.tls

import a.a_2
import android.net.http.X509TrustManagerExtensions
import java.security.cert.CertificateException
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

class AndroidCertificateChainCleaner(
    val trustManager: X509TrustManager,
    val trustManagerExtensions: X509TrustManagerExtensions
) : a_2() {

    /**
     * The unchecked cast expects only X509 certificates in the chain. "RSA" is passed as the auth
     * type together with the hostname, and the returned list, not the input, is the result.
     */
    override fun c(hostname: String, chain: List<Certificate>): List<Certificate> {
        @Suppress("UNCHECKED_CAST")
        val certificates = (chain as List<X509Certificate>).toTypedArray()
        try {
            return trustManagerExtensions.checkServerTrusted(certificates, "RSA", hostname)
        } catch (e: CertificateException) {
            // Wrapping turns a trust failure into the peer-unverified exception type while keeping
            // the original as its cause.
            throw SSLPeerUnverifiedException(e.message).apply { initCause(e) }
        }
    }

    override fun equals(other: Any?): Boolean {
        // Compares by reference, so cleaners that wrap the same trust manager instance are equal.
        // This matches the identity hash below.
        return (other is AndroidCertificateChainCleaner) && other.trustManager === trustManager
    }

    override fun hashCode(): Int {
        return System.identityHashCode(trustManager)
    }
}
