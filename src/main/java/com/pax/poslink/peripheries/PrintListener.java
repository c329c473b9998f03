package com.pax.poslink.peripheries;

/**
 * Told how a print job ended: onSuccess once the printer or the terminal has printed, onError
 * with the result code and message otherwise.
 */
public interface PrintListener {
    void onSuccess();

    void onError(ProcessResult result);
}
