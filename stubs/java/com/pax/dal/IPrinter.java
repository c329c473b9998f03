// Stand-in for the device library's built-in printer; only the members the project calls.
package com.pax.dal;

import android.graphics.Bitmap;

public interface IPrinter {
    void print(Bitmap bitmap, IPinterListener listener);

    void print(Bitmap bitmap, int cutMode, IPinterListener listener);

    void setGray(int level);

    void cutPaper(int mode);

    interface IPinterListener {
        void onSucc();

        /** err is the printer status: 1 busy, 2 out of paper, 3 data format error... */
        void onError(int err);
    }
}
