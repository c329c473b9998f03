/*
 * Holds the per-transaction state shared by the concrete transaction processes: request list,
 * response text, result code and message, a cancel flag and a one-shot status report. initTimer
 * stores a timer and a timeout, and initTran turns them into an end tick. isTimeout compares that
 * tick with the timer's current tick and records a TimeOut result. Subclasses supply process() and
 * are expected to call initTran before checking the timeout.
 */
package com.pax.poslink;

import java.util.ArrayList;
import java.io.IOException;

public abstract class ProcessBase {

	protected ProcessTransResult transResult = new ProcessTransResult();

	public ProcessTransResult getTransResult() {
		return transResult;
	}

	public void setTransResult(ProcessTransResult transResult) {
		this.transResult = transResult;
	}

	/**
	 * -1 means no timeout was given; initTran then sets both this and end to Integer.MAX_VALUE.
	 */
	protected int timeOut = -1;
	private MTimer timer = null;
	protected int end = -1;
	protected ArrayList<String> requestsList = new ArrayList<String>();
	protected String response = "";
	protected int cancelFlag = 0;
	protected int reportedStatus = 0;
	protected int reportedStatusFlag = -1;
    protected Log m_log = new Log();

	/**
	 * Fires only when elapsed time is strictly greater than the timeout. For example, begin 1000,
	 * now 4001 and timeout 3000 give 3001 > 3000, so the result is true; at exactly 3000 it is
	 * false.
	 */
	protected static boolean isTimeout(long begin, int timeout) {
		long now = System.currentTimeMillis();
		long executeTime = now - begin;
		if (timeout < executeTime) {
			return true;
		}
		return false;
	}

	public abstract ProcessTransResult process();

	public void initTimer(MTimer Timer, int timeOut) {
		this.timer = Timer;
		this.timeOut = timeOut;
	}

	/**
	 * The given timer replaces the stored one before it is cancelled, so later tick reads use this
	 * timer.
	 */
	public void purgeAndCancel(MTimer Timer) {
		this.timer = Timer;
		if (this.timer != null)
			this.timer.purgeAndCancel();
	}

	public void close() throws IOException {
		cancelFlag = 0;
	}

	protected int getTimerTick() {
		return this.timer == null ? 0 : this.timer.getTick();
	}

	protected void setTimerTick(int Tick) {
		if (this.timer != null)
			this.timer.setTick(Tick);
	}

	public ArrayList<String> getRequestList() {
		return requestsList;
	}

	public void setRequestList(ArrayList<String> requestlist) {
		requestsList = requestlist;
	}

	public String getResponse() {
		return response;
	}

	protected void setResponse(String response) {
		this.response = response;
	}

	protected boolean isTimeout() {
		// The result is written here as a side effect, with Code set to TimeOut and Msg cleared.
		if (this.timer != null && end < this.timer.getTick()) {
			this.transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
			this.transResult.Msg = "";
			return true;
		}

		return false;
	}

	protected void initTran(){
		reportedStatusFlag = -1;
		reportedStatus = 0;

		// With no timer or no timeout, end becomes Integer.MAX_VALUE, so the tick check in
		// isTimeout can never be true.
		if (this.timer == null || this.timeOut == -1) {
			this.end = Integer.MAX_VALUE;
			this.timeOut = Integer.MAX_VALUE;
		} else {
			this.timer.setTick(0);
			// The tick is reset to zero before end is set, so end is just timeOut / 100. For
			// example, 120000 gives an end tick of 1200.
			this.end = this.timer.getTick() + this.timeOut / 100;
		}
	}

	protected void packCancelCommand(StringBuffer request) {
        String head = "";
        String body = "";
        char lrc = POSLinkCommon.lrc(body);
        // body push into the request
        request.append(head + body + lrc);
	}

	/**
	 * Each report is returned once: the first call after reportedStatus becomes 1 returns the flag
	 * and clears it, and later calls return -1 until a new status is reported.
	 */
	public int GetReportedStatus() {
        if (reportedStatus == 1) {
            reportedStatus = 0;
            return reportedStatusFlag;
        }

        return -1;
    }

	public void CancelTrans() {
        // Only sets the flag; close resets it to 0.
        cancelFlag = 1;
    }

}
