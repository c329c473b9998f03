/*
 * Process-wide singleton that keeps a POS listener running while the proxy is enabled. A static
 * block registers a comm-setting listener when the class loads. When a setting arrives with the
 * proxy enabled and a supported type, it swaps in the new setting and starts the listener; any
 * other setting stops it. Settings are ignored while the listener is mid-command. After a start
 * attempt, a timer retries every two seconds, so a listener that fails to connect or exits is
 * started again until stop() is called.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class POSListenerLauncher {
    private static volatile POSListenerLauncher instance;
    private POSListener posListener;
    private volatile boolean listenerActive; // set as a listener is started, cleared when it ends
    /**
     * Replaced on every startTimer call after the previous executor is shut down, so at most one
     * retry timer is scheduled by this class.
     */
    private ScheduledExecutorService timer;

    static {
        POSLinkCommSettingListenerManager.addListener(new POSLinkCommSettingListenerManager.POSLinkCommSettingListener() {
            @Override
            public void onSet(CommSetting commSetting) {
                if(commSetting!=null){
                    LogStaticWrapper.getLog().d("POSLinkCommSettingListener:" + commSetting.isEnableProxy());
                }

                // Skipping while a command is being processed keeps a setting change from closing
                // the connection under an exchange in progress.
                if (commSetting != null && !getInstance().isProxyProcessing()) {
                    if (commSetting.isEnableProxy() && ProxyUtil.SUPPORT_COMM_TYPE.contains(commSetting.getType())) {
                        getInstance().setCommSetting(commSetting);
                        getInstance().start();
                    } else {
                        getInstance().stop();
                    }
                }
            }
        });
    }

    /**
     * Synchronized so concurrent first calls, including one from the static block's callback,
     * create only one instance.
     */
    public synchronized static POSListenerLauncher getInstance() {
        if (instance == null) {
            instance = new POSListenerLauncher();
        }
        return instance;
    }

    private POSListenerLauncher() {
    }

    public void init(POSListener listener) {
        posListener = listener;
    }

    public void start() {
        // A false result means a start was attempted, whether or not it connected, so the timer
        // then keeps checking and restarts the listener after its exit callback clears the flag.
        if (!tryStartListener()) {
            startTimer();
        }
    }

    // returns true only when nothing had to be started
    private boolean tryStartListener() {
        // No start while a flagged listener exists, the listener thread still runs, or a regular
        // PosLink transaction is in progress; the timer tries again two seconds later.
        if (!listenerActive && (posListener == null || !posListener.isRunning()) && !PosLink.isProcessing()) {
            try {
                LogStaticWrapper.getLog().d("start pos listener");
                // set before the start, so an exit callback that runs at once is not overwritten
                listenerActive = true;
                if (posListener != null) {
                    posListener.start(new Runnable() {
                        @Override
                        public void run() {
                            listenerActive = false;
                        }
                    });
                }
                LogStaticWrapper.getLog().d("start pos listener finish");
            } catch (IOException e) {
                // The connection failed to open. The flag is cleared so the timer retries.
                listenerActive = false;
                LogStaticWrapper.getLog().d("pos listener connect error");
            }
            return false;
        }
        return true;
    }

    private void startTimer() {
        if (timer != null) {
            timer.shutdownNow();
        }
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread= new Thread(runnable);
                thread.setName("Timer Single Thread");
                return thread;
            }
        });

        // The first retry runs 2000 ms after scheduling, then every 2000 ms.
        timer.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                LogStaticWrapper.getLog().d("POS listener timer runs");
                // Skips the start attempt if the executor was shut down while this tick was
                // already under way.
                if(!timer.isShutdown()) {
                    tryStartListener();
                }
            }
        }, 2000, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * The timer is shut down first so it cannot restart the listener while that listener is being
     * stopped.
     */
    public void stop() {
        LogStaticWrapper.getLog().d("POS Listener Launcher stop");
        if (timer != null) {
            timer.shutdownNow();
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher timer shutdown");

        if (posListener != null) {
            posListener.stop();
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher stop finish");

        listenerActive = false;
    }

    public void setCommSetting(CommSetting commSetting) {
        // Stopping first closes the old proxy's connection before the proxy is replaced. init()
        // must have been called already, since posListener is used without a null check.
        stop();
        posListener.setCommSetting(commSetting);
    }

    public boolean isProxyProcessing() {
        return posListener != null && posListener.isProcessing();
    }
}
