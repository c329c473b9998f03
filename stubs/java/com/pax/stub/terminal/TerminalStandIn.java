/*
 * Stand-in for the payment terminal (a device that can't be had here). It listens on 127.0.0.1
 * only and speaks the framing the library's connections use:
 *  - TCP / SSL (TLS 1.2, self-signed certificate made with the JDK's keytool at run time, also
 *    kept in the trust store getTrustStore() that a client names in javax.net.ssl.trustStore): reads
 *    STX body ETX LRC, answers ACK (NAK on a bad LRC), then sends its answer frame and waits for
 *    the POS's ACK, resending on NAK or silence.
 *  - HTTP / HTTPS: reads the raw "http(s)://ip:port?<base64 of the frame>" text and answers an
 *    HTTP 200 whose body is the answer frame.
 * The answer is computed from the request by answer(body); the frames the stand-in sends begin
 * "0" FS <command+1> FS "1.39" FS <result code> FS <result text>.
 * Result codes of this stand-in: 000000 OK, 000100 DECLINED, 000101 ABORTED (the POS cancelled),
 * 000102 UNSUPPORTED, 000103 FORMAT ERROR.
 * Test knobs on an instance: setReportedStatus (an A35 status frame before the answer, back to
 * back with it unless a hold time parts them),
 * setHoldMillis (time the "cardholder" takes; a cancel arriving meanwhile aborts), setBadLrcOnce.
 */
package com.pax.stub.terminal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class TerminalStandIn {
    static final char STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, FS = 0x1c, US = 0x1f;
    static final String VERSION = "1.39";

    public static final String OK = "000000";
    public static final String DECLINED = "000100";
    public static final String ABORTED = "000101";
    public static final String UNSUPPORTED = "000102";
    public static final String FORMAT_ERROR = "000103";

    /** payment trans types by wire code; those up to CASHOUT carry an amount */
    private static final String[] PAYMENT_TYPES = {"", "SALE", "RETURN", "AUTH", "POSTAUTH", "FORCEAUTH", "ADJUST",
            "WITHDRAWAL", "ACTIVATE", "ISSUE", "ADD", "CASHOUT", "DEACTIVATE", "BALANCE", "VOID"};
    private static final int LAST_WITH_AMOUNT = 11;

    /** the terminal's own EMV data, served by GETEMVTLVDATA */
    private static final Map<String, String> TERMINAL_TLV = new LinkedHashMap<>();

    static {
        TERMINAL_TLV.put("9F1A", "0840");                // terminal country code
        TERMINAL_TLV.put("5F2A", "0840");                // transaction currency code
        TERMINAL_TLV.put("9F35", "22");                  // terminal type
        TERMINAL_TLV.put("9F33", "E0F8C8");              // terminal capabilities
        TERMINAL_TLV.put("9F1E", hex("STANDIN1"));       // interface device serial number
    }

    private final String mode;
    private final ServerSocket server;
    private final List<Socket> sockets = new ArrayList<>();
    private volatile boolean closed;
    private volatile int reportedStatus = -1;
    private volatile int holdMillis;
    private final AtomicBoolean badLrcOnce = new AtomicBoolean();

    private TerminalStandIn(String mode, ServerSocket server) {
        this.mode = mode;
        this.server = server;
    }

    // ---------------------------------------------------------------- answers

    /**
     * Computes the terminal's answer to a request body (the text between STX and ETX).
     *
     * @return the answer body: "0" FS command+1 FS version FS result code FS result text [FS fields]
     */
    public static String answer(String body) {
        String[] f = body.split(String.valueOf(FS), -1);
        String cmd = f[0];
        if (!cmd.matches("[A-Z][0-9][0-9]")) {
            return reply(cmd, FORMAT_ERROR, "FORMAT ERROR");
        }
        String resp = next(cmd);
        if (f.length < 2 || !VERSION.equals(f[1])) {
            return reply(resp, FORMAT_ERROR, "VERSION ERROR");
        }
        switch (cmd) {
            case "T00": case "T02": case "T04": case "T06": case "T08": case "T10": case "T12":
                return payment(resp, body, f);
            case "A30": return inputAccount(resp, f);
            case "A50": return authorizeCard(resp, body, f);
            case "A52": return completeOnlineEmv(resp, f);
            case "A54": return setTlv(resp, f);
            case "A56": return getTlv(resp, f);
            case "A60": return field(f, 2).isEmpty() ? reply(resp, FORMAT_ERROR, "NO PRINT DATA") : reply(resp, OK, "OK");
            case "B00": case "B02": return batchClose(resp, f);
            case "B04": return edcOk(field(f, 2)) ? reply(resp, OK, "OK") : reply(resp, FORMAT_ERROR, "EDC TYPE ERROR");
            case "B08": case "B10": return field(f, 2).matches("[0-9]?") ? reply(resp, OK, "OK", "0") : reply(resp, FORMAT_ERROR, "SAF INDICATOR ERROR");
            case "B12": return deleteTransaction(resp, f);
            case "R00": return edcOk(field(f, 2)) ? reply(resp, OK, "OK", field(f, 2), "0", "0") : reply(resp, FORMAT_ERROR, "EDC TYPE ERROR");
            case "R02": case "R04": case "R06": case "R08": return reply(resp, OK, "OK", "0");
            case "R10": return field(f, 2).matches("[0-9]?") ? reply(resp, OK, "OK", "0") : reply(resp, FORMAT_ERROR, "SAF INDICATOR ERROR");
            default: return reply(resp, UNSUPPORTED, "UNSUPPORTED COMMAND");
        }
    }

    /** answer to a request the POS cancelled while the terminal waited */
    static String aborted(String body) {
        String cmd = body.split(String.valueOf(FS), -1)[0];
        return reply(cmd.matches("[A-Z][0-9][0-9]") ? next(cmd) : cmd, ABORTED, "ABORTED");
    }

    private static String payment(String resp, String body, String[] f) {
        String transType = field(f, 2);
        int type = transType.matches("[0-9]{2}") ? Integer.parseInt(transType) : -1;
        if (type < 1 || type >= PAYMENT_TYPES.length) {
            return reply(resp, UNSUPPORTED, "TRANS TYPE NOT SUPPORTED");
        }
        String amount = field(f, 3);
        if (type <= LAST_WITH_AMOUNT && (!amount.matches("[0-9]{1,9}") || Long.parseLong(amount) == 0)) {
            return reply(resp, DECLINED, "INVALID AMOUNT");
        }
        // Any supported type with a valid nonzero amount is approved for that amount, without
        // reading a card or reaching a host. A request body with a CRC-32 of 3000000123, for
        // example, gives the reference number 000123.
        String approved = type <= LAST_WITH_AMOUNT ? String.valueOf(Long.parseLong(amount)) : "0";
        return reply(resp, OK, "APPROVED", transType, approved, "",
                refNum(body) + US + field(f, 5));
    }

    private static String inputAccount(String resp, String[] f) {
        if (!edcOk(field(f, 2))) {
            return reply(resp, FORMAT_ERROR, "EDC TYPE ERROR");
        }
        String pan = "4111111111111111";
        String expiry = "3012";
        return reply(resp, OK, "OK", "0",
                "%B" + pan + "^STANDIN/TEST^" + expiry + "101?", ";" + pan + "=" + expiry + "101?", "", pan, expiry);
    }

    private static String authorizeCard(String resp, String body, String[] f) {
        String amount = field(f, 2);
        String cashBack = field(f, 3);
        if (!amount.matches("[0-9]{1,12}") || !cashBack.matches("[0-9]{0,12}")) {
            return reply(resp, FORMAT_ERROR, "AMOUNT ERROR");
        }
        boolean pinBypass = "1".equals(field(f, 9));
        // The PIN block and key serial number come from no entered PIN. Both are computed from the
        // request text with CRC-32, so the same request always gives the same values. A real
        // terminal encrypts the PIN the cardholder keys in.
        String pinBlock = pinBypass ? "" : String.format("%016X", crc(body) * 0x9E3779B1L);
        String ksn = pinBypass ? "" : "FFFF" + String.format("%016X", crc(amount + body.length()));
        String date = field(f, 12);
        String time = field(f, 13);
        String currency = field(f, 14);
        StringBuilder tlv = new StringBuilder();
        String tagList = field(f, 17);
        addTlv(tlv, tagList, "9F02", String.format("%012d", Long.parseLong(amount)));
        if (!cashBack.isEmpty()) addTlv(tlv, tagList, "9F03", String.format("%012d", Long.parseLong(cashBack)));
        if (currency.matches("[0-9]{1,4}")) addTlv(tlv, tagList, "5F2A", String.format("%04d", Integer.parseInt(currency)));
        if (date.matches("[0-9]{8}")) addTlv(tlv, tagList, "9A", date.substring(2));
        if (time.matches("[0-9]{6}")) addTlv(tlv, tagList, "9F21", time);
        // the terminal asks for online authorization; with the PIN bypassed the cardholder signs
        return reply(resp, OK, "OK", "2", pinBypass ? "1" : "0", pinBypass ? "1" : "0", pinBlock, ksn, tlv.toString(),
                pinBypass ? signature(amount) : "");
    }

    private static String completeOnlineEmv(String resp, String[] f) {
        String onlineResult = field(f, 2);
        String responseCode = field(f, 3);
        if (!onlineResult.matches("[0-9]") || !responseCode.matches("[0-9A-Z]{2}")) {
            return reply(resp, FORMAT_ERROR, "ONLINE RESULT ERROR");
        }
        boolean approved = "0".equals(onlineResult) && "00".equals(responseCode);
        StringBuilder tlv = new StringBuilder();
        addTlv(tlv, field(f, 8), "8A", hex(responseCode));
        if (!field(f, 4).isEmpty()) addTlv(tlv, field(f, 8), "89", hex(field(f, 4)));
        return reply(resp, OK, "OK", approved ? "0" : "1", tlv.toString());
    }

    private static String setTlv(String resp, String[] f) {
        List<String> tags = parseTlvTags(field(f, 3));
        if (tags == null || tags.isEmpty()) {
            return reply(resp, FORMAT_ERROR, "TLV ERROR");
        }
        return reply(resp, OK, "OK", String.join("", tags));
    }

    private static String getTlv(String resp, String[] f) {
        List<String> tags = parseTags(field(f, 3));
        if (tags == null || tags.isEmpty()) {
            return reply(resp, FORMAT_ERROR, "TAG LIST ERROR");
        }
        StringBuilder tlv = new StringBuilder();
        for (String tag : tags) {
            // These values come from the fixed TERMINAL_TLV table, not from any card or
            // transaction. A requested tag that is not in the table is left out of the answer
            // without an error.
            if (TERMINAL_TLV.containsKey(tag)) addTlv(tlv, "", tag, TERMINAL_TLV.get(tag));
        }
        return reply(resp, OK, "OK", tlv.toString());
    }

    private static String batchClose(String resp, String[] f) {
        if (!edcOk(field(f, 2))) {
            return reply(resp, FORMAT_ERROR, "EDC TYPE ERROR");
        }
        if (!field(f, 3).matches("([0-9]{14})?")) {
            return reply(resp, FORMAT_ERROR, "TIMESTAMP ERROR");
        }
        return reply(resp, OK, "OK", "0", "0");
    }

    private static String deleteTransaction(String resp, String[] f) {
        if (field(f, 5).isEmpty() && field(f, 6).isEmpty() && field(f, 8).isEmpty()) {
            return reply(resp, FORMAT_ERROR, "NO TRANSACTION GIVEN");
        }
        // the stand-in keeps no batch, so no stored transaction matches
        return reply(resp, DECLINED, "NOT FOUND");
    }

    private static String reply(String cmd, String code, String text, String... fields) {
        StringBuilder sb = new StringBuilder("0").append(FS).append(cmd).append(FS).append(VERSION)
                .append(FS).append(code).append(FS).append(text);
        for (String field : fields) {
            sb.append(FS).append(field);
        }
        return sb.toString();
    }

    private static String next(String cmd) {
        return cmd.charAt(0) + String.format("%02d", Integer.parseInt(cmd.substring(1)) + 1);
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static boolean edcOk(String edc) {
        return edc.matches("(0[0-7])?");
    }

    private static long crc(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.ISO_8859_1));
        return crc.getValue();
    }

    private static String refNum(String body) {
        return String.format("%06d", crc(body) % 1000000);
    }

    /** a signature trace (x,y points joined by ^) whose shape follows the amount's digits */
    private static String signature(String amount) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amount.length(); i++) {
            if (sb.length() > 0) sb.append('^');
            sb.append(10 + i * 20).append(',').append(10 + (amount.charAt(i) - '0') * 8);
        }
        return sb.toString();
    }

    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.ISO_8859_1)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static void addTlv(StringBuilder tlv, String tagList, String tag, String valueHex) {
        if (tagList.isEmpty() || tagList.toUpperCase().contains(tag)) {
            tlv.append(tag).append(String.format("%02X", valueHex.length() / 2)).append(valueHex);
        }
    }

    /** BER tags written one after another in hex, null when malformed */
    private static List<String> parseTags(String hex) {
        List<String> tags = new ArrayList<>();
        hex = hex.toUpperCase();
        int i = 0;
        try {
            while (i < hex.length()) {
                int start = i;
                int b = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if ((b & 0x1F) == 0x1F) {
                    do {
                        b = Integer.parseInt(hex.substring(i, i + 2), 16);
                        i += 2;
                    } while ((b & 0x80) != 0);
                }
                tags.add(hex.substring(start, i));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return tags;
    }

    /** tags of hex TLV data, null when malformed */
    private static List<String> parseTlvTags(String hex) {
        List<String> tags = new ArrayList<>();
        hex = hex.toUpperCase();
        int i = 0;
        try {
            while (i < hex.length()) {
                int tagLen = 2;
                int b = Integer.parseInt(hex.substring(i, i + 2), 16);
                if ((b & 0x1F) == 0x1F) {
                    tagLen += 2;
                    while ((Integer.parseInt(hex.substring(i + tagLen - 2, i + tagLen), 16) & 0x80) != 0) tagLen += 2;
                }
                String t = hex.substring(i, i + tagLen);
                i += tagLen;
                int len = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = Integer.parseInt(hex.substring(i, i + 2 * n), 16);
                    i += 2 * n;
                }
                if (i + 2 * len > hex.length()) {
                    return null;
                }
                hex.substring(i, i + 2 * len).chars().forEach(c -> {
                    if (Character.digit(c, 16) < 0) throw new IllegalArgumentException();
                });
                i += 2 * len;
                tags.add(t);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return tags;
    }

    // ---------------------------------------------------------------- framing

    /** STX + body + ETX + LRC (XOR of body and ETX), as an ISO-8859-1 string */
    public static String frame(String body) {
        String data = body + ETX;
        return STX + data + lrc(data);
    }

    static char lrc(String data) {
        char lrc = 0;
        for (int i = 0; i < data.length(); i++) lrc ^= data.charAt(i);
        return lrc;
    }

    /** the frame with its LRC made wrong */
    private static String badFrame(String body) {
        String good = frame(body);
        char lrc = good.charAt(good.length() - 1);
        char bad = (char) (lrc ^ 0x40);
        if (bad == STX || bad == ETX) bad = (char) (lrc ^ 0x20);
        return good.substring(0, good.length() - 1) + bad;
    }

    // ---------------------------------------------------------------- server

    /**
     * Starts a stand-in on 127.0.0.1.
     *
     * @param mode "TCP", "SSL", "HTTP" or "HTTPS"
     * @param port the port, 0 for an ephemeral one
     */
    public static TerminalStandIn start(String mode, int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        ServerSocket server;
        switch (mode) {
            case "TCP": case "HTTP":
                server = new ServerSocket(port, 50, loopback);
                break;
            case "SSL": case "HTTPS":
                SSLServerSocket ssl = (SSLServerSocket) sslContext().getServerSocketFactory().createServerSocket(port, 50, loopback);
                ssl.setEnabledProtocols(new String[]{"TLSv1.2"});
                server = ssl;
                break;
            default:
                throw new IllegalArgumentException("unknown mode " + mode);
        }
        final TerminalStandIn standIn = new TerminalStandIn(mode, server);
        Thread acceptor = new Thread(standIn::acceptLoop, "terminal-standin-" + mode);
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            sockets.clear();
        }
    }

    /** status sent in an A35 frame before each answer (in the answer's write when there is no hold); -1 for none */
    public void setReportedStatus(int status) {
        reportedStatus = status;
    }

    /** how long the terminal waits (for the cardholder) before answering; a cancel meanwhile aborts */
    public void setHoldMillis(int millis) {
        holdMillis = millis;
    }

    /** the next answer frame goes out once with a wrong LRC */
    public void setBadLrcOnce(boolean bad) {
        badLrcOnce.set(bad);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket socket = server.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread t = new Thread(() -> serve(socket), "terminal-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("terminal stand-in: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            boolean http = mode.startsWith("HTTP");
            while (!closed) {
                String body = http ? readHttpRequest(in, out) : readFrame(in, out);
                if (body == null) {
                    return;
                }
                String status = reportedStatus < 0 ? "" : frame(reply("A35", OK, "OK", String.valueOf(reportedStatus)));
                // the status goes out while a hold lasts; without one it leaves in one write with the answer
                if (http || holdMillis > 0) {
                    if (!status.isEmpty()) send(out, http, status);
                    status = "";
                }
                String answer = hold(s, in) ? aborted(body) : answer(body);
                if (http) {
                    send(out, true, frame(answer));
                } else {
                    sendWithAck(s, in, out, status, answer);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                System.err.println("terminal stand-in connection: " + e);
            }
        } finally {
            synchronized (sockets) {
                sockets.remove(socket);
            }
        }
    }

    /** reads STX..ETX LRC, answers ACK (NAK on a bad LRC); null at end of stream */
    private static String readFrame(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int c;
            do {
                c = in.read();
                if (c < 0) return null;
            } while (c != STX);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while ((c = in.read()) != ETX) {
                if (c < 0) return null;
                data.write(c);
            }
            int lrc = in.read();
            if (lrc < 0) return null;
            String body = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
            if (lrc(body + ETX) != lrc) {
                out.write(NAK);
                out.flush();
                continue;
            }
            out.write(ACK);
            out.flush();
            return body;
        }
    }

    /** reads "http(s)://ip:port?<base64 frame>"; answers 400 to text it can't read; null at end of stream */
    private static String readHttpRequest(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (true) {
            int n = in.read(chunk);
            if (n < 0) return null;
            buf.write(chunk, 0, n);
            String text = buf.toString(StandardCharsets.ISO_8859_1.name());
            int q = text.indexOf('?');
            if (text.length() >= 4 && !text.startsWith("http")) {
                httpError(out);
                return null;
            }
            if (q < 0 || (text.length() - q - 1) % 4 != 0 || text.length() == q + 1) {
                continue;
            }
            String frame;
            try {
                frame = new String(Base64.getDecoder().decode(text.substring(q + 1)), StandardCharsets.ISO_8859_1);
            } catch (IllegalArgumentException e) {
                httpError(out);
                return null;
            }
            if (frame.length() < 3 || frame.charAt(frame.length() - 2) != ETX) {
                continue;
            }
            if (frame.charAt(0) != STX || lrc(frame.substring(1, frame.length() - 1)) != frame.charAt(frame.length() - 1)) {
                httpError(out);
                buf.reset();
                continue;
            }
            return frame.substring(1, frame.length() - 2);
        }
    }

    private static void httpError(OutputStream out) throws IOException {
        out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void send(OutputStream out, boolean http, String frame) throws IOException {
        byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
        if (http) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + bytes.length
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write(bytes);
        out.flush();
    }

    /**
     * Waits the hold time; anything the POS sends meanwhile is its cancel command.
     *
     * @return true when the POS cancelled
     */
    private boolean hold(Socket s, InputStream in) throws IOException {
        long end = System.currentTimeMillis() + holdMillis;
        int oldTimeout = s.getSoTimeout();
        try {
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                s.setSoTimeout((int) left);
                try {
                    if (in.read() < 0) {
                        throw new IOException("POS closed the connection");
                    }
                    pause(100);
                    while (in.available() > 0) in.read();
                    return true;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            }
            return false;
        } finally {
            s.setSoTimeout(oldTimeout);
        }
    }

    /** sends the answer (after the status frame, if any) until the POS ACKs it: NAK or a second of silence make it resend (4 tries) */
    private void sendWithAck(Socket s, InputStream in, OutputStream out, String status, String answer) throws IOException {
        boolean bad = badLrcOnce.getAndSet(false);
        int oldTimeout = s.getSoTimeout();
        try {
            for (int tries = 0; tries < 4; tries++) {
                send(out, false, (tries == 0 ? status : "") + (bad ? badFrame(answer) : frame(answer)));
                bad = false;
                s.setSoTimeout(1000);
                try {
                    int c;
                    do {
                        c = in.read();
                        if (c < 0) return;
                    } while (c != ACK && c != NAK);
                    if (c == ACK) {
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    // no answer from the POS: send again
                }
            }
        } finally {
            if (!s.isClosed()) s.setSoTimeout(oldTimeout);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** TLS 1.2 context with a self-signed certificate for 127.0.0.1, made once with keytool */
    private static SSLContext sslContext;
    /** PKCS12 trust store (password "standin") holding that certificate */
    private static File trustStore;

    public static synchronized File getTrustStore() throws IOException {
        sslContext();
        return trustStore;
    }

    private static synchronized SSLContext sslContext() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        File dir = Files.createTempDirectory("terminal-standin").toFile();
        File store = new File(dir, "terminal.p12");
        char[] pass = "standin".toCharArray();
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        ProcessBuilder pb = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool",
                "-genkeypair", "-alias", "terminal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin", "-noprompt")
                .redirectErrorStream(true);
        try {
            Process p = pb.start();
            p.getInputStream().readAllBytes();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream fin = new FileInputStream(store)) {
                ks.load(fin, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("terminal", ks.getCertificate("terminal"));
            File trustFile = File.createTempFile("terminal-trust", ".p12");
            trustFile.deleteOnExit();
            try (FileOutputStream fout = new FileOutputStream(trustFile)) {
                trust.store(fout, pass);
            }
            trustStore = trustFile;
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), null, null);
            sslContext = ctx;
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            store.delete();
            dir.delete();
        }
    }

    /** runs the stand-in by itself: [mode [port]], default TCP on an ephemeral port */
    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0].toUpperCase() : "TCP";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        TerminalStandIn standIn = start(mode, port);
        System.out.println("Terminal stand-in (" + mode + ") listening on 127.0.0.1:" + standIn.getPort());
        if (mode.equals("SSL") || mode.equals("HTTPS")) {
            System.out.println("Its certificate is trusted through -Djavax.net.ssl.trustStore=" + getTrustStore()
                    + " (PKCS12, password standin)");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        Thread.currentThread().join();
    }
}
