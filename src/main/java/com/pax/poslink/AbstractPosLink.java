package com.pax.poslink;

import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public abstract class AbstractPosLink {
    public PaymentRequest PaymentRequest = null;
    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;

    public String appDataFolder = "";

    private ProcessBase transProcess = null;

    protected boolean isCancel = false;
    private MTimer timer ;
    private int timeout = -1;
    private InetAddress serverAddress = null;

    protected Log m_log;
    public static final String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";

    protected ProcessType m_ProcessType = ProcessType.UNKNOWN;
    private ArrayList<String> requestList = new ArrayList<String>();
    private static String currentCom = "";
    protected static volatile boolean isProcessing = false;
    protected String m_sResponse = "";
    protected ProcessTransResult m_transResult = new ProcessTransResult();
    protected CommSetting commsetting = null;
    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;
    private Proxy proxy;


    AbstractPosLink() {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }

    public static String getCurrentCom() {
        return currentCom;
    }

    enum ProcessType {
        UNKNOWN, PAYMENT, MANAGE, REPORT, BATCH
    }

    public boolean SetCommSetting(CommSetting comm) {
        commsetting = comm;
        POSLinkCommSettingListenerManager.handle(comm);
        return true;
    }

    public CommSetting GetCommSetting() {
        return commsetting;
    }

    private void resetTransState() {
        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        m_transResult.Msg = "Unknown error";
        transProcess = null;

        if (requestList != null) {
            requestList.clear();
        }

        m_sResponse = "";
    }

    protected abstract void afterProcessTrans();

    protected abstract void beforeProcessTrans();

    private void initLog() {
        m_log = new Log();
    }

    private void clearResponses() {
        this.PaymentResponse = null;
        this.ManageResponse = null;
        this.BatchResponse = null;
        this.ReportResponse = null;
    }

    public void CancelTrans() {
        isCancel = true;
        if (transProcess != null) {
            transProcess.CancelTrans();
        }
    }

    public int GetReportedStatus() {
        if (transProcess != null) {
            return transProcess.GetReportedStatus();
        }
        return -1;
    }

    public ProcessTransResult ProcessTrans() {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return this.m_transResult;
        }
        isProcessing=true;
        try {
            //*** do something before process transation
            beforeProcessTrans();
            //*** create a new timer
            this.timer = new MTimer();
            //***  reset states before process transation
            resetTransState();
            //***  reset responses before process transation
            clearResponses();
            //***  init log
            initLog();

            //*** Parse the timeout settings
            String timeOut = commsetting != null ? commsetting.getTimeOut() : null;
            try {
                timeout = Integer.parseInt(timeOut);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeout = -1;
            }

            LogStaticWrapper.getLog().v("SDK VERSION:V1.01.05_20180712; Timeout:" + timeout);

            //***  check comm setting
            if (commsetting == null) {
                m_transResult.Msg = "NO COMM SETTING";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans End...");
                return this.m_transResult;
            }

            //***  parse comm settings
            String type = commsetting.getType();
            AbstractPosLink.currentCom = type;
            //***  pack request
            int packResult = packRequest();
            if (packResult < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packTrans error" + packResult);
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans End...");
                return this.m_transResult;
            }
            //*** create process
            transProcess = processFactory.create(type, commsetting);
            if (transProcess == null) {
                m_transResult.Msg = "UNKNOWN COMM TYPE";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans End...");

                return this.m_transResult;
            }
            transProcess.setTransResult(m_transResult);
            transProcess.setRequestList(requestList);
            transProcess.initTimer(this.timer, timeout);

            if (isCancel) {
                transProcess.CancelTrans();
            }

            try {
                this.m_transResult = transProcess.process();
                this.m_transResult = transProcess.getTransResult();
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
                return this.m_transResult;
            }
            this.m_sResponse = transProcess.getResponse();
            if (this.m_sResponse.length() > 0) {
                unpackTrans();
            }
            return this.m_transResult;
        } finally {
            if (transProcess != null) {
                transProcess.purgeAndCancel(this.timer);
                try {
                    transProcess.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            isProcessing = false;
            // clear the cancel flag so it does not affect the next call, also after a failure or an early end
            isCancel = false;
            AbstractPosLink.currentCom = "";
            LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
    }

    public static boolean isProcessing() {
        return isProcessing;
    }

    private int packRequest() {

        int packResult;
        if (PaymentRequest != null) {
            ArrayList<String> list = new ArrayList<String>();
            packResult = FieldExtractor.pack(PaymentRequest, list);
            requestList = list;
            m_transResult.Msg = ("PACK ERROR " + packResult);
            m_ProcessType = ProcessType.PAYMENT;
            if (packResult < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Pack paymentrequest error =" + packResult);
            }
        } else if (ManageRequest != null) {
            ArrayList<String> list = new ArrayList<String>();
            packResult = ManagePacker.pack(ManageRequest, list);
            if (packResult == -996) {
                m_transResult.Msg = ("READ ERROR");
            } else {
                m_transResult.Msg = ("PACK ERROR " + packResult);
            }
            requestList = list;
            m_ProcessType = ProcessType.MANAGE;
            if (packResult < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Pack ManageRequest error =" + packResult);
            }
        } else if (BatchRequest != null) {
            ArrayList<String> list = new ArrayList<String>();
            packResult = BatchPacker.pack(BatchRequest, list);
            requestList = list;
            m_transResult.Msg = ("PACK ERROR " + packResult);
            m_ProcessType = ProcessType.BATCH;
            if (packResult < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Pack batchrequest error =" + packResult);
            }
        } else if (ReportRequest != null) {
            ArrayList<String> list = new ArrayList<String>();
            packResult = ReportPacker.packReport(ReportRequest, list);
            requestList = list;
            m_transResult.Msg = ("PACK ERROR " + packResult);
            m_ProcessType = ProcessType.REPORT;
            if (packResult < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Pack reportrequest error =" + packResult);
            }
        } else {
            m_ProcessType = ProcessType.UNKNOWN;
            packResult = -1002;
            m_transResult.Msg = ("REQUESTNOTSET ERROR");
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
        }
        return packResult;
    }

    protected void unpackTrans() {
        int unpackResult;
        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
        } else if (filterResponse(m_sResponse.substring(0, 3))) {
            String tempResponse;
            if(m_sResponse.contains("\u0003")) {
                tempResponse = m_sResponse.substring(0, m_sResponse.lastIndexOf("\u0003"));
            }else {
                tempResponse = m_sResponse;
            }
            String[] response = tempResponse.split("\u001c");
            String code = response[0].substring(1, 3);
            int intCode;
            try {
                intCode = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "UNPACK ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
                return;
            }
            if (m_ProcessType == ProcessType.PAYMENT) {
                PaymentUnpacker paymentUnpacker = new PaymentUnpacker();
                if (PaymentRequest == null) {
                    PaymentResponse = null;
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "INVALID REQUEST";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
                    return;
                }
                PaymentResponse = new PaymentResponse();
                unpackResult = paymentUnpacker.unpack(intCode, response, PaymentResponse, PaymentRequest.TenderType);
                if (unpackResult < 0) {
                    PaymentResponse = null;
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "UNPACK ERROR";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpack PaymentResponse Error ="+unpackResult);
                    return;
                }

                try {
                    String sTransType;
                    if (PaymentRequest.TransType >= 0 && PaymentRequest.TransType < POSLinkCommon.paymentTransTypes.length) {
                        sTransType = POSLinkCommon.paymentTransTypes[PaymentRequest.TransType];
                    } else {
                        sTransType = "TransType(NULL)";
                    }
                    String sTenderType;
                    if (PaymentRequest.TenderType >= 0 && PaymentRequest.TenderType < POSLinkCommon.tenderTypes.length) {
                        sTenderType = POSLinkCommon.tenderTypes[PaymentRequest.TenderType];
                    } else {
                        sTenderType = "TenderType(NULL)";
                    }

                    if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Payment_" + sTenderType + "_" + sTransType + " Success!");
                    } else {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Payment_" + sTenderType + "_" + sTransType + " Fail!,ResultTxt =" + PaymentResponse.ResultTxt);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }

            } else if (m_ProcessType == ProcessType.MANAGE) {
                ManageUnpacker manageUnpacker = new ManageUnpacker();
                ManageResponse = new ManageResponse();
                unpackResult = manageUnpacker.unpack(intCode, response, ManageResponse, appDataFolder, ManageRequest.SigSavePath);
                if (unpackResult < 0) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "UNPACK ERROR";
                    ManageResponse = null;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpack ManageResponse Error =" + unpackResult);
                    return;
                }


                try {
                    String sTransType;
                    if (ManageRequest.TransType >= 1 && ManageRequest.TransType <= POSLinkCommon.manageTransTypes.length) {
                        sTransType = POSLinkCommon.manageTransTypes[ManageRequest.TransType - 1];
                    } else {
                        sTransType = "TransType(NULL)";
                    }
                    String sEDCType;
                    if (ManageRequest.EDCType >= 0 && ManageRequest.EDCType < POSLinkCommon.tenderTypes.length) {
                        sEDCType = POSLinkCommon.tenderTypes[ManageRequest.EDCType];
                    } else {
                        sEDCType = "EDCType(NULL)";
                    }


                    if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Manage_" + sTransType + "_" + sEDCType + " Success!");
                    } else {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Manage_" + sTransType + "_" + sEDCType + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            } else if (m_ProcessType == ProcessType.BATCH) {
                BatchUnpacker batchUnpacker = new BatchUnpacker();
                BatchResponse = new BatchResponse();
                unpackResult = batchUnpacker.unpack(intCode, response, BatchResponse);
                if (unpackResult < 0) {
                    BatchResponse = null;
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "UNPACK ERROR";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpack BatchResponse Error ="+unpackResult);
                    return;
                }
                try {
                    String sTransType;
                    if (BatchRequest.TransType >= 1 && BatchRequest.TransType <= POSLinkCommon.batchTransTypes.length) {
                        sTransType = POSLinkCommon.batchTransTypes[BatchRequest.TransType - 1];
                    } else {
                        sTransType = "TransType(NULL)";
                    }
                    String sEDCType;
                    if (BatchRequest.EDCType >= 0 && BatchRequest.EDCType < POSLinkCommon.tenderTypes.length) {
                        sEDCType = POSLinkCommon.tenderTypes[BatchRequest.EDCType];
                    } else {
                        sEDCType = "EDCType(NULL)";
                    }

                    if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Batch_" + sTransType + "_" + sEDCType + " Success!");
                    } else {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Batch_" + sTransType + "_" + sEDCType + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            } else if (m_ProcessType == ProcessType.REPORT) {
                ReportUnpacker reportUnpacker = new ReportUnpacker();
                if (ReportRequest == null) {
                    m_transResult.Msg = "INVALID REQUEST";
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    ReportResponse = null;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Invalid ptr of REPORT REQUEST");
                    return;
                }

                ReportResponse = new ReportResponse();
                unpackResult = reportUnpacker.unpack(intCode, response, ReportResponse, ReportRequest.EDCType);
                if (unpackResult < 0) {
                    ReportResponse = null;
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "UNPACK ERROR";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpack ReportResponse Error ="+unpackResult);
                    return;
                }
                try {
                    String sTransType;
                    if (ReportRequest.TransType >= 1 && ReportRequest.TransType <= POSLinkCommon.reportTransTypes.length) {
                        sTransType = POSLinkCommon.reportTransTypes[ReportRequest.TransType - 1];
                    } else {
                        sTransType = "TransType(NULL)";
                    }
                    String sEDCType;
                    if (ReportRequest.EDCType >= 0 && ReportRequest.EDCType < POSLinkCommon.edcTypes.length) {
                        sEDCType = POSLinkCommon.edcTypes[ReportRequest.EDCType];
                    } else {
                        sEDCType = "EDCType(NULL)";
                    }
                    String sCardType;
                    if (ReportRequest.CardType >= 1 && ReportRequest.CardType <= POSLinkCommon.cardTypes.length) {
                        sCardType = POSLinkCommon.cardTypes[ReportRequest.CardType - 1];
                    } else {
                        sCardType = "CardType(NULL)";
                    }
                    String sPaymentType;
                    if (ReportRequest.PaymentType >= 1 && ReportRequest.PaymentType < POSLinkCommon.paymentTransTypes.length) {
                        sPaymentType = POSLinkCommon.paymentTransTypes[ReportRequest.PaymentType];
                    } else {
                        sPaymentType = "PaymentType(NULL)";
                    }

                    if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Report_" + sTransType + "_" + sEDCType + "_" + sCardType + "_" + sPaymentType + " Success!");
                    } else {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Report_" + sTransType + "_" + sEDCType + "_" + sCardType + "_" + sPaymentType + " Fail!,ResultTxt =" + ReportResponse.ResultTxt);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            } else {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID PROCESS TYPE";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
                return;
            }

            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
            m_transResult.Msg = "SUCC";
        }
    }

    /**
     * Passes "P00" responses through the configured proxy, if any.
     * @param tranType the first three characters of the response
     * @return false if the proxy reported a connection error
     */
    protected boolean filterResponse(String tranType) {
        proxy = proxyFactory.create(commsetting);
        if (tranType.equals("P00")&& proxy!=null) {
            m_sResponse = proxy.proxyProcess(m_sResponse);

            if (m_sResponse.equals("HOST_CONNECT_ERROR") || m_sResponse.equals("POS_CONNECT_ERROR")) {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "PROXY " + m_sResponse;
                return false;
            }
        }
        return true;
    }

    public String getServerIP(String hostName){
        String serverIP = null;
        try {
            serverAddress = InetAddress.getByName(hostName);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            serverAddress = null;
        } finally {
            serverIP = serverAddress == null ? null : serverAddress.getHostAddress();
        }
        return serverIP;
    }

}
