/*
 * Answers the network-availability check of the SSL proxy channel by asking Android's
 * ConnectivityManager whether the active network is connected.
 */
package com.pax.poslink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pax.poslink.proxy.ProxyHostConnectionSSLChannel;

public class ProxyHostConnectionAndroid extends ProxyHostConnectionSSLChannel {
    private Context context;
    
    public ProxyHostConnectionAndroid(Context context) {
        // Keeps the application context rather than the context passed in; a null argument throws
        // NullPointerException here.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isNetworkAvailable() {
        return isConnected(context);
    }

    /**
     * Returns false for a null context, a missing ConnectivityManager or no active network, and
     * otherwise the active network's connected state.
     */
    public static boolean isConnected(Context context) {
        if (context == null)
            return false;
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (cm == null)
            return false;
        
        try {
            NetworkInfo nwInfo = cm.getActiveNetworkInfo();
            
            if (nwInfo == null)
                return false;
            
            return nwInfo.isConnected();
        } catch (Exception ex) {
            // network state could not be read, treat the network as available
        }
        return true;
    }
}
