// Stand-in for the device library's barcode scanner; only the members the project calls.
package com.pax.dal;

public interface IScanner {
    boolean open();

    void start(IScanListener listener);

    void close();

    interface IScanListener {
        void onRead(String content);

        void onFinish();

        void onCancel();
    }
}
