/*
 * Writes log lines through a replaceable RealLog backend and first masks card data in logged
 * protocol messages. writeLog runs under the class lock and drops a message that is null, arrives
 * while logging is off, has an output path that is not a directory, or is above the set level. It
 * then reads the message code from a "Send Message =" or "Receive Message =" string, which
 * Convert2Hex produces, and masks fields by that code. For a reply that arrives over several
 * packets, the instance fields carry field positions from one call to the next, so the packets
 * must be logged in order through the same Log.
 */
package com.pax.poslink;

import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Log {
	/**
	 * Shared by every Log instance. It is volatile so that a backend set by setRealLogImpl is seen
	 * by threads that are already logging.
	 */
	private volatile static RealLog realLog = new JavaRealLogImpl();
	/**
	 * The new backend is configured under the same class lock that writeLog holds, so its
	 * configuration never overlaps a message being written.
	 */
	public static void setRealLogImpl(RealLog impl){
		realLog = impl;
		synchronized (Log.class) {
			realLog.configure();
		}
	}

	/**
	 * A failure while configuring goes to exceptionLog and is not thrown, so the constructor does
	 * not throw from here.
	 */
	public void initLog() {
		try {
			synchronized (Log.class) {
				realLog.configure();
			}
		} catch (Exception e) {
			exceptionLog(e);
		}
	}
	/**
	 * Builds "{}ERROR:[File-line ] Name : message" from frame 0, where the throwable was raised,
	 * and passes the throwable on so the backend can print its trace.
	 */
	public static void exceptionLog(Throwable throwable){
		StackTraceElement stackTraceElement = throwable.getStackTrace()[0];
		String exceptionName=throwable.getClass().getSimpleName();
		String exceptionMessage = throwable.getMessage();
		String szContentOfLog="{}ERROR:["
				+ stackTraceElement.getFileName() + "-" + stackTraceElement.getLineNumber() + " ] "
				+ exceptionName+" : "+exceptionMessage;
		realLog.error(szContentOfLog, throwable);
	}
	
	private String tag = "";
	/**
	 * pendingMessage and receiveCount follow a reply split over several packets. markerCount
	 * carries the count of [1c] separators from earlier chunks. It and the three flags are
	 * cleared when a new reply starts, so that every card answer is masked.
	 */
	private String pendingMessage = "";
	private int markerCount = 0;
	private int receiveCount = 0;
	/**
	 * field6Masked to field8Masked are 0 or 1 and turn 1 once that field of the current reply has
	 * been handled, so later packets leave it alone.
	 */
	private int field6Masked = 0;
	private int field7Masked = 0;
	private int field8Masked = 0;

	/**
	 * Each instance reconfigures the shared backend when it is built.
	 */
	public Log() {
		initLog();
	}
	
	/**
	 * level is a LOGLEVEL ordinal (ERROR 0, DEBUG 1), so with ERROR set only level 0 passes. file,
	 * line and func, for example from _FILE_, _LINE_ and _FUNC_, go into the line prefix.
	 */
	public void writeLog(int level, String file, int line, String func, String szMessage) {

		// The class lock serialises writing across all instances and backend swaps.
		synchronized (Log.class) {
			if (szMessage == null)
				return;
			if (!LogSetting.isLoggable())
				return;

			if (!(new File(LogSetting.getOutputPath())).isDirectory())//The log file path is not a directory
				return;
			//Skip messages above the configured log level
			if (!(level <= LogSetting.getLevel().ordinal()))
				return;

			// Unless a code found below has a masking rule, the message is logged unchanged.
			String messageCode = "";
			String field4 = "";
			String recvMsg = "";

			if (szMessage.startsWith("Send Message")){
				int codeStart = 0;
				int pos = szMessage.indexOf("[1c]");
				if(pos >= 0){
					// For "Send Message =[02]T00[1c]..." the three characters before the first
					// [1c] give "T00".
					codeStart = pos - 3;
					messageCode = szMessage.substring(codeStart, pos);
				}
			}
			else 
				if (szMessage.startsWith("Receive Message")){
					// Drops the 17-character "Receive Message =" prefix and keeps the text before
					// the first [1c] as the packet header.
					recvMsg = szMessage.substring(17, szMessage.length());
					recvMsg = FieldExtractor.getField(recvMsg, "[1c]", 0, 1);
					try {
						if (recvMsg.length() >=4 && recvMsg.substring(0, 4).compareTo("[02]") == 0){
							// A header of "[02]1" marks a packet with more to follow. The first
							// such packet stores the code, field 1, in pendingMessage and resets
							// the counters, and the packets after it reuse that code.
							if (recvMsg.substring(4, 5).compareTo("1") == 0){
								if (pendingMessage.length() == 0){
									messageCode = FieldExtractor.getField(szMessage, "[1c]", 1, 1);
									pendingMessage = messageCode;
									receiveCount = markerCount = field6Masked = field7Masked = field8Masked = 0;
								}
								else{
									messageCode = pendingMessage;
									receiveCount++;
								}
							}
							else{
								// A header without the "1" either ends a pending reply, which
								// takes its code and clears pendingMessage, or is a whole reply in
								// one packet, which resets the counters.
								if (pendingMessage.length() > 0){
									messageCode = pendingMessage;
									pendingMessage = "";
									receiveCount++;
								}
								else{
									messageCode = FieldExtractor.getField(szMessage, "[1c]", 1, 1);
									receiveCount = markerCount = field6Masked = field7Masked = field8Masked = 0;
								}
							}
						}
					}
					catch (Exception e) {
						// A header too short for substring(4, 5) lands here. exceptionLog writes
						// straight to the backend and does not call writeLog again.
						exceptionLog(e);
					}
				}


			if (messageCode.compareTo("T00") == 0
					|| messageCode.compareTo("T02") == 0
					|| messageCode.compareTo("T04") == 0
					|| messageCode.compareTo("T06") == 0
					|| messageCode.compareTo("T08") == 0) {
				// Keeps only the last 4 characters of the first [1f] subfield of field 4. For
				// example, "4111111111111111" becomes 12 '*' then "1111", at every place it occurs
				// in the message.
				field4 = FieldExtractor.getField(szMessage, "[1c]", 4, 1);
				if (field4.length() > 0) {
					String field4_1f = FieldExtractor.getField(field4, "[1f]", 0, 1);
					if (field4_1f.length() > 0) {
						if (field4_1f.length() > 4) {
							int maskedCharCount = field4_1f.length() - 4;
							String maskedString = field4_1f.substring(0,
									maskedCharCount).replaceAll(".", "*");
							szMessage = szMessage.replace(field4_1f,
									maskedString
											+ field4_1f.substring(field4_1f
													.length() - 4));
						}
					}
				}
			}
			else if (messageCode.compareTo("T12") == 0) {
				field4 = FieldExtractor.getField(szMessage, "[1c]", 4, 1);
				if (field4.length() > 0) {
					// Subfields 1 to 3 are only checked for length. If any is longer than 4
					// characters, all of field 4 except its last 4 characters turns into '*'.
					String account1 = FieldExtractor.getField(field4, "[1f]", 1, 1);
					if (account1.length() > 4) {
						String maskedString = field4.substring(0,
								field4.length() - 4).replaceAll(".", "*");
						szMessage = szMessage.replace(
								field4,
								maskedString
										+ field4.substring(field4.length() - 4));
					}

					String account2 = FieldExtractor.getField(field4, "[1f]", 2, 1);
					if (account2.length() > 4) {
						String maskedString = field4.substring(0,
								field4.length() - 4).replaceAll(".", "*");
						szMessage = szMessage.replace(
								field4,
								maskedString
										+ field4.substring(field4.length() - 4));
					}

					String account3 = FieldExtractor.getField(field4, "[1f]", 3, 1);
					if (account3.length() > 4) {
						String maskedString = field4.substring(0,
								field4.length() - 4).replaceAll(".", "*");
						szMessage = szMessage.replace(
								field4,
								maskedString
										+ field4.substring(field4.length() - 4));
					}
				}
			}
			else if (messageCode.compareTo("A31") == 0
					|| messageCode.compareTo("A51") == 0) {
				// Counts [1c] markers in this packet. For example, three markers make the string
				// 12 characters shorter, and 12 / 4 = 3.
				int fieldCount = (szMessage.length() - szMessage.replace("[1c]",	"").length()) / 4;

				String cardNum = "";
				String maskedCardNum = "";

				if (field6Masked == 0) {
					// When the whole reply is in this packet (receiveCount 0), field 6 is read
					// directly. Otherwise it is read at index 6 - markerCount of this packet once
					// the markers counted so far reach it.
					if (fieldCount > 6 && receiveCount == 0) {
						cardNum = FieldExtractor.getField(szMessage, "[1c]", 6, 0);
						if (cardNum.length() > 4) {
							String accountNumber = FieldExtractor.getField(cardNum, "^", 0, 1);
							// For "4111111111111111^DOE" the account part before "^" keeps its
							// last 4 digits: 12 '*' then "1111".
							maskedCardNum = cardNum.substring(0, accountNumber.length() - 4).replaceAll(".", "*")
									+ accountNumber.substring(accountNumber.length() - 4);
							szMessage = szMessage.replace(accountNumber,maskedCardNum);
						}
						// This is set even when the field has 4 characters or fewer, so field 6 is
						// examined only once per reply.
						field6Masked = 1;
					}
					else if (markerCount + fieldCount >= 6 && markerCount != 6) {
						cardNum = FieldExtractor.getField(szMessage, "[1c]", (6 - markerCount), 1);
						if (cardNum.length() > 0) {
							// The text from the first [03] onward is cut off, so a field at the
							// end of the reply is matched without the trailer.
							cardNum = FieldExtractor.getField(cardNum, "[03]", 0, 1);
							if (cardNum.length() > 0) {
								String accountNumber = FieldExtractor.getField(cardNum, "^", 0, 0);
								// If the account part comes back empty, every character of the
								// field becomes '*' and the flag stays 0.
								if (accountNumber.isEmpty()){
									szMessage = szMessage.replace(cardNum, cardNum.replaceAll(".", "*"));
								}else{
									if (accountNumber.length() > 4) {
										int maskedCharCount = accountNumber.length() - 4;
										maskedCardNum = cardNum.substring(0,
												maskedCharCount).replaceAll(".",
												"*")
												+ accountNumber.substring(accountNumber.length() - 4);
										szMessage = szMessage.replace(accountNumber,
												maskedCardNum);
									}
									field6Masked = 1;
								}
								
							}
						}
					}
				}

				if (field7Masked == 0) {
					if (fieldCount > 7 && receiveCount == 0){
						cardNum = FieldExtractor.getField(szMessage, "[1c]", 7, 0);
						if (cardNum.length() > 4) {
							// Same as field 6 but split at "=". For example,
							// "4111111111111111=2512" has its part before "=" masked to 12 '*'
							// then "1111".
							String trackInfo = FieldExtractor.getField(cardNum, "=", 0, 1);
							String unIncludeStr = cardNum.substring(0, trackInfo.length() - 4);
							maskedCardNum = unIncludeStr.replaceAll(".","*")+trackInfo.substring(trackInfo.length()- 4);
							szMessage = szMessage.replace(trackInfo,maskedCardNum);
						}
						field7Masked = 1;
					}
					else if (markerCount + fieldCount >= 7 && markerCount != 7) {
						cardNum = FieldExtractor.getField(szMessage, "[1c]", (7 - markerCount), 1);
						if (cardNum.length() > 0) {
							cardNum = FieldExtractor.getField(cardNum, "[03]", 0, 1);
							if (cardNum.length() > 0) {
								// When 7 - markerCount is 0, this is the packet's first field,
								// which still starts with the 17-character "Receive Message ="
								// prefix.
								if (cardNum.startsWith("Receive Message"))
									cardNum = cardNum.substring(17,
											cardNum.length());
								String accountNumber = FieldExtractor.getField(cardNum, "=", 0, 0);
								if (accountNumber.isEmpty()){
									szMessage = szMessage.replace(cardNum, cardNum.replaceAll(".", "*"));
								}else{
									if (accountNumber.length() > 4) {
										int maskedCharCount = accountNumber.length() - 4;
										maskedCardNum = cardNum.substring(0, maskedCharCount).replaceAll(".","*")
												+ accountNumber.substring(accountNumber.length() - 4);
										szMessage = szMessage.replace(accountNumber,
												maskedCardNum);
									}
									field7Masked = 1;
								}
							}
						}
					}
				}

				if (field8Masked == 0) {
					if (fieldCount > 8 && receiveCount == 0) {
						cardNum = FieldExtractor.getField(szMessage, "[1c]", 8, 0);
						if (cardNum.length() > 4) {
							// Field 8 follows the rules of field 7, with the same "=" split and
							// the same prefix strip.
							String field8 = FieldExtractor.getField(cardNum, "=" ,0, 1);
							String unIncludeStr = cardNum.substring(0,field8.length() - 4);
							maskedCardNum = unIncludeStr.replaceAll(".","*") + field8.substring(field8.length() - 4);
							szMessage = szMessage.replace(field8,maskedCardNum);
						}
						field8Masked = 1;
					}
					else if (markerCount + fieldCount >= 8 && markerCount != 8) {
						cardNum = FieldExtractor.getField(szMessage, "[1c]", (8 - markerCount), 1);
						if (cardNum.length() > 0) {
							cardNum = FieldExtractor.getField(cardNum, "[03]", 0, 1);
							if (cardNum.length() > 0) {
								if (cardNum.startsWith("Receive Message"))
									cardNum = cardNum.substring(17,cardNum.length());
								String accountNumber = FieldExtractor.getField(cardNum, "=", 0, 0);
								if (accountNumber.isEmpty()){
									szMessage = szMessage.replace(cardNum, cardNum.replaceAll(".", "*"));
								}else{
									if (accountNumber.length() > 4) {
										int maskedCharCount = accountNumber.length() - 4;
										maskedCardNum = cardNum.substring(0, maskedCharCount).replaceAll(".", "*")
												+ accountNumber.substring(accountNumber.length() - 4);
										szMessage = szMessage.replace(accountNumber,maskedCardNum);
									}
									field8Masked = 1;
								}
							}
						}
					}
				}

				// Field 9 has no flag. It is masked whole except its last 4 characters in each
				// packet that reaches it, so "123456789" becomes "*****6789".
				if (fieldCount > 9 && receiveCount == 0) {
					cardNum = FieldExtractor.getField(szMessage, "[1c]", 9, 1);
					if (cardNum.length() > 4) {
						maskedCardNum = cardNum.substring(0,cardNum.length() - 4).replaceAll(".", "*") + cardNum.substring(cardNum.length() - 4);
						szMessage = szMessage.replace(cardNum, maskedCardNum);
					}
				}else if (markerCount + fieldCount >= 9) {
					cardNum = FieldExtractor.getField(szMessage, "[1c]", (9 - markerCount), 1);
					if (!cardNum.isEmpty()) {
						cardNum = FieldExtractor.getField(cardNum, "[03]", 0, 1);
						if (!cardNum.isEmpty()) {
							if (cardNum.startsWith("Receive Message"))
								cardNum = cardNum.substring(17,cardNum.length());
							if (cardNum.length() > 4) {
								maskedCardNum = cardNum.substring(0,cardNum.length() - 4).replaceAll(".", "*")
										+ cardNum.substring(cardNum.length() - 4);
								szMessage = szMessage
										.replace(cardNum, maskedCardNum);
							}						
						}
					}
				}
				// Adds fieldCount - 1 per packet. For example, a first packet with 5 markers
				// leaves 4, so field 7 is read at index 3 of the next packet.
				markerCount += (fieldCount - 1);
			}
			else if (messageCode.equals("P02")) {
				// Field 3 of the text before the first [03] is replaced by "***" wherever that
				// text occurs in the message, when it is not empty.
				String field3 = FieldExtractor.getField(
								FieldExtractor.getField(szMessage, "[03]", 0, 1),
								"[1c]", 3, 1);
				if (!field3.isEmpty())
					szMessage = szMessage.replace(field3, "***");
			}
			else if (messageCode.equals("P05")) {
				String trackInfo = "";
				// Field 4 is counted from "P05" and cut at the [03] that follows it, if any. It is
				// replaced by "***" only when longer than 4 characters.
				int originPos = szMessage.indexOf("P05");
				int endPos = szMessage.substring(originPos).indexOf("[03]");
				// endPos counts from originPos, so originPos + endPos gives the absolute position
				// of that [03].
				trackInfo = endPos < 0 ? szMessage : szMessage.substring(0, originPos + endPos);
				trackInfo = FieldExtractor.getField(trackInfo.substring(trackInfo.indexOf("P05")), "[1c]", 4, 1);
				if (trackInfo.length() > 4) {
					szMessage = szMessage.replace(trackInfo, "***");
				}

			}
			// Produces "{tag}ERROR:[file-line ] func [ thread ] {com} :message". tag stays empty
			// in this code, so the line begins with "{}", as exceptionLog's lines do.
			if (level == LogSetting.LOGLEVEL.ERROR.ordinal()) {
				String threadId = String
						.valueOf(Thread.currentThread().getId());
				String szContentOfLog = (new StringBuilder("{"))
						.append(tag)
						.append("}ERROR:[")
						.append(file)
						.append("-")
						.append(line)
						.append(" ] ")
						.append(func)
						.append(" [ ")
						.append(threadId)
						.append(" ] ")
						.append("{")
						.append(PosLink.getCurrentCom())
						.append("}")
						.append(" :")
						.append(szMessage)
						.toString();
				realLog.error(szContentOfLog);
			}

			if (level == LogSetting.LOGLEVEL.DEBUG.ordinal()) {

				String threadId = String
						.valueOf(Thread.currentThread().getId());
				String szContentOfLog = (new StringBuilder("{"))
						.append(tag)
						.append("}DEBUG:[")
						.append(file)
						.append("-")
						.append(line)
						.append(" ] ")
						.append(func)
						.append(" [ ")
						.append(threadId)
						.append(" ] ")
						.append("{")
						.append(PosLink.getCurrentCom())
						.append("}")
						.append(" :")
						.append(szMessage)
						.toString();
				// Debug lines go to the backend's info level.
				realLog.info(szContentOfLog);
			}

			// Runs after every message that passed the filters, whatever its level.
			realLog.deleteExpiredLog();
		}
	}


	/**
	 * Returns "" while logging is off, so no conversion is done.
	 */
	public static String Convert2Hex(String orgBuf, int direction) {
		StringBuilder orgBufToHex = new StringBuilder();
		if (!LogSetting.isLoggable())
			return "";
		else {
			for (int i = 0; i < orgBuf.length(); i++) {
				if (orgBuf.charAt(i) < 32 || orgBuf.charAt(i) > 127) {
					orgBufToHex.append("[");
					// Only the low 8 bits are written, as two lowercase hex digits. For example,
					// STX (2) gives "[02]" and 0x1C gives "[1c]", the separators that writeLog
					// searches for. 127 passes through unchanged.
					orgBufToHex.append(Integer.toHexString(orgBuf.charAt(i) >> 4 & 0x0F));
					orgBufToHex.append(Integer.toHexString(orgBuf.charAt(i) & 0x0F));
					orgBufToHex.append("]");
				} else {
					orgBufToHex.append(orgBuf.charAt(i));
				}
			}

			// direction 0 adds the send prefix that writeLog checks, and any other value adds the
			// receive prefix.
			if (direction == 0)
                return "Send Message =" + orgBufToHex.toString();
            else
                return "Receive Message =" + orgBufToHex.toString();
        }
	}

    public static String convert2Hex(byte[] buffer, int offset, int length, int type){
        String orgBuf = "";
        try {
            // ISO-8859-1 turns each byte into one char from 0 to 255, so each non-printable byte
            // shows as its own "[hh]".
            orgBuf = new String(buffer, offset, length, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return Convert2Hex(orgBuf, type);
    }
	
	public static String _FILE_() {
		// Frame 0 is this helper, so frame 1 is its caller.
		return new Throwable().getStackTrace()[1].getFileName();
    }
	public static int _LINE_()
    {
		return new Throwable().getStackTrace()[1].getLineNumber();
    }
	public static String _FUNC_() {
		return new Throwable().getStackTrace()[1].getMethodName();
    }

}
