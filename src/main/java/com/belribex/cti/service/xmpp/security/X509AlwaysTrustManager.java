/*
 * Wraps the platform's default X.509 trust manager and forwards every client check, server check
 * and issuer query to it, logging each client and server check first. The delegate is built lazily
 * on first use from a TrustManagerFactory given a null keystore, so it relies on the system trust
 * anchors, and is then cached in a field. getInstanceList returns a new instance in a one-element
 * array.
 */
package com.belribex.cti.service.xmpp.security;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509AlwaysTrustManager implements X509TrustManager {

    public static final String TAG = "X509AlwaysTrustManager";

    private X509TrustManager defaultTrustManager;

    /**
     * Synchronized so that concurrent callers build and cache the delegate only once. Errors from
     * the factory are rethrown as CertificateException, so callers see the same exception type
     * that a failed trust check throws.
     */
    private synchronized X509TrustManager getDefaultTrustManager() throws CertificateException {
        if (defaultTrustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // Reached when the factory offered no X509TrustManager. The field stays null, so the
            // next call tries to build the delegate again.
            if (defaultTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
        }
        return defaultTrustManager;
    }

    public static X509TrustManager[] getInstanceList() {
        return new X509TrustManager[]{new X509AlwaysTrustManager()};
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
       Log.i(TAG, "checkClientTrusted");
       getDefaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
       Log.i(TAG, "checkServerTrusted");
       getDefaultTrustManager().checkServerTrusted(chain, authType);
    }

    /**
     * This interface method cannot throw CertificateException, so a failure to build the delegate
     * is logged and an empty issuer array is returned instead.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return getDefaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            Log.e(TAG, "getAcceptedIssuers", e);
        }
        return new X509Certificate[0];
    }
}
