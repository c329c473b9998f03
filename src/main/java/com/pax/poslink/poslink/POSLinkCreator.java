package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.PosLink;

/**
 * Makes the PosLink used by the peripheries, with the Android process factories bound to the
 * given context.
 */
public class POSLinkCreator {

    public static PosLink createPoslink(Context context) {
        return new PosLink(context);
    }
}
