// Test helper: names a stand-in's PKCS12 trust store in javax.net.ssl.trustStore for one test and
// puts the earlier settings back after it.
package com.pax.stub;

import org.junit.rules.ExternalResource;

import java.io.File;

public class TrustStoreRule extends ExternalResource {
    public static final String[] KEYS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private final String[] saved = new String[KEYS.length];

    @Override
    protected void before() {
        for (int i = 0; i < KEYS.length; i++) {
            saved[i] = System.getProperty(KEYS[i]);
        }
    }

    public void use(File store, String password) {
        String[] values = {store.getPath(), password, "PKCS12"};
        for (int i = 0; i < KEYS.length; i++) {
            System.setProperty(KEYS[i], values[i]);
        }
    }

    @Override
    protected void after() {
        for (int i = 0; i < KEYS.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(KEYS[i]);
            } else {
                System.setProperty(KEYS[i], saved[i]);
            }
        }
    }
}
