/*
 * Prints on the terminal's own printer or forwards print text to another device, and reports
 * results through a PrintListener. Text print calls fill in defaults and end in the four-argument
 * print. That print checks the text and then, in a Runnable given to POSLinkThreadPool, takes one
 * of two routes. On a supported model it renders the text to a bitmap and calls the bitmap print;
 * otherwise it sends the text as a PRINTER manage request over the given CommSetting. The bitmap
 * print goes to the DAL printer and maps its status codes to ProcessResult codes, and
 * PrintDataFormatter builds the marked-up text these calls take.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pax.dal.IPrinter;
import com.pax.neptune.diamond.api.NeptuneDiamondUser;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.POSLinkThreadPool;
import com.pax.poslink.poslink.POSLinkCreator;
import com.pax.poslink.print.PrintDataConverter;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POSLinkPrinter {
    /**
     * Only models whose Build.MODEL value is in this list print locally; each also has an entry in
     * the recommended width map.
     */
    public static final List<String> SUPPORT_PRINT_DEVICE_MODEL = Arrays.asList(DeviceModel.A920, DeviceModel.E500);
    /**
     * Models listed here get FULL_PAPER_CUT as the default cut mode; every other model defaults to
     * DO_NOT_CUT.
     */
    private static final List<String> noCutModels = Arrays.asList(DeviceModel.E500);

    private static POSLinkPrinter instance;
    private Context context;

    /**
     * Lazily creates one shared instance holding the application context; later calls ignore their
     * argument, and synchronization keeps concurrent first calls from creating two.
     */
    public static synchronized POSLinkPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkPrinter(context.getApplicationContext());
        }

        return instance;
    }

    private POSLinkPrinter(Context context) {
        this.context = context;
    }

    /**
     * Passes no CommSetting and the default cut mode, so on a model outside
     * SUPPORT_PRINT_DEVICE_MODEL the listener gets CODE_NOT_SUPPORT.
     */
    public void print(final String formatPrintStr, final PrintListener listener) {
        print(formatPrintStr, (CommSetting) null, listener);
    }

    public void print(final String formatPrintStr, final CommSetting commSetting, final PrintListener listener) {
        print(formatPrintStr, getDefaultCutMode(), commSetting, listener);
    }

    public void print(final String formatPrintStr, final int cutMode, final PrintListener listener) {
        print(formatPrintStr, cutMode, null, listener);
    }

    /**
     * An empty or null string is rejected at once on the caller's thread with
     * CODE_ILLEGLAL_ARGUMENT, before any Runnable is queued.
     */
    public void print(final String formatPrintStr, final int cutMode, final CommSetting commSetting, final PrintListener listener) {
        if (TextUtils.isEmpty(formatPrintStr)) {
            listener.onError(new ProcessResult(ProcessResult.CODE_ILLEGLAL_ARGUMENT, "Illegal Argument: Print string is empty"));
            return;
        }

        final Handler handler;
        // A Handler is made only if the calling thread has a Looper; it is used solely to post the
        // CommSetting result back to that thread, and without one the result is delivered on the
        // thread running the queued task.
        if (Looper.myLooper() != null) {
            handler = new Handler();
        } else {
            handler = null;
        }
        POSLinkThreadPool.getInstance().runInSingleThread(new Runnable() {
            @Override
            public void run() {
                // The local route comes first: a supported model never uses commSetting, even when
                // one is given.
                if (SUPPORT_PRINT_DEVICE_MODEL.contains(Build.MODEL)) {
                    // The bitmap width is the model's recommended width, e.g. 384 on an A920 and
                    // 576 on an E500; the bitmap print then reports through the DAL callback, not
                    // through handler.
                    Bitmap bitmap = PrintDataConverter.convertPrintDataToBitmap(context, PrintDataConverter.parse(formatPrintStr),
                            RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.get(Build.MODEL));
                    print(bitmap, cutMode, listener);
                } else if (commSetting != null) {
                    ManageRequest manageRequest = new ManageRequest();
                    manageRequest.TransType = manageRequest.ParseTransType("PRINTER");
                    manageRequest.PrintData = formatPrintStr;

                    PosLink poslink = POSLinkCreator.createPoslink(context);
                    poslink.ManageRequest = manageRequest;
                    poslink.SetCommSetting(commSetting);

                    // ProcessTrans returns the transaction result directly, so it is known before
                    // the listener is called.
                    final ProcessTransResult transResult = poslink.ProcessTrans();

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (transResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                                listener.onSuccess();
                            } else {
                                // The error code is the enum constant name of the POSLink result
                                // code and the message is POSLink's own, with no table lookup.
                                listener.onError(new ProcessResult(transResult.Code.name(), transResult.Msg));
                            }
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    } else {
                        runnable.run();
                    }
                } else {
                    // Another model with no comm setting has no way to print.
                    listener.onError(new ProcessResult(ProcessResult.CODE_NOT_SUPPORT));
                }
            }
        });

    }

    public void print(final Bitmap bitmap, final PrintListener listener) {
        print(bitmap, getDefaultCutMode(), listener);
    }

    private int getDefaultCutMode() {
        return noCutModels.contains(Build.MODEL) ? CutMode.FULL_PAPER_CUT : CutMode.DO_NOT_CUT;
    }

    @SuppressWarnings("ConstantConditions")
    public void print(final Bitmap bitmap, final int cutMode, final PrintListener listener) {
        // Requires a non-null bitmap: its size is read before the try, so a null bitmap throws to
        // the caller instead of reaching the listener.
        LogStaticWrapper.getLog().v("Start Print: w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight() + "; CutMode:" + cutMode);
        try {
            IPrinter.IPinterListener callback = new IPrinter.IPinterListener() {
                @Override
                public void onSucc() {
                    LogStaticWrapper.getLog().v("Print Success...");
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onError(int err) {
                    LogStaticWrapper.getLog().e("Print Error:" + err);
                    // DAL codes missing from errorCodeMap fall back to the code "Printer Error",
                    // which ProcessResult gives the message "Unknown Error"; e.g. err 2 becomes
                    // CODE_OUT_OF_PAPER with message "Out of paper".
                    String code = "Printer Error";
                    if (errorCodeMap.containsKey(err)) {
                        code = errorCodeMap.get(err);
                    }
                    if (listener != null) {
                        listener.onError(new ProcessResult(code));
                    }
                }
            };

            // DO_NOT_CUT (-90) selects the DAL print overload without a cut mode; any other value,
            // such as FULL_PAPER_CUT 0 or PARTIAL_PAPER_CUT 1, is passed through as given.
            if (cutMode == CutMode.DO_NOT_CUT) {
                getPrinter(context).print(bitmap, callback);
            } else {
                getPrinter(context).print(bitmap, cutMode, callback);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            // Failures to get the printer or start the print are reported with the literal code
            // "Printer Init" and its own message, outside ProcessResult's table.
            if (listener != null) {
                listener.onError(new ProcessResult("Printer Init", "Printer Init Fail"));
            }
        }
    }

    /**
     * Fetches the printer from the DAL on every call; nothing is cached in this class.
     */
    private IPrinter getPrinter(Context context) {
        return NeptuneDiamondUser.getInstance().getDal(context).getPrinter();
    }

    /**
     * The value goes to the DAL unchanged and nothing is returned; failures are only printed and
     * logged.
     */
    public void setGray(int grey) {
        LogStaticWrapper.getLog().v("Grey:" + grey);
        try {
            getPrinter(context).setGray(grey);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Cuts with the given mode directly; DO_NOT_CUT gets no special handling here, and failures
     * are only printed and logged.
     */
    public void cutPaper(int cutMode) {
        LogStaticWrapper.getLog().v("cutPaper:" + cutMode);
        try {
            getPrinter(context).cutPaper(cutMode);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Values passed as cutMode to print and cutPaper; DO_NOT_CUT is handled only inside the bitmap
     * print.
     */
    public interface CutMode {
        public static final int FULL_PAPER_CUT = 0;
        public static final int PARTIAL_PAPER_CUT = 1;
        public static final int DO_NOT_CUT = -90;
    }

    /**
     * Named values for setGray, which does not check its argument against them.
     */
    public interface GreyLevel {
        public static final int DEFAULT = 1;
        public static final int TWO_LAYER_THERMAL = 3;
        public static final int HIGHER_TWO_LAYER_THERMAL = 4;
        public static final int LOWEST_PERCENTAGE = 50;
        public static final int HIGHEST_PERCENTAGE = 500;
    }

    public interface RecommendWidth {
        public static final int A920_RECOMMEND_WIDTH = 384;
        public static final int E500_RECOMMEND_WIDTH = 576;
        /**
         * Keyed by Build.MODEL string; every model in SUPPORT_PRINT_DEVICE_MODEL has an entry, so
         * the local print route always finds a width.
         */
        public static final Map<String, Integer> MODEL_MAP_RECOMMEND_WIDTH = new HashMap<String, Integer>() {
            {
                put(DeviceModel.A920, A920_RECOMMEND_WIDTH);
                put(DeviceModel.E500, E500_RECOMMEND_WIDTH);
            }
        };
    }

    /**
     * Builds print text as backslash markers mixed with content, e.g.
     * addCenterAlign().addContent("Total").addLineSeparator() gives a backslash, C, Total and a
     * newline; each add method returns this for chaining.
     */
    public static class PrintDataFormatter {
        private StringBuilder buffer = new StringBuilder();

        public PrintDataFormatter() {
        }

        public PrintDataFormatter(String formattedStr) {
            buffer.append(formattedStr);
        }

        /**
         * Replaces the whole buffer instead of appending to it.
         */
        public void set(String formattedStr) {
            this.clear();
            buffer.append(formattedStr);
        }

        public PrintDataFormatter addLeftAlign() {
            buffer.append("\\L");
            return this;
        }

        public PrintDataFormatter addCenterAlign() {
            buffer.append("\\C");
            return this;
        }

        public PrintDataFormatter addRightAlign() {
            buffer.append("\\R");
            return this;
        }

        public PrintDataFormatter addContent(String content) {
            buffer.append(content);
            return this;
        }

        public PrintDataFormatter addLineSeparator() {
            buffer.append("\n");
            return this;
        }

        public PrintDataFormatter addDate() {
            buffer.append("\\$Date");
            return this;
        }

        public PrintDataFormatter addTime() {
            buffer.append("\\$Time");
            return this;
        }

        public PrintDataFormatter addSmallFont() {
            buffer.append("\\1");
            return this;
        }

        public PrintDataFormatter addNormalFont() {
            buffer.append("\\2");
            return this;
        }

        public PrintDataFormatter addBigFont() {
            buffer.append("\\3");
            return this;
        }

        public PrintDataFormatter addHeader() {
            buffer.append("\\$Header");
            return this;
        }

        public PrintDataFormatter addTrailer() {
            buffer.append("\\$Trailer");
            return this;
        }

        public PrintDataFormatter addSN() {
            buffer.append("\\$SN#");
            return this;
        }

        public PrintDataFormatter addInvert() {
            buffer.append("\\I");
            return this;
        }

        public PrintDataFormatter addDisclaimer() {
            buffer.append("\\$Disclaimer");
            return this;
        }

        public void clear() {
            buffer.delete(0, buffer.length());
        }

        /**
         * Returns the text so far without clearing it, so repeated calls return the same string
         * until clear or set.
         */
        public String build() {
            return buffer.toString();
        }
    }


    // Printer status codes reported by the DAL mapped to result codes
    private static final Map<Integer, String> errorCodeMap = new HashMap<Integer, String>(16) {
        {
            // Keys are DAL status codes, e.g. 8 becomes CODE_PRINTER_OVER_HEATS; capacity 16
            // rounds to a resize threshold of 12, above these 10 entries.
            put(0, ProcessResult.CODE_OK);
            put(1, ProcessResult.CODE_PRINTER_IS_BUSY);
            put(2, ProcessResult.CODE_OUT_OF_PAPER);
            put(3, ProcessResult.CODE_FORMAT_OF_PRINT_DATA_ERROR);
            put(4, ProcessResult.CODE_PRINTER_MALFUNCTIONS);
            put(8, ProcessResult.CODE_PRINTER_OVER_HEATS);
            put(9, ProcessResult.CODE_PRINTER_VOLTAGE_TOO_LOW);
            put(-16, ProcessResult.CODE_PRINTING_IS_UNFINISHED);
            put(-4, ProcessResult.CODE_PRINTER_NOT_INSTALLED_FONT);
            put(-2, ProcessResult.CODE_DATA_PACKAGE_TOO_LONG);
        }
    };
}
