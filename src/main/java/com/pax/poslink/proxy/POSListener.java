package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class POSListener {

    private Thread listenerThread;
    private volatile boolean running;
    private ProxyFactory proxyFactory;
    private Proxy proxy;
    private volatile boolean processing;

    public POSListener(ProxyFactory factory) {
        proxyFactory = factory;
    }

    public void start(final Runnable onListenerEnd) throws IOException {
        if (proxy == null) {
            return;
        }
        stop();
        if (proxy.getPosConnection().open() < 0) {
            throw new IOException("Connect Error");
        }
        listenerThread = new Thread(new Runnable() {
            private int errorCount;

            @Override
            public void run() {
                running = true;

                try {
                    errorCount = 0;
                    while (!Thread.currentThread().isInterrupted()) {
                        if (errorCount > 5) {
                            LogStaticWrapper.getLog().d("POSListener error. Please plug in the line again.");
                            return;
                        }
                        StringBuffer buffer = new StringBuffer();
                        int result = proxy.getPosConnection().recvData(buffer, Integer.MAX_VALUE);
                        if (result < 0) {
                            errorCount++;
                            continue;
                        }
                        // acknowledge the received packet with ACK
                        result = proxy.getPosConnection().writeData("\u0006", 500);
                        if (result < 0) {
                            errorCount++;
                            continue;
                        }
                        LogStaticWrapper.getLog().v("[02]" + Log.Convert2Hex(buffer.toString(), 1));
                        LogStaticWrapper.getLog().v(Log.Convert2Hex("\u0006", 0));

                        POSListenerEvent.notifyStart("Start handle command from POS");

                        processing = true;
                        String proxyResult = proxy.proxyProcess(buffer.substring(2));
                        processing = false;

                        POSListenerEvent.notifyFinish(proxyResult);
                        LogStaticWrapper.getLog().d("POSListener while:" + running);
                    }
                } catch (Exception e) {
                    LogStaticWrapper.getLog().d("POSListener exception:" + running);
                    LogStaticWrapper.getLog().exceptionLog(e);
                    e.printStackTrace();
                } finally {
                    running = false;
                    processing = false;
                    LogStaticWrapper.getLog().d("POSListener finally:" + running);
                    onListenerEnd.run();
                }
            }
        }, "POSListener Thread");
        listenerThread.start();
    }

    public void stop() {
        if(listenerThread!=null&&!listenerThread.isInterrupted()) {
            listenerThread.interrupt();
            proxy.getPosConnection().close();
            int stopCount=0;
            while (true) {
                if(running) {
                    try {
                        Thread.sleep(20);
                        stopCount++;
                        LogStaticWrapper.getLog().d("POSListener stop count:" + stopCount);
                        if(stopCount==25){
                            stop();
                            break;}
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    break;
                }

            }
        }
    }

    public void setCommSetting(CommSetting commSetting) {
        proxy = proxyFactory.create(commSetting);
    }

    public boolean isRunning() {
        return running;
    }


    public boolean isProcessing() {
        LogStaticWrapper.getLog().d("POSListener isProcessing:" + processing);

        return running && processing;
    }
}
