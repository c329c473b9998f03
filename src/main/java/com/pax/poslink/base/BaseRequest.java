package com.pax.poslink.base;

/**
 * A full-integration request; pack turns it into the PosLink request T that is sent.
 */
public abstract class BaseRequest<T> {

    protected abstract T pack();
}
