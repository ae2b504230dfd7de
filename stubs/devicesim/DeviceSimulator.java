// Stand-in for the outside devices the connectors drive: a card reader (E1 frames), a sign/PIN pad
// (pad frames: logon, init, sign, cancel, PIN) and a CAT payment terminal (ENQ/ACK/EOT frames). It
// answers over a serial pseudo-terminal made with socat, or for the CAT also over TCP (CAT over
// Ethernet through the FDK_Module stand-in). Answers are computed from the request and from the
// settings below; check bytes come from the app's own ByteSlicer, as the app checks them.
// Its port is found by a scan: the simulators of one JVM share a folder and a copy of
// /proc/tty/drivers with their ports' line as the sixth driver, and point the system property
// "serialport.drivers" (read by the SerialPortFinder and SerialPort stand-ins) at it; each takes
// the first free port name, portName (ttySIM0, ttySIM1, ...).
package devicesim;

import android.util.Base64;

import app.matrix.ByteSlicer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class DeviceSimulator implements Closeable {
    public enum Role { READER, PAD, CAT }

    private static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, NAK = 0x15, FS = 0x1C;

    // settings
    public String model = "SIMREADER-01";
    public String version = "1001";
    public String serial = "SIM0000001";
    public String hwType = "01";
    public int useCount = 7;
    public String securityCode = "5A5A";
    public String publicKeyVer = "01";
    public String cardNumber = "9410123456789012";
    public String verifyFlag = "Y";
    public String pin = "123456";
    /** The QR or barcode a multipad reads (E3/12). */
    public String qrCode = "281234567890123456";
    /** Sign strokes the pad streams, as x,y pairs. */
    public int[] signPoints = {10, 20, 11, 22, 13, 25};
    /** A status request is answered with an E0 event of this code (0: a normal status). */
    public int eventCode;
    /** The next reply goes out with a wrong check byte. */
    public volatile boolean badCheck;
    /** CAT: the next this many frames are answered with NAK. */
    public volatile int naks;
    /** Time the device takes to answer (the app arms its reply timer right after it writes). */
    public int replyDelayMs = 20;
    /** CAT: a sale of more than this is refused ("LIMIT EXCEEDED"). */
    public long saleLimit = Long.MAX_VALUE;

    public final Role role;
    public final String portName;
    /** The app's end of the pseudo-terminal. */
    public final Path port;
    /** Command or frame codes received, in order (e.g. "E1/11", "D2", "ENQ", "D6"). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Texts received for printing. */
    public final List<String> printed = new CopyOnWriteArrayList<>();

    /** The folder and driver table all simulators of this JVM share. */
    private static Path dir;
    private final Process socat;
    /** Approval numbers this CAT issued and has not cancelled. */
    private final List<String> approvals = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    public DeviceSimulator(Role role) throws IOException, InterruptedException {
        this.role = role;
        Path sim;
        synchronized (DeviceSimulator.class) {
            if (dir == null) {
                dir = Files.createTempDirectory("devicesim");
                List<String> drivers = new ArrayList<>(Files.readAllLines(Paths.get("/proc/tty/drivers")));
                drivers.add(Math.min(5, drivers.size()), "devicesim  " + dir.resolve("ttySIM") + "  0 0 serial");
                Files.write(dir.resolve("drivers"), drivers);
            }
            int n = 0;
            while (Files.exists(dir.resolve("ttySIM" + n))) n++;
            portName = "ttySIM" + n;
            port = dir.resolve(portName);
            sim = dir.resolve("end-" + portName);
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + sim)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
            for (int i = 0; i < 100 && !(Files.exists(port) && Files.exists(sim)); i++) Thread.sleep(50);
        }
        if (!Files.exists(sim)) throw new IOException("socat made no pseudo-terminal");
        System.setProperty("serialport.drivers", dir.resolve("drivers").toString());
        serve(new FileInputStream(sim.toFile()), new FileOutputStream(sim.toFile()));
    }

    /** CAT over Ethernet: answers on a loopback TCP port as well; returns the port. */
    public int listenTcp() throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        open.add(server);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    serve(s.getInputStream(), s.getOutputStream());
                }
            } catch (IOException ignored) {
            }
        }, "devicesim-tcp");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private void serve(InputStream in, OutputStream out) {
        open.add(in);
        open.add(out);
        Thread t = new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    pending.write(buf, 0, n);
                    byte[] frame;
                    while ((frame = nextFrame(pending)) != null) handle(frame, out);
                }
            } catch (Exception ignored) {
            }
        }, "devicesim-" + role);
        t.setDaemon(true);
        t.start();
    }

    /** Takes one whole request off the front of pending (single control bytes count as one). */
    private byte[] nextFrame(ByteArrayOutputStream pending) {
        byte[] b = pending.toByteArray();
        int start = 0;
        while (role != Role.CAT && start < b.length && b[start] != STX) start++;
        if (start == b.length) {
            pending.reset();
            return null;
        }
        int end;
        if (b[start] != STX) end = start + 1;
        else if (role == Role.READER && b.length - start > 3 && b[start + 1] == (byte) 0xE8) end = etx(b, start) + 2;
        else if ((role == Role.READER || isReaderFrame(b, start)) && b.length - start > 8) end = start + 12 + ((b[start + 7] & 0xFF) << 8 | b[start + 8] & 0xFF);
        else if (role == Role.PAD && b.length - start > 2) end = start + 4 + ((b[start + 1] & 0xFF) << 8 | b[start + 2] & 0xFF);
        else if (role == Role.CAT) end = etx(b, start) + 2;
        else return null;
        if (end <= start || end > b.length) return null;
        pending.reset();
        pending.write(b, end, b.length - end);
        return Arrays.copyOfRange(b, start, end);
    }

    /** A card-reader frame (02 seq 0B 01 0E 01 ...), which a multipad answers as a reader does. */
    private static boolean isReaderFrame(byte[] b, int start) {
        return b.length - start > 5 && b[start + 2] == 0x0B && b[start + 3] == 0x01 && b[start + 4] == 0x0E && b[start + 5] == 0x01;
    }

    private static int etx(byte[] b, int from) {
        for (int i = from + 1; i < b.length; i++) if (b[i] == ETX) return i;
        return -10;
    }

    private void handle(byte[] f, OutputStream out) throws Exception {
        if (role == Role.READER || role == Role.PAD && isReaderFrame(f, 0)) reader(f, out);
        else if (role == Role.PAD) pad(f, out);
        else cat(f, out);
    }

    private void send(OutputStream out, byte[] b) throws IOException {
        try {
            Thread.sleep(replyDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    private byte[] corrupt(byte[] frame, int checkIndex) {
        if (badCheck) {
            badCheck = false;
            frame[checkIndex] ^= 0x5A;
        }
        return frame;
    }

    // ---- card reader: 02 seq 0B 01 0E 01 cmd lenH lenL sub data crc crc 03 --------------------

    private void reader(byte[] f, OutputStream out) throws IOException {
        if (f[1] == (byte) 0xE8) {
            received.add("PRINT");
            printed.add(new String(f, 9, Math.max(0, f.length - 14), StandardCharsets.ISO_8859_1));
            return;
        }
        int len = (f[7] & 0xFF) << 8 | f[8] & 0xFF;
        String code = String.format("%02X", f[6]) + (len > 0 ? String.format("/%02X", f[9]) : "");
        received.add(code);
        byte[] crc = ByteSlicer.crc(f, 8 + len);
        if (crc[0] != f[9 + len] || crc[1] != f[10 + len]) {
            send(out, readerFrame(f[1], NAK, 0, new byte[]{0}));
            return;
        }
        if (len == 0) return;   // reset (31) and ACK frames are not answered
        int sub = f[9] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 10, 9 + len);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        if (f[6] == (byte) 0xE3 && sub == 0x12) {   // QR/barcode read (multipad): the code, an empty field, the identity fields
            byte[] qr = qrCode.getBytes(StandardCharsets.US_ASCII);
            r.write(0);
            r.write(be(0, 2));
            r.write(be(qr.length, 2));
            r.write(qr);
            r.write(be(0, 2));
            r.write(sizedInfo());
        } else switch (sub) {
            case 0x11:   // device info: check value, then the identity fields
                byte[] check = (securityCode + publicKeyVer).getBytes(StandardCharsets.US_ASCII);
                r.write(0);
                r.write(be(check.length, 2));
                r.write(check);
                r.write(be(0, 2));
                r.write(info());
                break;
            case 0x41:   // status
                r.write(eventCode != 0 ? 0xE0 : 0);
                r.write(be(eventCode != 0 ? eventCode : 720896, 4));
                r.write(be(0, 2));
                r.write(info());
                break;
            case 0x51: { // verify: the request's time echoed, the flag, the identity fields
                r.write(0);
                r.write(be(720896, 4));
                r.write(Arrays.copyOfRange(data, 2, 14));
                r.write(verifyFlag.charAt(0));
                r.write(sizedInfo());
                break;
            }
            case 0x12: { // key exchange: the reader's key block, made from the key sent and its serial
                r.write(0);
                r.write(be(720896, 4));
                byte[] key = Base64.encode(sha256(concat(serial.getBytes(), data)), Base64.NO_WRAP);
                r.write("00".getBytes());
                r.write(String.format("%04d", key.length).getBytes());
                r.write(key);
                break;
            }
            case 0x21:   // transaction: card data for cardNumber
                r.write(cardData());
                break;
            case 0x42: { // PIN sent to the reader (E3): right or wrong
                r.write(new String(data, StandardCharsets.US_ASCII).equals(pin) ? 0 : 0xE0);
                r.write(be(720896, 4));
                r.write(sizedInfo());
                break;
            }
            default:     // IPEK (13), second AC (31) and others: accepted
                r.write(0);
                r.write(be(720896, 4));
                r.write(sizedInfo());
        }
        send(out, readerFrame(f[1], f[6], sub, r.toByteArray()));
    }

    private byte[] readerFrame(byte seq, byte type, int sub, byte[] body) {
        int len = 1 + body.length;
        byte[] frame = new byte[12 + len];
        byte[] head = {STX, seq, 0x0B, 0x01, 0x0E, 0x01, type, (byte) (len >> 8), (byte) len, (byte) sub};
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(body, 0, frame, 10, body.length);
        byte[] crc = ByteSlicer.crc(frame, frame.length - 4);
        frame[frame.length - 3] = crc[0];
        frame[frame.length - 2] = crc[1];
        frame[frame.length - 1] = ETX;
        return corrupt(frame, frame.length - 2);
    }

    /** Model, F/W version and serial with 2-digit lengths, the H/W type and the use count. */
    private byte[] info() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String s : new String[]{model, version, serial}) b.write(String.format("%02d%s", s.length(), s).getBytes());
        b.write(hwType.getBytes());
        b.write(be(useCount, 4));
        return b.toByteArray();
    }

    /** info() after its 2-byte length. */
    private byte[] sizedInfo() throws IOException {
        byte[] info = info();
        return concat(be(info.length, 2), info);
    }

    /** Track 2 of cardNumber (Base64), IC kind, four empty option fields, the reader fields. */
    private byte[] cardData() throws IOException {
        String expiry = new SimpleDateFormat("yyMM").format(new Date(System.currentTimeMillis() + 3L * 365 * 86400000));
        byte[] track = Base64.encode((cardNumber + "=" + expiry + "2010000000").getBytes(), Base64.NO_WRAP);
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        card.write(String.format("%02d", track.length).getBytes());
        card.write(track);
        card.write('C');
        card.write(new byte[2]);
        card.write("0000".getBytes());
        for (int i = 0; i < 4; i++) card.write("0000".getBytes());
        card.write(new byte[2 + 60]);
        card.write('Y');
        card.write(new byte[18]);
        card.write('0');
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0);
        r.write(be(6 + card.size(), 2));     // the reader section starts at this + 13
        r.write(new byte[6]);
        r.write(card.toByteArray());
        r.write(be(0, 2));
        r.write(be(0, 2));
        r.write(sizedInfo());
        return r.toByteArray();
    }

    // ---- sign / PIN pad: 02 lenH lenL cmd data 03 lrc ----------------------------------------

    private void pad(byte[] f, OutputStream out) throws Exception {
        int cmd = f[3] & 0xFF;
        received.add(String.format("%02X", cmd));
        if (ByteSlicer.lrc(f, f.length - 2) != f[f.length - 1]) {
            send(out, padFrame(NAK, new byte[0]));
            return;
        }
        switch (cmd) {
            case 0xD2:   // logon
                send(out, padFrame((byte) 0xD3, logon()));
                break;
            case 0xA0:   // init
            case 0x00:   // PIN pad alive
            case 0xF1:   // PIN pad init
                send(out, padFrame(ACK, new byte[0]));
                break;
            case 0xAC:   // cancel
                send(out, padFrame((byte) 0xBC, new byte[0]));
                break;
            case 0xA1:   // sign: the strokes, the end mark, then the signature
                sign(out);
                break;
            case 0xF7:   // PIN request: the PIN entered on the pad; a PIN clear (sub-command 0B) is not answered
                if (f[4] != 0x0B) send(out, padFrame((byte) 0xF7, pin.getBytes()));
                break;
            default:     // EOT and the rest: no answer
        }
    }

    private byte[] padFrame(byte cmd, byte[] data) {
        byte[] frame = new byte[data.length + 6];
        int len = data.length + 2;
        frame[0] = STX;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        frame[3] = cmd;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 2] = ETX;
        frame[frame.length - 1] = ByteSlicer.lrc(frame, frame.length - 2);
        return corrupt(frame, frame.length - 1);
    }

    /** Logon answer: division code, serial, H/W type and version, S/W version, SAM slots, model. */
    private byte[] logon() {
        StringBuilder s = new StringBuilder("001 ");
        s.append(String.format("%-10.10s", serial)).append(' ');
        s.append('E').append(hwType.charAt(hwType.length() - 1)).append(String.format("%-4.4s", version)).append(' ');
        s.append(String.format("%-6.6s", version + "01")).append(' ');
        for (int i = 0; i < 8; i++) s.append(String.format("%-19s", ""));
        s.append(' ').append(String.format("%-12.12s%-4.4s", model, version)).append((char) FS);
        s.append(serial).append((char) FS).append("11111111110000000000");
        return s.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void sign(OutputStream out) throws Exception {
        ByteArrayOutputStream strokes = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < signPoints.length; i += 2) {
            send(out, new byte[]{STX, (byte) 0xB1, (byte) signPoints[i], (byte) signPoints[i + 1], 0, ETX});
            strokes.write(signPoints[i]);
            strokes.write(signPoints[i + 1]);
            Thread.sleep(20);
        }
        send(out, new byte[]{STX, (byte) 0xB1, (byte) 0xEE, (byte) 0xEE, 0, ETX});
        Thread.sleep(200);
        byte[] signData = strokes.toByteArray();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("00000000".getBytes());            // [4..11]
        b.write("00".getBytes());                  // [12..13] result code
        b.write("000000".getBytes());              // [14..19]
        b.write(be(signData.length, 2));           // [20..21] sign length
        b.write(signData);
        b.write(FS);
        b.write(hex(sha256(signData), 16).getBytes());
        send(out, padFrame((byte) 0xB2, b.toByteArray()));
    }

    // ---- CAT terminal: ENQ / ACK, 02 code FS fields 03 lrc, ACK / EOT --------------------------

    private void cat(byte[] f, OutputStream out) throws Exception {
        if (f.length == 1) {
            if (f[0] == ENQ) {
                received.add("ENQ");
                send(out, new byte[]{ACK});
            } else if (f[0] == ACK) {
                send(out, new byte[]{EOT});   // the app took our answer
            } else if (f[0] == 0x10 && (received.isEmpty() || !"RESET".equals(received.get(received.size() - 1)))) {
                received.add("RESET");
                send(out, new byte[]{EOT});   // the transaction is given up
            }
            return;
        }
        String code = new String(f, 1, 2, StandardCharsets.ISO_8859_1);
        received.add(code);
        if (naks > 0 || ByteSlicer.checksum(f, f.length) != f[f.length - 1]) {
            if (naks > 0) naks--;
            send(out, new byte[]{NAK});
            return;
        }
        List<String> fields = fields(f);
        List<String> answer = new ArrayList<>();
        switch (code) {
            case "IS":
                answer.addAll(Arrays.asList(model, version, serial, verifyFlag, version + "01"));
                break;
            case "DL":   // download: business and terminal numbers taken
                answer.addAll(Arrays.asList("0000", fields.get(0).trim(), fields.get(1).trim()));
                break;
            case "F3":
                printed.add(new String(f, 7, f.length - 9, StandardCharsets.ISO_8859_1));
                answer.add("0000");
                break;
            default:     // payments and cancels (D6 D7 D8 D9 K6 K7 P6 P7); a cancel names its approval in field 5
                String amount = fields.size() > 2 ? fields.get(2).trim() : "0";
                String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
                boolean cancel = code.endsWith("7") || code.equals("D9");
                boolean refused = cancel ? !(fields.size() > 5 && approvals.remove(fields.get(5).trim())) : Long.parseLong(amount) > saleLimit;
                for (int i = 0; i <= 36; i++) answer.add("");
                answer.set(0, code);
                answer.set(1, refused ? "7001" : "0000");
                answer.set(2, amount);
                answer.set(6, refused ? "" : hex(sha256((serial + code + amount + now).getBytes()), 4).toUpperCase());
                answer.set(7, now);
                answer.set(20, refused ? cancel ? "NO ORIGINAL" : "LIMIT EXCEEDED" : "APPROVED");
                if (!cancel && !refused) approvals.add(answer.get(6));
                answer.set(35, cardNumber.substring(0, 6) + "******" + cardNumber.substring(cardNumber.length() - 4));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(STX);
        b.write(code.getBytes());
        for (String s : answer) {
            b.write(FS);
            b.write(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        b.write(FS);
        b.write(ETX);
        b.write(0);
        byte[] frame = b.toByteArray();
        frame[frame.length - 1] = ByteSlicer.checksum(frame, frame.length);
        send(out, corrupt(frame, frame.length - 1));
    }

    /** The FS-separated fields after the code. */
    private static List<String> fields(byte[] f) {
        List<String> list = new ArrayList<>();
        int from = 4;
        for (int i = 4; i < f.length - 2; i++) {
            if (f[i] == FS) {
                list.add(new String(f, from, i - from, StandardCharsets.ISO_8859_1));
                from = i + 1;
            }
        }
        return list;
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static byte[] be(int value, int size) {
        byte[] b = new byte[size];
        for (int i = size - 1; i >= 0; i--, value >>= 8) b[i] = (byte) value;
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) s.append(String.format("%02x", b[i]));
        return s.toString();
    }

    @Override
    public void close() {
        socat.destroy();
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        synchronized (DeviceSimulator.class) {
            try {
                Files.deleteIfExists(port);
                Files.deleteIfExists(dir.resolve("end-" + portName));
                try (Stream<Path> files = Files.list(dir)) {
                    if (files.noneMatch(f -> f.getFileName().toString().startsWith("ttySIM"))) System.clearProperty("serialport.drivers");
                }
            } catch (IOException ignored) {
            }
        }
    }
}
