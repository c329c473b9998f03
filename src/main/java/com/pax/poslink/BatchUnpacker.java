package com.pax.poslink;

/**
 * Reads a batch answer: command, version, result code, result text.
 */
class BatchUnpacker {

    public int unpack(int code, String[] response, BatchResponse batchResponse) {
        if (!POSLinkCommon.isAnswerOf(response[0], code, POSLinkCommon.BATCH_COMMANDS)) {
            return -2;
        }
        if (response.length < 3) {
            return -3;
        }
        batchResponse.ResultCode = response[2];
        batchResponse.ResultTxt = POSLinkCommon.field(response, 3);
        return 0;
    }
}
