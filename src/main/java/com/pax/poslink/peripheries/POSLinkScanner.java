/*
 * Wraps a DAL scanner of a chosen side, front or rear, behind open, start and close calls that
 * report through ProcessResult or a ScannerListener. Each instance fetches its DAL scanner on
 * first use and then reuses it, so open, start and close on one instance act on the same DAL
 * object.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.text.TextUtils;

import com.pax.dal.IScanner;
import com.pax.dal.entity.EScannerType;
import com.pax.neptune.diamond.api.NeptuneDiamondUser;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

public class POSLinkScanner {

    /**
     * Maps the public ScannerType strings to DAL scanner types; getPOSLinkScanner rejects any
     * other string.
     */
    private static final Map<String, EScannerType> scannerTypeMap = new HashMap<String, EScannerType>(4) {
        {
            put(ScannerType.FRONT, EScannerType.FRONT);
            put(ScannerType.REAR, EScannerType.REAR);
        }
    };

    /**
     * Cached DAL scanner, set by the first successful getScanner; it stays null while lookups
     * fail, so each later call tries again.
     */
    private IScanner scanner = null;

    private final Context context;
    private EScannerType scannerType;

    /**
     * Returns a new instance on every call; e.g. "FRONT" gives a front scanner wrapper, while
     * "front" or null finds no map entry and throws IllegalArgumentException.
     */
    public static synchronized POSLinkScanner getPOSLinkScanner(Context context, String scannerType) {
        EScannerType type = scannerTypeMap.get(scannerType);
        if (type == null) {
            throw new IllegalArgumentException("Invalid ScannerType");
        }

        return new POSLinkScanner(context.getApplicationContext(), type);
    }

    private POSLinkScanner(Context context, EScannerType scannerType) {
        this.context = context.getApplicationContext();
        this.scannerType = scannerType;
    }

    @SuppressWarnings("ConstantConditions")
    public ProcessResult open() {
        LogStaticWrapper.getLog().v("Open Scan...");
        IScanner scanner = getScanner(context, scannerType);

        // A null scanner means the DAL lookup failed or threw, and is reported as
        // CODE_NOT_SUPPORT.
        if (scanner == null) {
            return new ProcessResult(ProcessResult.CODE_NOT_SUPPORT);
        }

        boolean open = scanner.open();

        // A false return from the DAL open becomes CODE_OPEN_SCANNER_FAIL.
        return open ? new ProcessResult(ProcessResult.CODE_OK) : new ProcessResult(ProcessResult.CODE_OPEN_SCANNER_FAIL);
    }

    @SuppressWarnings("ConstantConditions")
    public void start(final ScannerListener listener) {
        LogStaticWrapper.getLog().v("Start Scan...");
        // If the DAL scanner cannot be obtained, getScanner returns null and this call throws a
        // NullPointerException.
        getScanner(context, scannerType).start(new IScanner.IScanListener() {
            @Override
            public void onRead(String content) {
                // Only non-empty reads are logged, and only in masked form; the listener still
                // gets the raw content.
                if (!TextUtils.isEmpty(content)) {
                    LogStaticWrapper.getLog().v("Scan Read: length=" + content.length() + ", data=" + maskContent(content));
                }
                if (listener != null) {
                    listener.onRead(content);
                }
            }

            @Override
            public void onFinish() {
                LogStaticWrapper.getLog().v("Scan Success ...");
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onCancel() {
                // ScannerListener has no cancel callback, so a cancelled scan is passed on through
                // onFinish.
                LogStaticWrapper.getLog().v("Scan Aborted ...");
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    /**
     * Keeps the first and last characters of content longer than two, e.g. "ABCDEFGH12" logs as
     * "A******2"; content of two characters or fewer logs as four asterisks.
     */
    private static String maskContent(String content) {
        String mask;
        try {
            mask = content.length() > 2 ? content.charAt(0) + "******" + content.charAt(content.length() - 1) : "****";
        } catch (IndexOutOfBoundsException e) {
            mask = "******";
            e.printStackTrace();
        }

        return mask;
    }

    @SuppressWarnings("ConstantConditions")
    public ProcessResult close() {
        LogStaticWrapper.getLog().v("Close Scan...");
        IScanner scanner = getScanner(context, scannerType);
        if (scanner == null) {
            return new ProcessResult(ProcessResult.CODE_NOT_SUPPORT);
        }
        // The closed scanner stays cached, so later open or start calls on this instance reuse it.
        scanner.close();
        return new ProcessResult(ProcessResult.CODE_OK);
    }

    //单例获取扫码实例
    private IScanner getScanner(Context context, EScannerType scannerType) {
        // The context and scannerType arguments matter only until a scanner is cached; afterwards
        // the cached one is returned.
        if (scanner == null) {
            try {
                scanner = NeptuneDiamondUser.getInstance().getDal(context).getScanner(scannerType);
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                e.printStackTrace();
            }
        }

        return this.scanner;
    }

    public interface ScannerListener {
        void onRead(String content);

        void onFinish();
    }

    public interface ScannerType {
        String FRONT = "FRONT";
        String REAR = "REAR";
    }
}
