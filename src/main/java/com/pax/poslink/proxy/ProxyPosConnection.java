/*
 * Declares the POS-side connection contract and the framing helpers that read one framed message
 * byte by byte. RecvHandler.doRecv pulls bytes through a RecvHandlerExecutor callback and drops
 * everything before an STX byte (0x02). It then hands each later byte to MsgAfterSTXHandler, which
 * collects bytes until an ETX byte (0x03) and the one byte after it have arrived. The STX itself
 * is left out of the output, while ETX and that final byte are kept.
 */
package com.pax.poslink.proxy;

import java.util.Arrays;

public interface ProxyPosConnection {
    int open();

    void close();

    // write data to pos
    int writeData(String tMessage, int timeOutMS);

    // read data from pos
    int recvData(StringBuffer buf, int timeOutMS);

    // send msg and collect the reply into msgResponse
    int exchange(String msg, StringBuffer msgResponse);

    class RecvHandler {
        /**
         * Returns 0 once a full frame is appended to recvBuf, or the first negative value from
         * onDoRecv, in which case nothing is appended. The loop has no timeout of its own, so the
         * executor must report silence as a negative value. Trace for bytes 'x', 0x02, 'A', 0x03,
         * L: 'x' is skipped, STX sets haveStx, 'A' and ETX are collected (ETX_BUT_NO_LRC), then L
         * is added and 'A', ETX, L go to recvBuf.
         */
        public static int doRecv(StringBuffer recvBuf, int timeout, RecvHandlerExecutor recvHandler) {
            int result = 0;
            // With a one-byte buffer, handleMsgAfterSTX never sees an ETX and the byte after it in
            // the same call, so the etxRecved branch supplies that byte.
            byte[] recv = new byte[1];
            StringBuilder msgAfterStx = new StringBuilder();
            boolean haveStx = false;
            boolean etxRecved = false;
            while (true) {
                // Zeroed before each read so no byte from the previous pass remains.
                Arrays.fill(recv, (byte) 0);
                int recvOnce = recvHandler.onDoRecv(recv, recv.length, timeout);
                if (recvOnce < 0) {
                    result = recvOnce;
                    break;
                }
                if (recvOnce == 0) {
                    // nothing came in this read: the zeroed byte is no data
                    continue;
                }
                if (haveStx) {
                    if (etxRecved) {
                        // The byte after ETX is taken as the frame's last byte whatever its value;
                        // casting a byte at or above 0x80 to char sign-extends it into
                        // U+FF80–U+FFFF.
                        msgAfterStx.append((char) recv[0]);
                        recvBuf.append(msgAfterStx);
                        break;
                    }
                    int ret = MsgAfterSTXHandler.handleMsgAfterSTX(recv, 0, msgAfterStx);
                    if (ret == MsgAfterSTXHandler.ETX_BUT_NO_LRC) {
                        etxRecved = true;
                    } else if (ret == MsgAfterSTXHandler.NO_ETX) {
                    } else if (ret == MsgAfterSTXHandler.RECV_ALL) {
                        recvBuf.append(msgAfterStx);
                        break;
                    } else {
                        // not happen
                    }
                } else {
                    int stxIdx = 0;
                    for (int i = 0; i < recvOnce; i++) {
                        if (recv[i] == 0x02) {
                            stxIdx = i;
                            haveStx = true;
                            break;
                        }
                    }
                    if (!haveStx) {
                        continue;
                    } else {
                        // stxIdx + 1 equals the buffer length here, so the call below appends
                        // nothing and returns NO_ETX; the STX byte is never stored.
                        stxIdx = stxIdx + 1;
                        int ret = MsgAfterSTXHandler.handleMsgAfterSTX(recv, stxIdx, msgAfterStx);
                        if (ret == MsgAfterSTXHandler.ETX_BUT_NO_LRC) {
                            etxRecved = true;
                            continue;
                        } else if (ret == MsgAfterSTXHandler.NO_ETX) {
                            // not etx
                            continue;
                        } else if (ret == MsgAfterSTXHandler.RECV_ALL) {
                            recvBuf.append(msgAfterStx);
                            break;
                        } else {
                            // not happen
                        }
                    }
                }
            }
            return result;
        }
    }

    interface RecvHandlerExecutor {
        /**
         * doRecv passes a one-byte buf with size 1. Return a negative value to stop with an error,
         * 0 for no data, or the count of bytes placed in buf.
         */
        int onDoRecv(byte[] buf, int size, int timeout);
    }

    class MsgAfterSTXHandler {
        public static final int NO_ETX = 0x01;
        public static final int ETX_BUT_NO_LRC = 0x02;
        public static final int RECV_ALL = 0x03;

        /**
         * Appends buf from offset through the first ETX and, when present, the byte after it. With
         * offset 0: {'A',0x03,'L'} appends all three and returns RECV_ALL, {'A',0x03} returns
         * ETX_BUT_NO_LRC, and {'A','B'} appends both and returns NO_ETX. An offset at or past the
         * end appends nothing and returns NO_ETX.
         */
        public static int handleMsgAfterSTX(byte[] buf, int offset, StringBuilder msgAfterStx) {
            int status = NO_ETX;
            for (int i = offset; i < buf.length; i++) {
                if (buf[i] == 0x03) {
                    msgAfterStx.append((char) buf[i]);
                    // try get lrc
                    if (i + 1 < buf.length) {
                        // lrc read
                        msgAfterStx.append((char) buf[i + 1]);
                        status = RECV_ALL;
                    } else {
                        status = ETX_BUT_NO_LRC;
                    }
                    break;
                } else {
                    msgAfterStx.append((char) buf[i]);
                }
            }
            return status;
        }
    }
}
