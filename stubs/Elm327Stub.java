/*
 * Stand-in for an ELM327 OBD-II adapter with one car behind it, used by the tests and by hand.
 * It is not part of the app. It speaks the adapter's text protocol the way Elm327Client parses it:
 * commands end with '\r', replies end with "\r\r>". Data bytes are encoded with the inverse of
 * ParameterCatalog.decode, so decode(key, bytes) gives the held value back.
 *
 * By hand, from the project root:  java stubs/Elm327Stub.java 35000
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

public class Elm327Stub implements AutoCloseable {
    private static final String VERSION = "ELM327 v1.5";

    // Adapter settings (the values they take after ATZ).
    private boolean echo = true;
    private boolean spaces = true;
    private int protocol = 0; // 0 = automatic

    // The car.
    private final Map<String, Double> values = new TreeMap<>();
    private final List<String> dtcs = new ArrayList<>();
    private String vin = "XTA21700080123456";
    private double voltage = 13.9;
    private int carProtocol = 6;
    private boolean ignitionOn = true;

    private final List<String> received = new ArrayList<>();
    private String lastCommand;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();

    /** A warm, idling, healthy car with one stored code (P0420). */
    public Elm327Stub() {
        Object[][] car = {
            {"0C", 820.0}, {"04", 25.0}, {"43", 20.0}, {"0E", 10.0}, {"0D", 0.0}, {"5C", 92.0},
            {"30", 24.0}, {"31", 3520.0}, {"06", 1.6}, {"07", -0.8}, {"08", 0.0}, {"09", 0.0},
            {"0A", 300.0}, {"22", 400.0}, {"5E", 1.0}, {"34", 1.0}, {"3A", 1.0},
            {"14", 0.45}, {"15", 0.65}, {"18", 0.45}, {"1B", 0.65}, {"24", 1.0}, {"25", 1.0},
            {"05", 90.0}, {"0F", 30.0}, {"36", 21.0}, {"3D", 35.0}, {"5D", 28.0},
            {"0B", 35.0}, {"10", 3.2}, {"11", 15.0}, {"33", 20.0}, {"35", 0.0}, {"49", 20.0},
            {"3C", 0.5}, {"32", 0.0}, {"2B", 0.0}, {"42", 13.9}, {"47", 20.0}, {"48", 20.0},
            {"21", 0.0},
        };
        for (Object[] e : car) put((String) e[0], (Double) e[1]);
        dtcs.add("P0420");
    }

    // ---- Car state, for tests ----

    public synchronized void put(String pid, double value) { values.put(pidKey(pid), value); }
    public synchronized void remove(String pid) { values.remove(pidKey(pid)); }
    public synchronized List<String> getDtcs() { return new ArrayList<>(dtcs); }
    public synchronized void setVin(String vin) { this.vin = vin; }
    public synchronized void setVoltage(double volts) { this.voltage = volts; }
    public synchronized void setCarProtocol(int protocol) { this.carProtocol = protocol; }
    public synchronized void setIgnitionOn(boolean on) { this.ignitionOn = on; }
    /** Every command received so far, upper case, without whitespace. */
    public synchronized List<String> commands() { return new ArrayList<>(received); }

    public synchronized void setDtcs(List<String> codes) {
        for (String c : codes) {
            if (!c.toUpperCase(Locale.ROOT).matches("[PCBU][0-3][0-9A-F]{3}")) {
                throw new IllegalArgumentException("bad DTC: " + c);
            }
        }
        dtcs.clear();
        for (String c : codes) dtcs.add(c.toUpperCase(Locale.ROOT));
    }

    private static String pidKey(String pid) {
        String p = pid.trim().toUpperCase(Locale.ROOT);
        if (!p.matches("[0-9A-F]{2}")) throw new IllegalArgumentException("PID must be two hex digits: " + pid);
        return p;
    }

    // ---- Protocol ----

    /** The full reply to one command (given without its '\r'): echo, answer and the prompt. */
    public synchronized String reply(String command) {
        String raw = command.replace("\n", "").replace("\r", "");
        String cmd = raw.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        if (cmd.isEmpty() && lastCommand != null) cmd = lastCommand; // a bare CR repeats the last command
        received.add(cmd);
        lastCommand = cmd;
        String head = echo ? raw + "\r" : "";
        String body;
        if (cmd.startsWith("AT")) body = at(cmd.substring(2));
        else if (!cmd.isEmpty() && cmd.length() % 2 == 0 && cmd.matches("[0-9A-F]+")) body = obd(cmd);
        else body = "?";
        return head + body + "\r\r>";
    }

    private String at(String c) {
        switch (c) {
            case "Z": echo = true; spaces = true; protocol = 0; return VERSION;
            case "I": return VERSION;
            case "E0": echo = false; return "OK";
            case "E1": echo = true; return "OK";
            case "S0": spaces = false; return "OK";
            case "S1": spaces = true; return "OK";
            case "DPN": return protocol == 0 ? "A" + hexDigit(carProtocol) : hexDigit(protocol);
            case "RV": return String.format(Locale.ROOT, "%.1fV", voltage);
            default: break;
        }
        if (c.startsWith("SP")) {
            String arg = c.substring(2);
            if (arg.matches("A?[0-9A-C]")) { // ATSPAn: automatic, trying n first
                protocol = arg.length() == 2 ? 0 : Integer.parseInt(arg, 16);
                return "OK";
            }
            return "?";
        }
        // Any AT command not matched above gets OK and changes nothing in this stub, so ATH1 never
        // adds headers and ATL1 never adds linefeeds to later replies; a real ELM327 applies those
        // settings and answers ? to a command it does not know.
        return "OK"; // ATL0/1, ATH0/1, ATAT1, ATST.. and so on
    }

    private String obd(String c) {
        // With automatic protocol this stub prints SEARCHING... only when the search fails; a real
        // ELM327 also shows it ahead of the first successful reply after ATSP0.
        if (!ignitionOn || (protocol != 0 && protocol != carProtocol)) {
            return (protocol == 0 ? "SEARCHING...\r" : "") + "UNABLE TO CONNECT";
        }
        String mode = c.substring(0, 2);
        if (mode.equals("01") && c.length() == 4) return mode01(c.substring(2));
        if (mode.equals("03") && c.length() == 2) return mode03();
        if (mode.equals("04") && c.length() == 2) { dtcs.clear(); return "44"; }
        // The VIN comes back as one line of 20 bytes whatever the protocol; a real car sends it in
        // several frames, which a real ELM327 shows as several lines, numbered on CAN when headers
        // are off.
        if (c.equals("0902")) {
            List<Integer> b = new ArrayList<>(List.of(0x49, 0x02, 0x01));
            for (byte x : vin.getBytes(StandardCharsets.US_ASCII)) b.add(x & 0xFF);
            return hex(b);
        }
        return "NO DATA";
    }

    private String mode01(String pid) {
        int n = Integer.parseInt(pid, 16);
        if (n % 0x20 == 0) { // support mask 00, 20, 40, ...
            long mask = 0;
            boolean above = false;
            for (String k : values.keySet()) {
                int p = Integer.parseInt(k, 16);
                if (p > n && p <= n + 0x20) mask |= 1L << (32 - (p - n));
                if (p > n + 0x20) above = true;
            }
            if (above) mask |= 1;
            if (mask == 0 && n != 0) return "NO DATA";
            List<Integer> b = new ArrayList<>(List.of(0x41, n));
            for (int shift = 24; shift >= 0; shift -= 8) b.add((int) (mask >> shift) & 0xFF);
            return hex(b);
        }
        Double v = values.get(pid);
        if (v == null) return "NO DATA";
        List<Integer> b = new ArrayList<>(List.of(0x41, n));
        for (int x : encode(pid, v)) b.add(x);
        return hex(b);
    }

    /** The inverse of ParameterCatalog.decode for each key. */
    static int[] encode(String pid, double v) {
        switch (pid) {
            case "04": case "11": case "32": case "33": case "35": case "47": case "48": case "49":
                return one(v * 255 / 100);
            case "43": return two(v * 255 / 100);
            case "05": case "0F": case "36": case "3D": case "5C": case "5D": return one(v + 40);
            case "06": case "07": case "08": case "09": case "2B": return one(v * 128 / 100 + 128);
            case "0A": return one(v / 3);
            case "0C": return two(v * 4);
            case "0E": return one(v * 2 + 128);
            case "34": case "44": case "24": case "25": return two(v * 65536 / 2);
            case "10": return two(v * 100);
            case "14": case "15": case "18": case "1B": return new int[] {one(v * 200)[0], 128}; // trim byte B: 0 %
            case "21": case "31": return two(v);
            case "22": return two(v / 0.079);
            case "3C": return two(v / 0.02);
            case "42": return two(v * 1000);
            case "5E": return two(v / 0.05);
            default: return one(v); // "01", "0B", "0D", "30", "3A" and unknown keys: the raw byte A
        }
    }

    private static int[] one(double x) { return new int[] {(int) Math.max(0, Math.min(255, Math.round(x)))}; }

    private static int[] two(double x) {
        int w = (int) Math.max(0, Math.min(65535, Math.round(x)));
        return new int[] {w >> 8, w & 0xFF};
    }

    /** On CAN (protocols 6 and up) a count byte follows 43; older protocols pad to three codes a line. */
    private String mode03() {
        boolean can = carProtocol >= 6;
        List<Integer> b = new ArrayList<>(List.of(0x43));
        if (can) b.add(dtcs.size());
        for (String d : dtcs) {
            int type = "PCBU".indexOf(d.charAt(0));
            b.add(type << 6 | (d.charAt(1) - '0') << 4 | Character.digit(d.charAt(2), 16));
            b.add(Integer.parseInt(d.substring(3), 16));
        }
        int codes = dtcs.size();
        while (!can && (codes == 0 || codes % 3 != 0)) { b.add(0); b.add(0); codes++; }
        return hex(b);
    }

    private String hex(List<Integer> bytes) {
        StringBuilder sb = new StringBuilder();
        for (int x : bytes) {
            if (spaces && sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.ROOT, "%02X", x));
        }
        return sb.toString();
    }

    private static String hexDigit(int n) { return Integer.toHexString(n).toUpperCase(Locale.ROOT); }

    // ---- Transport ----

    /** Answers commands from the app until its stream ends or fails. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        InputStream in = new BufferedInputStream(fromApp);
        StringBuilder line = new StringBuilder();
        try {
            for (int ch = in.read(); ch != -1; ch = in.read()) {
                if (ch == '\r') {
                    toApp.write(reply(line.toString()).getBytes(StandardCharsets.US_ASCII));
                    toApp.flush();
                    line.setLength(0);
                } else if (ch != '\n' && ch != 0) {
                    line.append((char) ch);
                }
            }
        } catch (IOException e) {
            // the app went away
        }
    }

    /** Listens on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
    public int listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        synchronized (this) { server = ss; }
        daemon("elm327-stub-accept", () -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    synchronized (clients) { clients.add(s); }
                    daemon("elm327-stub-client", () -> {
                        try (s) { serve(s.getInputStream(), s.getOutputStream()); } catch (IOException ignored) { }
                    });
                } catch (IOException e) {
                    return; // closed
                }
            }
        });
        return ss.getLocalPort();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Stops listening and drops the connected clients. */
    @Override
    public void close() {
        ServerSocket ss;
        synchronized (this) { ss = server; server = null; }
        try { if (ss != null) ss.close(); } catch (IOException ignored) { }
        synchronized (clients) {
            for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 35000;
        int bound = new Elm327Stub().listen(port);
        System.out.println("ELM327 stand-in listening on 127.0.0.1:" + bound);
        new CountDownLatch(1).await(); // run until killed
    }
}
