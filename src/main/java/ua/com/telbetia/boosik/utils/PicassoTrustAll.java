/*
 * Builds one Picasso for the whole process on first use. Its OkHttp client gets a TLS socket
 * factory set up from the platform's default X509 trust manager. Later calls return that same
 * instance, whatever context they pass.
 */
package ua.com.telbetia.boosik.utils;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Process-wide Picasso whose OkHttp client checks server certificates and host names against the
 * platform defaults.
 */
public class PicassoTrustAll {
    private static Picasso instance;

    private PicassoTrustAll() {
    }

    /**
     * synchronized, so two threads racing on first use cannot build two instances; the builder
     * gets the application context, not the caller's.
     */
    public static synchronized Picasso getInstance(Context context) {
        if (instance == null) {
            instance = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttp3Downloader(platformTrustClient()))
                    .build();
        }
        return instance;
    }

    private static OkHttpClient platformTrustClient() {
        try {
            X509TrustManager platform = platformTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered. OkHttp is given the same
            // trust manager alongside the socket factory.
            sslContext.init(null, new TrustManager[]{platform}, new SecureRandom());
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), platform)
                    .build();
        } catch (GeneralSecurityException e) {
            // A missing TLS algorithm or trust manager becomes an unchecked exception, so
            // getInstance throws instead of returning a Picasso.
            throw new IllegalStateException(e);
        }
    }

    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trusted certificates.
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }
}
