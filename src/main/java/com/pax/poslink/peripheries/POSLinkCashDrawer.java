/*
 * Opens the terminal's cash drawer through the DAL and reports the outcome as a ProcessResult. One
 * lazily created instance holds the application context used for each DAL lookup.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.neptune.diamond.api.NeptuneDiamondUser;
import com.pax.poslink.util.LogStaticWrapper;

public class POSLinkCashDrawer {

    private static POSLinkCashDrawer instance;
    private Context context;

    /**
     * Stores the application context, not the caller's; later calls reuse the first instance and
     * ignore their argument.
     */
    public static synchronized POSLinkCashDrawer getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkCashDrawer(context.getApplicationContext());
        }

        return instance;
    }

    private POSLinkCashDrawer(Context context) {
        this.context = context;
    }

    public ProcessResult open() {
        LogStaticWrapper.getLog().v("Open Cash Drawer...");

        try {
            int err = NeptuneDiamondUser.getInstance().getDal(context).getCashDrawer().open();
            // Any negative DAL return counts as failure and zero or positive as success; a thrown
            // exception gives the same error code.
            if (err < 0) {
                return new ProcessResult(ProcessResult.CODE_CASH_DRAWER_ERROR);
            } else {
                return new ProcessResult(ProcessResult.CODE_OK);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return new ProcessResult(ProcessResult.CODE_CASH_DRAWER_ERROR);
        }
    }

}
