/*
 * Holds device model name constants, a list of models flagged in RECOMMEND_PROXY_LIST, and a
 * lookup of the terminal serial number through the DAL.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.dal.entity.ETermInfoKey;
import com.pax.neptune.diamond.api.NeptuneDiamondUser;
import com.pax.poslink.log.FileLogger;

import java.util.Arrays;
import java.util.List;

public class DeviceModel {
    public static final String A920 = "A920";
    public static final String E500 = "E500";

    public static final List<String> RECOMMEND_PROXY_LIST = Arrays.asList(E500);

    /**
     * Returns the SN entry of the DAL terminal info, or an empty string if any step throws; the
     * exception is printed and logged.
     */
    public static String getSN(Context context) {
        String sn = "";

        try {
            sn = NeptuneDiamondUser.getInstance().getDal(context).getSys().getTermInfo().get(ETermInfoKey.SN);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.exception(e);
        }

        return sn;
    }


}
