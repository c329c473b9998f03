/*
 * Builds TLS trust for a client. getSpecificTrustManagersFromPem turns one PEM certificate into
 * trust managers backed by an in-memory keystore. createSSLContextSpecificCertAndDefaultCert puts
 * those managers together with the platform's default X509 trust manager in one SSLContext. That
 * context accepts a server chain if any of the specific managers accepts it, and otherwise defers
 * to the default one. Checked exceptions are rethrown unchecked through sneakyThrow.
 */
package com.pax.poslink.ssl;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtil {

    public static TrustManager[] getSpecificTrustManagersFromPem(InputStream pemInputStream) {
        try {
            // ISO-8859-1 maps every byte to a char, so reading never fails on decoding. Lines are
            // joined with no separators, leaving one string of markers and Base64 text.
            BufferedReader reader = new BufferedReader(new InputStreamReader(pemInputStream, "ISO-8859-1"));
            StringBuffer pemStringBuffer = new StringBuffer();
            String line;

            while ((line = reader.readLine()) != null) {
                pemStringBuffer.append(line);
            }

            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, which then holds only the parsed
            // certificate under the alias "ca".
            ks.load(null, null);

            X509Certificate certificate = parseCertificate(pemStringBuffer.toString());
            ks.setCertificateEntry("ca", certificate);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            return tmf.getTrustManagers();
        } catch (KeyStoreException e) {
            throw sneakyThrow(e);
        } catch (CertificateException e) {
            throw sneakyThrow(e);
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Keeps text from the first BEGIN marker onward, strips the markers and Base64-decodes the
     * rest as DER. If the marker is missing, indexOf returns -1 and substring throws.
     */
    public static X509Certificate parseCertificate(String pemContent) {

        String beginCert = "-----BEGIN CERTIFICATE-----";
        String endCert = "-----END CERTIFICATE-----";

        pemContent = pemContent.substring(pemContent.indexOf(beginCert));
        // replaceAll takes a regex, but these markers contain only dashes, letters and spaces, so
        // they match literally.
        pemContent = pemContent.replaceAll(beginCert, "").replaceAll(endCert, "");

        byte[] derCertBytes = Base64.decode(pemContent, Base64.DEFAULT);

        CertificateFactory certificateFactory = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(derCertBytes));
        } catch (CertificateException e) {
            throw sneakyThrow(e);
        }


    }

    /**
     * @param specificTrustManagers trust manager read from cer file
     * @return SSLContext
     */
    public static SSLContext createSSLContextSpecificCertAndDefaultCert(TrustManager[] specificTrustManagers) {
        final List<X509TrustManager> specificX509Managers = new ArrayList<>(8);//List of cacert
        for (TrustManager trustManager : specificTrustManagers) {
            if (trustManager instanceof X509TrustManager) {
                specificX509Managers.add((X509TrustManager) trustManager);
            }
        }
        TrustManagerFactory trustManagerFactory;
        X509TrustManager defaultTrustManager = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                // If several X509 managers are returned, the last one wins; if there are none, the
                // default stays null.
                defaultTrustManager = trustManager instanceof X509TrustManager ? (X509TrustManager) trustManager : defaultTrustManager;
            }
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        } catch (KeyStoreException e) {
            throw sneakyThrow(e);
        }


        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");

            final X509TrustManager finalDefaultTrustManager = defaultTrustManager;
            // Passing null key managers means this context supplies no client certificate of its
            // own, and the null random source leaves the default in use.
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {


                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                    try {
                        if (finalDefaultTrustManager != null) {
                            finalDefaultTrustManager.checkClientTrusted(x509Certificates, s);
                        }
                    } catch (CertificateException e) {
                        throw sneakyThrow(e);
                    }

                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {

                    try {
                        for (X509TrustManager specificX509Manager : specificX509Managers) {
                            try {
                                specificX509Manager.checkServerTrusted(x509Certificates, s);
                                return;
                            } catch (CertificateException ce) {

                                continue;
                            }
                        }
                        if (finalDefaultTrustManager == null) {
                            throw new CertificateException();
                        }
                        finalDefaultTrustManager.checkServerTrusted(x509Certificates, s);
                    } catch (CertificateException e) {
                        throw sneakyThrow(e);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    List<X509Certificate> x509CertificateList = new ArrayList<>();
                    if (finalDefaultTrustManager != null) {
                        Collections.addAll(x509CertificateList, finalDefaultTrustManager.getAcceptedIssuers());
                    }

                    for (X509TrustManager x509TrustManager : specificX509Managers) {
                        Collections.addAll(x509CertificateList, x509TrustManager.getAcceptedIssuers());
                    }
                    return x509CertificateList.toArray(new X509Certificate[x509CertificateList.size()]);
                }
            }}, null);
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        } catch (KeyManagementException e) {
            throw sneakyThrow(e);
        }
        return sslContext;

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
