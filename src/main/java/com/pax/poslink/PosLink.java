/*
 * Builds the two factories the base class uses to run transactions and keeps one shared POS
 * listener in step with them. On Android below API level 12 it uses the plain factories and sets
 * up no listener. Otherwise both factories work over the same USB and Bluetooth connection
 * singletons and an Android proxy host connection, and the listener is replaced with one that has
 * its own proxy factory. The hooks around each transaction stop the listener first and start it
 * again afterwards only when the comm type supports a proxy and the proxy is enabled.
 */
package com.pax.poslink;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.peripheries.DeviceModel;
import com.pax.poslink.poslink.ProcessFactoryAndroid;
import com.pax.poslink.proxy.POSListener;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.ProxyUtil;
import com.pax.poslink.proxy.commandHandler.CommandBHandler;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP00HandlerPOSListener;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06POSlistenerHandler;
import com.pax.poslink.proxy.commandHandler.CommandTHandler;
import com.pax.poslink.usb.PaxUsbConnection;

import java.util.ArrayList;

public class PosLink extends AbstractPosLink {
    public PosLink() {
        this(new ProcessFactoryDefault(), new ProxyFactory());
    }

    public PosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        super(processFactory, proxyFactory);
    }

    public PosLink(Context context) {
        // Below API level 12 the plain factories are kept and the listener is left as it is, so
        // the transaction hooks only stop or start whatever listener already exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            processFactory = new ProcessFactoryDefault();
            proxyFactory = new ProxyFactory();
        }
        else {
            processFactory = new ProcessFactoryAndroid(context, PaxUsbConnection.getInstance(context),
                    PaxBluetoothConnection.getInstance(context));
            // The proxy for transactions this object starts gets P00, P02, P04, P06, T and B
            // handlers, while the listener's set below has no T or B handler and uses listener
            // variants for P00 and P06.
            proxyFactory = new ProxyFactoryAndroid(PaxUsbConnection.getInstance(context), PaxBluetoothConnection.getInstance(context),
                    new ArrayList<CommandHandler>() {{
                        add(new CommandP00Handler());
                        add(new CommandP02Handler());
                        add(new CommandP04Handler());
                        add(new CommandP06Handler());
                        add(new CommandTHandler());
                        add(new CommandBHandler());
                    }},
                    new ProxyHostConnectionAndroid(context));
            // the POS listener serves the sessions the terminal starts itself; the one it replaces is stopped first
            POSListenerLauncher.getInstance().stop();
            // The listener's factory is separate from the field above but shares the same USB and
            // Bluetooth singletons, so both proxies talk over one physical link.
            POSListenerLauncher.getInstance().init(new POSListener(new ProxyFactoryAndroid(PaxUsbConnection.getInstance(context), PaxBluetoothConnection.getInstance(context),
                    new ArrayList<CommandHandler>() {{
                        add(new CommandP00HandlerPOSListener());
                        add(new CommandP02Handler());
                        add(new CommandP04Handler());
                        add(new CommandP06POSlistenerHandler());
                    }},
                    new ProxyHostConnectionAndroid(context))));
        }
    }

    @Override
    protected void afterProcessTrans() {

        // Start is only reached when the comm type supports a proxy and the proxy is enabled; in
        // every other case the listener stays stopped after beforeProcessTrans.
        if (commsetting != null && ProxyUtil.SUPPORT_COMM_TYPE.contains(commsetting.getType())) {
            if (commsetting.isEnableProxy()) {
                POSListenerLauncher.getInstance().start();
            }
        }
    }

    @Override
    protected void beforeProcessTrans() {
        // Stop all proxy working.
        POSListenerLauncher.getInstance().stop();

        // The stop above runs whatever the settings are, so with the proxy off the listener is not
        // restarted after the transaction.
        if (commsetting != null && ProxyUtil.SUPPORT_COMM_TYPE.contains(commsetting.getType())) {
            if (commsetting.isEnableProxy()) {
                // Do nothing
            }
            else if (DeviceModel.RECOMMEND_PROXY_LIST.contains(Build.MODEL)){
                android.util.Log.w("", "You close the proxy. It will disable health report and AppLoad function");
            }
        }
    }
}
