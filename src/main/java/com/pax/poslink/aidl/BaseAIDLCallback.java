package com.pax.poslink.aidl;

/**
 * Common type of the step callbacks a full-integration command reports to over the callback link.
 */
public interface BaseAIDLCallback {
}
