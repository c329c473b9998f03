// Stand-in for the device's hardware behind the DAL: the printer keeps what it printed, the
// scanner hands a code it is given to its listener, the cash drawer counts opens, and the
// system module reads the serial number from the device setting behind Build.getSerial().
package com.pax.neptune.diamond.api;

import android.graphics.Bitmap;
import android.os.Build;

import com.pax.dal.ICashDrawer;
import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.dal.IScanner;
import com.pax.dal.ISys;
import com.pax.dal.entity.EScannerType;
import com.pax.dal.entity.ETermInfoKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class DeviceDal implements IDAL {
    private final Printer printer = new Printer();
    private final Map<EScannerType, Scanner> scanners = new EnumMap<>(EScannerType.class);
    private final CashDrawer cashDrawer = new CashDrawer();
    private final Sys sys = new Sys();

    @Override
    public IPrinter getPrinter() {
        return printer;
    }

    @Override
    public synchronized IScanner getScanner(EScannerType type) {
        Scanner scanner = scanners.get(type);
        if (scanner == null) {
            scanner = new Scanner();
            scanners.put(type, scanner);
        }
        return scanner;
    }

    @Override
    public ICashDrawer getCashDrawer() {
        return cashDrawer;
    }

    @Override
    public ISys getSys() {
        return sys;
    }

    public static class Printer implements IPrinter {
        /** Printer status of an empty paper roll. */
        public static final int OUT_OF_PAPER = 2;

        private final List<Bitmap> printed = new ArrayList<>();
        private final List<Integer> cuts = new ArrayList<>();
        private boolean paper = true;
        private int gray;

        @Override
        public void print(Bitmap bitmap, IPinterListener listener) {
            synchronized (this) {
                if (!paper) {
                    listener.onError(OUT_OF_PAPER);
                    return;
                }
                printed.add(bitmap);
            }
            listener.onSucc();
        }

        @Override
        public void print(Bitmap bitmap, int cutMode, IPinterListener listener) {
            synchronized (this) {
                if (!paper) {
                    listener.onError(OUT_OF_PAPER);
                    return;
                }
                printed.add(bitmap);
                cuts.add(cutMode);
            }
            listener.onSucc();
        }

        @Override
        public synchronized void setGray(int level) {
            gray = level;
        }

        @Override
        public synchronized void cutPaper(int mode) {
            cuts.add(mode);
        }

        /** Loads or takes out the paper roll. */
        public synchronized void setPaper(boolean loaded) {
            paper = loaded;
        }

        public synchronized List<Bitmap> getPrinted() {
            return new ArrayList<>(printed);
        }

        public synchronized List<Integer> getCuts() {
            return new ArrayList<>(cuts);
        }

        public synchronized int getGray() {
            return gray;
        }
    }

    /**
     * One scanner is held by one opener at a time; a code shown to it while scanning goes to the
     * listener, and closing it during a scan cancels the scan.
     */
    public static class Scanner implements IScanner {
        private boolean opened;
        private IScanListener listener;

        @Override
        public synchronized boolean open() {
            if (opened) {
                return false;
            }
            opened = true;
            return true;
        }

        @Override
        public synchronized void start(IScanListener listener) {
            this.listener = listener;
        }

        @Override
        public void close() {
            IScanListener pending;
            synchronized (this) {
                opened = false;
                pending = listener;
                listener = null;
            }
            if (pending != null) {
                pending.onCancel();
            }
        }

        /** Shows a code to the scanner; it is read only while the scanner is open and scanning. */
        public void read(String code) {
            IScanListener current;
            synchronized (this) {
                if (!opened || listener == null) {
                    return;
                }
                current = listener;
                listener = null;
            }
            current.onRead(code);
            current.onFinish();
        }
    }

    public static class CashDrawer implements ICashDrawer {
        /** Error returned when no drawer is attached to the port. */
        public static final int ERR_NO_DRAWER = -1;

        private boolean attached = true;
        private int opens;

        @Override
        public synchronized int open() {
            if (!attached) {
                return ERR_NO_DRAWER;
            }
            opens++;
            return 0;
        }

        public synchronized void setAttached(boolean attached) {
            this.attached = attached;
        }

        public synchronized int getOpenCount() {
            return opens;
        }
    }

    public static class Sys implements ISys {
        @Override
        public Map<ETermInfoKey, String> getTermInfo() {
            Map<ETermInfoKey, String> info = new EnumMap<>(ETermInfoKey.class);
            info.put(ETermInfoKey.SN, Build.getSerial());
            return info;
        }
    }
}
