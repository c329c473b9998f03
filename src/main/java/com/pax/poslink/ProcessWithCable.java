/*
 * Runs request and reply exchanges with a payment terminal over a cable connection, reading framed
 * replies (STX, data, ETX, LRC) and answering each frame with ACK or NAK. process() walks
 * requestsList in order: it opens the connection, sends each request through sendMessage
 * (segmented, or in one write through sendWithAck), then collects the reply through
 * receiveResponse. receiveResponse reads the first frame with receiveUntilEtx and any further
 * packets with receiveWithTimer until EOT arrives. All steps share transResult for result text,
 * the timer state checked by isTimeout, and cancelFlag, which lets a pending cancel be written
 * once while no reply byte has arrived. Only the reply to the last request remains in response.
 */
package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ProcessWithCable extends ProcessBase {
    /**
     * Per-read wait passed to syncRead while waiting for the ACK after a segmented send and while
     * reading the byte after each reply frame in receiveResponse.
     */
    public  static final int TIMEOUT_L = 1000;
    /**
     * Per-read wait used by sendWithAck and by the byte-by-byte loops of receiveUntilEtx and
     * receiveWithTimer.
     */
    public  static final int TIMEOUT_S = 800;
    /**
     * Code -2 returned by receiveUntilEtx for an overall timeout or for an EOT in place of a
     * frame; process() reports it as SESSION END.
     */
    public  static final int TIMEOUT_ERROR = -2;
    /**
     * Timeout given to every syncWrite call, whether data, ACK, NAK or the cancel command.
     */
    public  static final int TIMEOUT_WRITE = 5000;

    /**
     * Set only by the constructor and used by every send and receive step.
     */
    private INormalConnection connection = null;
    /**
     * Command code whose reply supplies, in its seventh FS-separated field, the size
     * receiveResponse uses for its assembly buffers.
     */
    public static final String CMD_A_09 = "A09";

    /**
     * ISO-8859-1 maps each byte to one char and back one to one, so byte offsets and string
     * offsets match in the parsing below.
     */
    private static final Charset ENCODING = Charset.forName("iso-8859-1");

    public ProcessWithCable(INormalConnection cableConnection) {
        connection = cableConnection;
    }

    /**
     * Use usb connection to send and recv data with Serial.
     * If sending or receiving fails, return.
     * @return The result of process to outside caller.
     */
    @Override
    public ProcessTransResult process() {
        // With an empty requestsList the loop is skipped and the method returns OK and SUCC
        // without opening the connection.
        initTran();
        for (int i = 0; i < requestsList.size(); ++i) {
            // Reset for each request so the status values and reply text describe only the current
            // exchange; response is overwritten each time.
            reportedStatus = -1;
            response = "";

            // Sets the tick value read through getTimerTick in receiveWithTimer back to 0 for each
            // request.
            setTimerTick(0);

            // 打开与设备的连接
            int ret = connection.open();
            // 打开失败时只记录错误信息，流程继续
            if (isFailed(ret)) {
                // Codes -9 and -10 from open() get their own texts; every other negative code
                // falls to the generic USB text.
                if (ret == -9) {
                    transResult.Msg = "Loaded Multiple External UART Jar";
                } else if (ret == -10) {
                    transResult.Msg = "Machine not support UART";
                } else {
                    transResult.Msg = "USB CONNECT ERROR";
                }
                LogStaticWrapper.getLog().v("ProcessUsb: usb connect error when processing usb");
            }

            // checkTimeout sets neither Msg nor Code, so the caller gets transResult as isTimeout
            // or earlier steps left it.
            if (checkTimeout()) {
                return transResult;
			}
            // 发送消息，0：发送成功，负数：发送失败或超时
            ret = sendMessage(requestsList.get(i));
            // Failure text, where any is set, comes from sendMessage or sendWithAck; this step
            // only logs.
            if (isFailed(ret)) {
                LogStaticWrapper.getLog().v("Process Trans Send Error");
                return transResult;
            }

            if (checkTimeout()) {
                return transResult;
			}
            // 发送成功，开始接收数据
            // 接收应答，ret包括以下返回值：
            // -1：接收错误  -2：超时或会话结束  -3：接收数据错误  -4：接收EOT错误
            StringBuilder builder = new StringBuilder();
            // receiveResponse appends to builder only when it returns 0, so after a failure
            // response is empty.
            ret = receiveResponse(builder, timeOut);
            response = builder.toString();
            if (ret < 0) {
                // This mapping replaces whatever text receiveResponse set: -2 gives SESSION END,
                // -3 gives RECV DATA ERROR, -4 gives RECV EOT ERROR, and -1 or any other negative
                // code gives RECV DATA ERROR.
                if (ret == TIMEOUT_ERROR) {
                    transResult.Msg = "SESSION END";
                } else if (ret == -3) {
                    transResult.Msg = "RECV DATA ERROR";
                } else if (ret == -4) {
                    transResult.Msg = "RECV EOT ERROR";
                } else {
                    transResult.Msg = "RECV DATA ERROR";
                }
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + ret);
                return transResult;
            } else if (response.length() < 15) {
                transResult.Msg = "RECV DATA ERROR";
                LogStaticWrapper.getLog().v(transResult.Msg);
                return transResult;
            }
            // Clearing cancelFlag after each completed exchange keeps a cancel marked during this
            // request (1 or 2) from affecting the next one.
            cancelFlag = 0;
		}

        // Reached only when every request got a reply of at least 15 characters, or when there
        // were no requests.
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }


    /**
     * Close usb connection.
     */
    @Override
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }


    /**
     * Send message to SERIAL.
     * A message longer than 255 characters is sent in packages of 255 characters.
     * @param msg Message to be sent.
     * @return 0: Send message successfully. -1: Time out. -2: Send error.
     * -3: No ACK received. Other negative values: error of sendWithAck.
     */
    private int sendMessage(String msg) {
        // messages longer than 255 characters are segmented
        if (msg.length() > 255) {
            // The connection is reset once before all segmented attempts, whereas sendWithAck
            // resets before every write.
            connection.reset();
            // segment the message.
            int basePackNum = msg.length() / 255;
            if (msg.length() % 255 != 0) {
                basePackNum++;
            }

            int j;
            // Up to three attempts; each one resends every packet and then waits for a single ACK
            // covering the whole message.
            for (j = 0; j < 3; j++) {
                // pack send index
                int index = 0;
                for (int i = 0; i < basePackNum; ++i) {
                    String szData;
                    // The last packet takes the remainder; for an exact multiple such as 510
                    // characters it is a full 255 characters.
                    if (i == basePackNum - 1) {
                        szData = msg.substring(index);
                    } else {
                        szData = msg.substring(index, index + 255);
                    }
                    // Usb send package
                    if (isTimeout()) {
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        // An overall timeout returns -1 without setting Msg or Code here.
                        return -1;
                    }
                    int ret = connection.syncWrite(szData, TIMEOUT_WRITE);
                    if (ret < 0) {
                        transResult.Msg = "SEND DATA ERROR";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -2;
                    }
                    index += 255;
                }
                LogStaticWrapper.getLog().v(Log.Convert2Hex(msg, 0));

                byte[] szResp = new byte[2];
                // The ACK wait is bounded by 4000 ms from this point, with each read waiting up to
                // TIMEOUT_L; it ends on the first byte read or when that window runs out.
                long startTime = System.currentTimeMillis();
                while (true) {
                    // if time out
                    if (isTimeout()) {
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }
                    // read one char or wait until ack time out
                    int ret = connection.syncRead(szResp, 1, TIMEOUT_L);
                    if (ret == 1 || isTimeout(startTime, 4000)) {// read one char; time out
                        LogStaticWrapper.getLog().v(Log.convert2Hex(szResp, 0, 1, 1));
                        // Only an ACK byte ends with success; any other byte, or no byte within
                        // 4000 ms, starts the next attempt.
                        if (szResp[0] == 0x06) {// read ACK
                            return 0;
                        }
                        break;
                    }
                }
            }

            // Reaching this point means all three attempts ended without an ACK, so -3 is returned
            // with Code set to ERROR.
            if (j == 3) {
                transResult.Msg = "SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -3;
            }

        } else {
            // Messages of 255 characters or fewer go out in one write; negative codes from
            // sendWithAck pass through unchanged.
            int ret = sendWithAck(msg);
            if (ret < 0) {
                return ret;
			}
        }
        return 0;
    }


    /**
     * Send the message and wait for ACK, try again if no ack or wrong character received.
     * @param msg Message to be sent.
     * @return 0: ACK received. -1: Time out or no ACK. Other negative values: USB write error.
     */
    private int sendWithAck(String msg) {
        // Each attempt resets the connection, writes the whole message and waits up to 4000 ms for
        // one reply byte; three attempts without ACK end with RECV ACK ERROR and -1.
        byte[] szResp = new byte[2];
        
        for (int j = 0; j < 3; j++) {// write 3 times
            // Cleared for each attempt so that, if the read times out, a byte left from an earlier
            // attempt cannot be taken for ACK.
            szResp[0] = 0x00;
            
            // if time out
            if (isTimeout()) {
                LogStaticWrapper.getLog().v(transResult.Msg);
                return -1;
            }
            
            connection.reset();
            int ret = connection.syncWrite(msg, TIMEOUT_WRITE);
            if (ret < 0) {
                transResult.Msg = "SEND DATA ERROR, RET = " + ret;
                LogStaticWrapper.getLog().v(transResult.Msg);
                // The negative syncWrite code is returned as it is, so callers can see values
                // other than -1.
                return ret;
            }
            
            LogStaticWrapper.getLog().v(Log.Convert2Hex(msg, 0));
            long startTime = System.currentTimeMillis();
            
            while (true) {
                // if time out
                if (isTimeout()) {
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -1;
                }
                // read one char or wait until ack time out
                int ret1 = connection.syncRead(szResp, 1, TIMEOUT_S);
                // The loop stops on the first byte read or after 4000 ms, whichever comes first; a
                // read of 0 or a negative code keeps it looping inside that window.
                if (ret1 == 1 || isTimeout(startTime, 4000)) {//read success or time out
                    LogStaticWrapper.getLog().v(Log.convert2Hex(szResp, 0, 1, 1));
                    if (szResp[0] == 0x06) {// ACK
                        return 0;
                    }
                    break;
                }
            }
        }
        transResult.Msg = "RECV ACK ERROR";
        return -1;
    }


    /**
     * Receive usb response and send ack. Further packages are received
     * until an EOT arrives.
     * @param recvContent Response of receiving data.
     * @param timeOut Time out.
     * @return 0: Get message successfully. -1: Recv data error. -2: Time out
     * -3: receive data error. -4: receive EOT error.
     */
    private int receiveResponse(StringBuilder recvContent, int timeOut) {
        // receive buffer
        byte[] recBufer = new byte[5 * 1024];
        // Only element 0 is used, as an in/out length: it carries the capacity into
        // receiveUntilEtx or receiveWithTimer and the received byte count back out.
        int[] iRecLen = new int[2];
        iRecLen[0] = recBufer.length;
        int ret;
        // For a frame STX d1..dn ETX LRC, recBufer receives d1..dn followed by ETX, and iRecLen[0]
        // becomes n+1.
        ret = receiveUntilEtx(recBufer, iRecLen, timeOut);

        // The first frame is split on FS before ret is checked; the field after the first FS holds
        // the command code.
        String[] temp = new String(recBufer, 0, iRecLen[0], ENCODING).split("\u001c");
        // A09应答的第7个字段为数据长度，否则使用默认10K缓冲区
        int sFieldCnt = 7;
        int bufferSize = 1024 * 10;
        if (temp.length >= sFieldCnt && temp[1].equals(CMD_A_09)) {
            // A non-numeric seventh field throws NumberFormatException out of this method. A value
            // of 20000 makes both assembly buffers 20100 bytes; without an A09 reply they are
            // 10340 bytes.
            bufferSize = Integer.parseInt(temp[6]);
        }

        // The extra 100 bytes leave room past bufferSize for the ETX written after the payload and
        // for the zero byte that the final indexOf(0) looks for.
        byte[] recBuferTemp = new byte[bufferSize + 100];
        byte[] dataBufferTemp = new byte[bufferSize + 100];
        if (ret >= 0) {
            // receive every package
            int retryNum = 0;
            int recTemLen = 0;

            byte[] buffer = new byte[2];
            while (retryNum < 5) {// 接收所有数据包，直到接收到EOT才返回
                if (isTimeout()) {
                    transResult.Msg = "RECV EOT ERROR";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -4;
                }
                int ret2 = connection.syncRead(buffer, 1, TIMEOUT_L);

                if (ret2 <= 0) {// 未收到数据，回复ACK后重试
                    retryNum++;
                    connection.reset();
                    connection.syncWrite(String.valueOf((char) 0x06), TIMEOUT_WRITE);
                    continue;
                }
                if (buffer[0] == 0x04) {// EOT 结束
                    // Single-packet reply: the payload is the frame data without its first two
                    // bytes and its trailing ETX, that is iRecLen[0]-3 bytes from offset 2. With
                    // iRecLen[0] = 10, bytes 2 to 8 are copied and ETX is written at index 7.
                    if (recTemLen == 0) {
                        Arrays.fill(dataBufferTemp, 0, recBufer.length, (byte)0);

                        System.arraycopy(recBufer, 2, dataBufferTemp, 0, iRecLen[0] - 3);
                        Arrays.fill(recBufer, (byte)0);
                        System.arraycopy(dataBufferTemp, 0, recBuferTemp, 0, iRecLen[0] - 3);
                        recBuferTemp[iRecLen[0] - 3] = 0x03;// ETX
                        iRecLen[0] -= 2;
                    } else {
                        // Multi-packet reply: the last packet's payload is appended after the
                        // recTemLen bytes already gathered. A first payload of 255 bytes and a
                        // last one of 100 give datatemLen 355, ETX at index 355 and iRecLen[0] =
                        // 356.
                        System.arraycopy(recBufer, 2, dataBufferTemp, recTemLen, iRecLen[0] - 3);
                        int datatemLen = recTemLen + iRecLen[0] - 3;
                        dataBufferTemp[datatemLen] = 0x03;// ETX
                        Arrays.fill(recBufer, 0, recBufer.length, (byte)0);
                        System.arraycopy(dataBufferTemp, 0, recBuferTemp, 0, datatemLen + 1);
                        iRecLen[0] = datatemLen + 1;
                    }

                    retryNum = 0;// 结束
                    break;
                } else if (buffer[0] == 0x02) {// STX 开始
                    // The flag is the first data byte of the frame held in recBufer; any value
                    // other than '1' followed by a further STX returns -1.
                    if (recBufer[0] == 0x31) {// ascii '1'，还有后续数据包
                        System.arraycopy(recBufer, 2, dataBufferTemp, recTemLen, iRecLen[0] - 3);
                        recTemLen += iRecLen[0] - 3;// 已接收长度

                        retryNum = 0;
                        iRecLen[0] = recBufer.length;
                        Arrays.fill(recBufer, 0, recBufer.length, (byte)0);
                        // The STX of the next frame was already consumed by the read above.
                        // receiveWithTimer returns data in the same layout as receiveUntilEtx, so
                        // the same offset 2 and minus 3 apply on the next pass.
                        ret = receiveWithTimer(recBufer, iRecLen, timeOut);
                        // 接收其余数据包
                        if (ret != 0) {
                            // -1 passes through; -2 and -3 from receiveWithTimer both become -3.
                            if (ret == -1) {// error
                                return -1;
							}
                            return -3;
                        }
                    } else {
                        return -1;
                    }
                } else { // neither STX nor EOT: send NAK and receive again
                    // Unexpected bytes count toward the same five-try limit as empty reads.
                    retryNum++;
                    connection.reset();
                    connection.syncWrite(String.valueOf((char) 0x15), TIMEOUT_WRITE);
                }
            }
            // Five failures in a row without EOT leave retryNum at 5.
            if (retryNum == 5) {
                return -3;
			}
            // check received data
            String res = new String(recBuferTemp, ENCODING);
            // 把整个命令数据提取出来
            recvContent.append(res.substring(0, res.indexOf(0) - 1));  // 去掉末尾的ETX

            // The appended text runs up to the character before the first zero byte, which drops
            // the ETX; A, B, C, ETX, 0 yields ABC.
            return 0;
        } else if (ret == -1) {
            // -1 gives RECV DATA ERROR, -2 gives TIME OUT, and any other negative code, including
            // -3 from receiveUntilEtx, gives Unknown error; process() then replaces this text with
            // its own.
            transResult.Msg = "RECV DATA ERROR";
        } else if (ret == TIMEOUT_ERROR) {
            transResult.Msg = "TIME OUT";
            LogStaticWrapper.getLog().v(transResult.Msg);
        } else {
            transResult.Msg = "Unknown error";
            LogStaticWrapper.getLog().v(transResult.Msg);
        }
        return ret;
    }

    /**
     * Receive until meet an ETX.
     * @param data Data received from Serial device.
     * @param length length of data received.
     * @param timeout Time out to stop receiving data.
     * @return 0: Receive data successfully. -1: Receive data error.
     * -2: Time out or EOT received. -3: time out.
     */
    private int receiveUntilEtx(byte[] data, int[] length, int timeout) {
        boolean bETX = false;// whole frame (ETX and LRC) received
        boolean lrc = false;// ETX received, the next byte is the LRC
        int response = 0;
        // Working buffer of 10240 bytes; the caller's capacity in length[0] (5120 from
        // receiveResponse) stops a frame before this buffer fills.
        int resLen = 1024 * 10;
        byte[] recBufer = new byte[resLen];
        byte[] buffer = new byte[2];
        int index = 0;
        int retryNum = 0;
        int recLen = length[0];
        String temp = String.valueOf('\u001c');// FS: 0x1C
        long timeBegin = System.currentTimeMillis();

        Arrays.fill(recBufer, 0, recBufer.length, (byte)0);
        // Up to three frame attempts, with each NAK starting the next one. timeBegin is restarted
        // only by a status frame, so once the timeOut window has passed the inner loop no longer
        // runs, the remaining attempts end at once and -3 is returned.
        retry:
        while (true) {// try receive until get an ETX
            if (retryNum++ >= 3) {// retry...
                break;
			}
            while (!isTimeout(timeBegin, timeOut)) {// 一直循环接收数据直到超时为止
                // isTimeout() is the overall transaction limit and returns -2; it is separate from
                // the per-frame window in the loop condition.
                if (isTimeout()) {
                    length[0] = 0;
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return TIMEOUT_ERROR;
                }
                LogStaticWrapper.getLog().d("ProcessUsb recvByETX cancelFlag:" + cancelFlag);
                if (1 == cancelFlag && ArrayUtil.isArrayClean(recBufer)) {// 用户取消且尚未收到数据时发送cancel指令
                    StringBuffer cancelCmd = new StringBuffer();
                    packCancelCommand(cancelCmd);
                    connection.reset();
                    int ret = connection.syncWrite(cancelCmd.toString(), TIMEOUT_WRITE);// 发送Cancel指令
                    if (ret < 0) {
                        transResult.Msg = "SEND CANCEL CMD ERROR";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return -1;
                    }
                    // Setting cancelFlag to 2 stops the cancel command from being written again
                    // during this exchange.
                    cancelFlag = 2;
                    LogStaticWrapper.getLog().v(Log.Convert2Hex(cancelCmd.toString(), 0));
                }

                Arrays.fill(buffer, 0, buffer.length, (byte)0);
                int ret1 = connection.syncRead(buffer, 1, TIMEOUT_S);// 每次接收一个byte的数据

                LogStaticWrapper.getLog().d("ProcessUsb recvByETX iRet:" + ret1);
                // syncRead results: -2 reads again at once, 0 reaches the checks below with
                // nothing stored, 1 stores the byte, and anything else ends with -1.
                switch (ret1) {
                case -2:
                    continue;
                case 0:// 未收到数据
                    break;
                case 1:
                    // Before the first stored byte, EOT ends the session with -2 and every other
                    // non-STX byte is dropped, so recBufer always starts with STX.
                    if (index == 0) {
                        // EOT: session end
                        if (buffer[0] == 0x4) {
                            LogStaticWrapper.getLog().v(Log.convert2Hex(buffer, 0, 1, 1));
                            return TIMEOUT_ERROR;
                        }
                        // the first byte must be STX
                        if (buffer[0] != 0x2) {
                            continue;
                        }
                    } else {
                        // 帧格式：第一个为STX，最后为ETX、LRC
                        if (lrc) {
                            bETX = true;
                        }

                        if (buffer[0] == 0x3) {// ETX
                            lrc = true;
                        }
                    }

                    recBufer[index++] = buffer[0];
                    break;
                default:
                    // Error
                    return -1;
                }

                // When the stored count reaches the caller's capacity, the frame is refused with
                // NAK and a new attempt begins.
                if (recLen == index) {// 接收长度超过buff
                    LogStaticWrapper.getLog().v("Recv size beyond Max size 4096 bytes");
                    response = 0x15;// NAK
                }

                if (response == 0 && !bETX) {// frame not complete yet
                    continue;
                }

                if (bETX) {
                    LogStaticWrapper.getLog().v(Log.convert2Hex(recBufer, 0, index, 1));
                    // The LRC call is given offset 1 and index-2. For STX, a, b, ETX, LRC (index
                    // 5) that covers a, b and ETX, and the result is compared with the last stored
                    // byte.
                    if (recBufer[index - 1] != POSLinkCommon.lrc(recBufer, 1, index - 1 - 1 - 1 + 1)) {
                        transResult.Msg = "LRC VERIFY ERROR";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        response = 0x15;// NAK
                    } else {
                        String res = new String(recBufer, ENCODING);// 转换成String
                        res = res.substring(1, index - 1);// get valid data without STX and LRC
                        // check cmd
                        if (res.substring(2, 5).contentEquals("A35")) {
                            String[] data0 = res.substring(2, res.length() - 1).split(temp);

                            // A non-empty fifth field records the status, sends nothing back,
                            // clears the frame and restarts the timeOut window, so status reports
                            // extend the wait. An empty fifth field lets the frame be acknowledged
                            // and returned as the reply. A non-numeric field throws
                            // NumberFormatException.
                            if (!data0[4].isEmpty()) {
                                reportedStatusFlag = Integer.parseInt(data0[4]);
                                reportedStatus = 1;
                                response = 0;
                                index = 0;
                                Arrays.fill(recBufer, 0, recBufer.length, (byte)0);
                                bETX = lrc = false;
                                timeBegin = System.currentTimeMillis();
                                continue;
                            }
                        }
                        response = 0x06;// ACK
                    }
                }
                // then ack response
                String resp = String.valueOf((char)response);
                LogStaticWrapper.getLog().v(Log.Convert2Hex(resp, 0));
                // At this point response always holds either ACK or NAK.
                connection.reset();
                int ret0 = connection.syncWrite(resp, TIMEOUT_WRITE);
                if (ret0 < 0) {
                    transResult.Msg = "SEND DATA ERROR, RET = " + ret0;
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -1;
                }

                if (response == 0x06) {//return
                    // Copies the frame without STX and LRC: for STX, a, b, ETX, LRC (index 5),
                    // length becomes 3 and data gets a, b and ETX. One more byte is zeroed past
                    // the copy, so a zero follows the data.
                    length[0] = index - 2;
                    Arrays.fill(data, 0, length[0] + 1, (byte)0);
                    System.arraycopy(recBufer, 1, data, 0, length[0]);
                    return 0;
                }
                // After a NAK the frame is cleared and the next of the three attempts starts,
                // keeping the same timeBegin.
                response = 0;
                index = 0;
                Arrays.fill(recBufer, 0, recBufer.length, (byte)0);
                bETX = lrc = false;
                continue retry;
            }
        }
        // Time out processing
        length[0] = 0;
        // Reached when all three attempts are used up or the timeOut window has expired; Code is
        // set to TimeOut here.
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        LogStaticWrapper.getLog().v(transResult.Msg);
        return -3;
    }


    /**
     * Receive and packet response.
     * @param data Response of receiving data.
     * @param length Length of response data.
     * @param timeOut Time out.
     * @return 0: Get message successfully. -1: Recv data error. -2: Time out
     * -3: Receive data error.
     */
    private int receiveWithTimer(byte[] data, int[] length, int timeOut) {
        boolean bETX = false;//if get ETX
        boolean lrc = false;
        int response = 0;
        int resLen = 20 * 1024;
        byte[] recBufer = new byte[resLen];
        byte[] buffer = new byte[2];
        int index = 0;
        int retryNum = 0;
        // The caller's capacity (5120 from receiveResponse) limits the frame even though the
        // working buffer holds 20480 bytes.
        int recLen = length[0];
        String temp = String.valueOf('\u001c');// FS: 28   0x1C

        // Time is counted in getTimerTick() units against timeOut / 100: timeOut 60000 allows 600
        // ticks, and a timeOut under 100 gives a limit of 0 ticks.
        int timerBegin = getTimerTick();
        Arrays.fill(recBufer, 0, recBufer.length, (byte)0);

        retry:
        while (true) {
			// retry...
            if (retryNum++ >= 3) {
                break;
			}

            while (getTimerTick() - timerBegin < timeOut / 100) {
                if (isTimeout()) {
                    length[0] = 0;
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -2;
                }

                Arrays.fill(buffer, 0, buffer.length, (byte)0);
                int ret = connection.syncRead(buffer, 1, TIMEOUT_S);// 每次接收一个byte的数据

                // Unlike receiveUntilEtx, a -2 from syncRead is not retried here; it ends with -1
                // through the default branch.
                switch (ret) {
                case 0: // 未接收到数据
                    break;

                case 1:// 接收成功
                    // the STX at the beginning of the package is skipped
                    if (index == 0 && buffer[0] == 0x2) {
                        continue;
					}

                    if (lrc) {
                        bETX = true;
					}

                    if (buffer[0] == 0x3) {
                        lrc = true;
					}

                    recBufer[index++] = buffer[0];
                    break;

                default:// status error
                    LogStaticWrapper.getLog().v("Recv error");
                    return -1;
                }// end of switch

                if (recLen == index) {
                    response = 0x15;
                    LogStaticWrapper.getLog().v("Recv size beyond Max size");
                }

                if (response == 0 && !bETX) {
                    continue;
                }

                if (bETX) {
                    // ETX
                    if (recBufer[index - 1] != POSLinkCommon.lrc(recBufer, 0, index - 1 - 1 - 0 + 1)) {
                        transResult.Msg = "LRC VERIFY ERROR";
                        response = 0x15; // NAK
                        LogStaticWrapper.getLog().v(transResult.Msg);
                    } else {
                        String res = new String(recBufer, ENCODING);
                        // Only the LRC is dropped and the ETX stays, so the A35 parsing below
                        // matches the one in receiveUntilEtx.
                        res = res.substring(0, index - 1);

                        // check for cmd
                        if (res.substring(2, 5).contentEquals("A35")) {
                            String[] data0 = res.substring(2, res.length() - 1).split(temp);
                            // A non-empty fifth field records the status without replying and
                            // restarts the tick window; an empty one lets the frame be
                            // acknowledged as data.
                            if (!data0[4].isEmpty()) {
                                reportedStatusFlag = Integer.parseInt(data0[4]);
                                reportedStatus = 1;
                                response = 0;
                                index = 0;
                                Arrays.fill(recBufer, 0, recBufer.length, (byte)0);
                                bETX = lrc = false;
                                timerBegin = getTimerTick();
                                continue;
                            }
                        }
                        response = 0x6; // ACK
                    }
                }

                connection.reset();
                byte[] buf = new byte[1];
                buf[0] = (byte)response;
                String resp = new String(buf, ENCODING);
                int ret0 = connection.syncWrite(resp, TIMEOUT_WRITE);
                if (ret0 < 0) {
                    transResult.Msg = "SEND DATA ERROR";
                    LogStaticWrapper.getLog().v(transResult.Msg);
                    return -1;
                }
                if (response == 0x6) {//ACK
                    // Returns the data and its ETX without the LRC: for a, b, ETX, LRC the length
                    // is 3. receiveUntilEtx gives the same layout, which receiveResponse relies on
                    // when it copies from offset 2 and subtracts 3.
                    length[0] = index - 1;
                    Arrays.fill(data, 0, length[0] + 1, (byte)0);
                    System.arraycopy(recBufer, 0, data, 0, length[0]);
                    return 0;
                }
                // After a NAK the next of the three attempts starts with the same timerBegin.
                response = 0;
                index = 0;
                Arrays.fill(recBufer, 0, recBufer.length, (byte)0);
                bETX = lrc = false;
                continue retry;
            }// end of while
        }// end of retry

        // Reached when the tick window has expired or all three attempts are used up.
        length[0] = 0;
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = "TIME OUT";
        LogStaticWrapper.getLog().v(transResult.Msg);
        return -3;
    }


    /**
     * Check time out when processing.
     * @return Whether time out or not.
     */
    private boolean checkTimeout() {
        if (isTimeout()) {
            LogStaticWrapper.getLog().v("Process Trans time out");
            return true;
        }
        return false;
    }

    private static boolean isFailed(int i) {
        return i < 0;
    }
}
