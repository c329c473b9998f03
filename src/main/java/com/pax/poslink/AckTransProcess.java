package com.pax.poslink;

import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;
import lombok.SneakyThrows;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

class AckTransProcess extends ProcessBase {
    private IConnection connection;

    protected AckTransProcess() {
    }

    public AckTransProcess(IConnection connection) {
        this.connection = connection;
    }

    @Override
    @SneakyThrows
    public ProcessTransResult process() {
        int status = 0;
        initTran();
        for (int i = 0; i < requestsList.size(); i++) {
            //do transaction;
            reportedStatus = -1;
            response = "";
            setTimerTick(0);
            if (i > 0) {
                Thread.sleep(300);
            }

            status = connection.connect();
            if (status < 0) {
                if (status == -1) {
                    transResult.Msg = "CONNECT ERROR";
                } else if (status == -3) {
                    transResult.Msg = "IP FORMAT ERROR";
                } else {
                    transResult.Msg = "CONNECT ERROR";
                }

                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // send request and wait for ack;
            status = waitForAck(requestsList.get(i));


            if (status < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + status);
                return transResult;
            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // get response;
            status = receiveResponse(timeOut);
            if (status < 0) {
                if (status == -2) {
                    transResult.Msg = "SESSION END";
                } else if (status == -3) {
                    transResult.Msg = "RECV DATA ERROR";
                } else if (status == -4) {
                    transResult.Msg = "SOCKET RECV EOT ERROR";
                } else {
                    transResult.Msg = "RECV DATA ERROR";
                }
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + status);
                return transResult;
            }

            if (response.length() < 15) {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }
            connection.close();
            cancelFlag = 0;
        }
        transResult.Msg = "SUCC";
        return transResult;
    }

    @Override
    public void close() {
        connection.close();
    }

    /**
     * send the request and wait for a ACK.<br/>
     * "waitForAck" will be invoked from method "Process".<br/>
     *
     * @return result code.0 means successfully, minus means failure.
     */
    private int waitForAck(String request) {
        int sts = 0;
        byte[] ch = new byte[2];
        ch[0] = 0;
        if (isTimeout()) {
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            sts = -1;
        } else {
            connection.send(request);
            int curTime = getTimerTick();

            while (getTimerTick() - curTime < 90) {
                if (isTimeout()) {
                    sts = -1;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return sts;
                }

                if (connection.ready()) {
                    connection.receive(ch, 0, 1);
                    break;
                }
            }
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf(ch[0]), 1));

            if (ch[0] != 6) {
                transResult.Msg = "RECV ACK ERROR";
                sts = -1;
            }
        }
        return sts;
    }

    @SneakyThrows
    private int receiveResponse(int timeOut) {
        byte[] data = new byte[4096];
        int recvLen = 0;
        int overTimeS = timeOut / 100;
        boolean frameFlag = false;
        List<Byte> dataBuf = null;
        byte[] bufTmp = null;
        List<Byte> responeData = null;

        boolean readyMark = false;
        String spSymbol = "" + '\u001c';


        for (int i = 0; i < 6; i++) {
            int curTime = getTimerTick();
            while (getTimerTick() - curTime < overTimeS) {
                if (isTimeout()) {
                    if (frameFlag) {
                        return 0;
                    } else {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                }

                if (1 == cancelFlag) {
                    StringBuffer sbuf = new StringBuffer();
                    packCancelCommand(sbuf);
                    connection.send(sbuf.toString());
                    cancelFlag = 2;
                }

                try {
                    readyMark = connection.ready();
                    if (!readyMark) {
                        Thread.sleep(200);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }

            if (i == 5) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "TIME OUT");
                return -1;
            }
            responeData = new ArrayList<>(4096);
            System.currentTimeMillis();
            try {
                do {
                    if (isTimeout()) {
                        throw new SocketTimeoutException();
                    }
                    recvLen = connection.receive(data, 0, data.length);
                    if (recvLen > 0) {
                        ArrayUtil.addByteArray(responeData, data, 0, recvLen);
                    }
                    Thread.sleep(20);
                } while (!(!connection.ready() && isValidFrame(responeData)));
            } catch (Exception e) {
                Log.exceptionLog(e);
            }

            if (responeData.size() == 0) {
                connection.reset();
                connection.send(String.valueOf('\u0015'));
                continue;
            }

            if (responeData.get(0) == 4) {
                return frameFlag ? 0 : -2;
            }

            String strResData = null;
            dataBuf = responeData;
            // keep only the last frame when more than one STX arrived
            if (ArrayUtil.countOccurrences(responeData.subList(0, responeData.size() - 1).toArray(new Byte[responeData.size() - 1]), (byte) 2) >= 2) {
                dataBuf = responeData.subList(responeData.subList(0, responeData.size() - 1).lastIndexOf((byte) 2), responeData.size());
            }

            if (!POSLinkCommon.checkLrc(dataBuf)) {
                connection.reset();
                connection.send(String.valueOf('\u0015'));
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "check lrc error,socket send NAK");
                continue;
            }

            bufTmp = ArrayUtil.byteListToArray(dataBuf);
            strResData = new String(bufTmp, "iso-8859-1");
            LogStaticWrapper.getLog().v(Log.Convert2Hex(strResData, 1));
            frameFlag = true;

            // if is A35 command,don't send ack;
            if (strResData.substring(3, 6).contentEquals("A35")) {
                String[] resultParms = strResData.substring(3, strResData.length() - 2).split(spSymbol);
                if (!resultParms[4].isEmpty()) {
                    reportedStatusFlag = Integer.parseInt(resultParms[4]);
                    reportedStatus = 1;
                    getTimerTick();
                    i--;
                    frameFlag = false;
                    continue;
                }
            }

            if (strResData.startsWith("\u0002")) {
                response = strResData.substring(3);
                if (response.charAt(response.length() - 2) == '\u0003') {
                    response = response.substring(0, response.length() - 2);
                    connection.send(String.valueOf('\u0006'));
                    return 0;
                }
            } else if (!strResData.isEmpty() && strResData.charAt(strResData.length() - 2) == '\u0003') {
                response += strResData.substring(0, strResData.length() - 2);
                connection.send(String.valueOf('\u0006'));
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf('\u0006'), 0));
                return 0;
            } else {
                response = response + strResData;
            }
        }
        response = "";
        return -3;
    }

    private static boolean isValidFrame(List<Byte> data) {
        boolean flag = true;
        try {
            if (!data.contains((byte) 4) || data.size() != 1) {
                List<Byte> bufferData = data.subList(0, data.size() - 1);
                flag = bufferData.contains((byte) 2)
                        && bufferData.lastIndexOf((byte) 3) == bufferData.size() - 1
                        && POSLinkCommon.checkLrc(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            flag = false;
        }
        return flag;
    }
}
