// Stand-in for the EV charger (a device is not rebuilt here), for the example and the tests: a
// TCP server on 127.0.0.1 at ClientThread's port, one connection at a time, that speaks the
// charger's side of the frames MessageEntity lays out. It parses incoming frames by their length
// field, prints a line for each, and answers each after about 200 ms.
package charger;

import com.fenrovo.socket.ClientThread;
import com.fenrovo.socket.entity.MessageEntity;
import com.fenrovo.utils.HexConvert;
import com.fenrovo.utils.HexConvertUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Charger {

    public static final String UID = "FV2409230000000000000001A";
    private static final long ANSWER_DELAY = 200;
    private static final long HEARTBEAT_PERIOD = 3000;
    private static final DateTimeFormatter BCD_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    private final ServerSocket server;
    private final ScheduledExecutorService out = Executors.newSingleThreadScheduledExecutor();
    private volatile Socket client;
    private ScheduledFuture<?> heartbeats;

    /** Ten Wi-Fi records: index byte, 32-byte name, 32-byte password. */
    private final byte[][] wifi = new byte[10][65];
    private int wifiCursor;
    private Duration clockOffset;
    /** The charging timer's 12 bytes as last set, null when there is none. */
    private volatile byte[] timer;
    /** One line a frame received: "TT CCCC…", its type and its content in hex. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public Charger() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ClientThread.PORT));
        for (int i = 0; i < 10; i++) {
            wifi[i][0] = (byte) (i + 1);
        }
        setClock(LocalDateTime.of(2024, 1, 1, 0, 0));
        Thread accept = new Thread(this::serve, "charger");
        accept.setDaemon(true);
        accept.start();
    }

    public void setWifi(int index, String name, String password) {
        System.arraycopy(HexConvert.ASCIIto32Bytes(name), 0, wifi[index - 1], 1, 32);
        System.arraycopy(HexConvert.ASCIIto32Bytes(password), 0, wifi[index - 1], 33, 32);
    }

    public String wifiName(int index) {
        return HexConvert.bytestoASCII(Arrays.copyOfRange(wifi[index - 1], 1, 33));
    }

    public boolean connected() {
        return client != null;
    }

    public LocalDateTime clock() {
        return LocalDateTime.now().plus(clockOffset);
    }

    public byte[] timer() {
        return timer;
    }

    /**
     * Raises alerts: one type 0x78 frame each, with the 2-byte code at byte 37. The frames go out
     * as one stream in two writes 200 ms apart, cut 5 bytes before its end, as TCP may deliver them.
     */
    public void alert(int... codes) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int code : codes) {
            byte[] codeBytes = HexConvert.intToLowBytes(code);
            frames.writeBytes(frame((byte) 0x78, new byte[]{0, 0, codeBytes[0], codeBytes[1]}));
        }
        byte[] stream = frames.toByteArray();
        out.execute(() -> write(Arrays.copyOf(stream, stream.length - 5), "alert " + Arrays.toString(codes)));
        out.schedule(() -> write(Arrays.copyOfRange(stream, stream.length - 5, stream.length), "alert end"),
                200, TimeUnit.MILLISECONDS);
    }

    public void close() throws IOException {
        out.shutdownNow();
        server.close();
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                log("connected");
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = readFrame(in);
                    byte[] content = Arrays.copyOfRange(frame, 35, frame.length - 2);
                    String line = String.format("%02X %s", frame[9], HexConvert.BinaryToHexString(content));
                    received.add(line);
                    log("<- " + line);
                    if (!answer(frame[9], content)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the phone closed the connection
            }
            stopHeartbeats();
            client = null;
            log("disconnected");
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        while (in.readByte() != (byte) 0x68) {
            // skip to the start byte
        }
        byte[] length = new byte[2];
        in.readFully(length);
        byte[] frame = new byte[10 + HexConvert.bytesToInt(length) + 2];
        frame[0] = 0x68;
        System.arraycopy(length, 0, frame, 1, 2);
        in.readFully(frame, 3, frame.length - 3);
        return frame;
    }

    /** Answers one frame; false when the connection is to close. */
    private boolean answer(byte type, byte[] content) {
        switch (type) {
            case 0x04:
                if (content[0] == 0x01 && content[1] == 0x01) {
                    send((byte) 0x01, new byte[0], ANSWER_DELAY);
                } else if (content[1] == 0x75) {
                    wifiCursor = content[0] == 0x01 ? 0 : wifiCursor + 1;
                    send((byte) 0x75, wifi[wifiCursor % 10], ANSWER_DELAY);
                } else if (content[0] == 0x01 && content[1] == 0x71) {
                    send((byte) 0x71, properties(), ANSWER_DELAY);
                } else if (content[0] == 0x01 && content[1] == 0x77) {
                    send((byte) 0x77, realTime(), ANSWER_DELAY);
                }
                return true;
            case 0x02:
                startHeartbeats();
                return true;
            case 0x76:
                System.arraycopy(content, 0, wifi[content[0] - 1], 0, 65);
                ack((byte) 0x76);
                if (content[0] == 10) {
                    reportWifi();
                }
                return true;
            case (byte) 0x80:
                reportWifi();
                return true;
            case 0x7a:
                setClock(LocalDateTime.parse(HexConvert.BinaryToHexString(Arrays.copyOf(content, 6)), BCD_TIME));
                ack((byte) 0x7a);
                return true;
            case 0x7b:
                boolean delete = content[11] == 0x01 && content[0] == '0';
                timer = delete ? null : content;
                ack((byte) 0x7b);
                return true;
            case 0x7c:
                return false;
            default:
                return true;
        }
    }

    private void ack(byte type) {
        send((byte) 0x03, new byte[]{type, 0}, ANSWER_DELAY);
    }

    /** 0x09 when record 1 holds a Wi-Fi name, else 0x08. */
    public void reportWifi() {
        boolean hasName = !wifiName(1).isEmpty();
        send(hasName ? (byte) 0x09 : (byte) 0x08, new byte[]{0, 0}, ANSWER_DELAY);
    }

    private void setClock(LocalDateTime time) {
        clockOffset = Duration.between(LocalDateTime.now(), time);
    }

    private byte[] bcdClock() {
        return HexConvertUtil.timeToByte(clock().format(BCD_TIME));
    }

    /** The properties frame's content, from byte 35 on, laid out as GetPropertiesHandler reads it. */
    private byte[] properties() {
        byte[] c = new byte[62];
        c[3] = 2;
        put(c, 4, "V1.02".getBytes(StandardCharsets.US_ASCII));
        put(c, 9, "V2.13".getBytes(StandardCharsets.US_ASCII));
        put(c, 14, HexConvertUtil.timeToByte("240923100000"));
        put(c, 20, Arrays.copyOf(wifiName(1).getBytes(StandardCharsets.US_ASCII), 7));
        put(c, 27, Arrays.copyOf(HexConvert.bytestoASCII(Arrays.copyOfRange(wifi[0], 33, 65)).getBytes(StandardCharsets.US_ASCII), 7));
        put(c, 34, new byte[]{1, 1, 1, 0});
        put(c, 38, new byte[]{70, 72, 74, 76});
        int[] words = {264, 176, 35, 30, 85, 85, 90, 95, 32};
        for (int i = 0; i < words.length; i++) {
            put(c, 44 + i * 2, HexConvert.intToLowBytes(words[i]));
        }
        return c;
    }

    /** The real-time frame's content, from byte 35 on, laid out as BaseHandler.handleDataInTime reads it. */
    private byte[] realTime() {
        byte[] c = new byte[58];
        byte[] timer = this.timer;
        put(c, 0, HexConvert.intToLowBytes(3));
        put(c, 2, "GUN00001".getBytes(StandardCharsets.US_ASCII));
        put(c, 10, timer != null ? Arrays.copyOf(timer, 6) : bcdClock());
        put(c, 16, bcdClock());
        // status flag, cable and set current, charging current, PWM, CP, voltage, current, power,
        // energy, total time, three temperatures plus 50
        int ampere = timer != null ? HexConvert.bytesToInt(Arrays.copyOfRange(timer, 7, 9)) : 16;
        int[] words = {1, 32, ampere, ampere, 267, 60, 2205, 160, 352, 125, 30, 75, 80, 70};
        for (int i = 0; i < words.length; i++) {
            put(c, 22 + i * 2, HexConvert.intToLowBytes(words[i]));
        }
        LocalDateTime now = clock();
        put(c, 52, new byte[]{(byte) (now.getYear() % 100), (byte) now.getMonthValue(), (byte) now.getDayOfMonth(),
                (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond()});
        return c;
    }

    private static void put(byte[] content, int offset, byte[] bytes) {
        System.arraycopy(bytes, 0, content, offset, bytes.length);
    }

    private synchronized void startHeartbeats() {
        stopHeartbeats();
        heartbeats = out.scheduleAtFixedRate(() -> write((byte) 0x03, new byte[]{0, 0}),
                HEARTBEAT_PERIOD, HEARTBEAT_PERIOD, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopHeartbeats() {
        if (heartbeats != null) {
            heartbeats.cancel(false);
            heartbeats = null;
        }
    }

    private void send(byte type, byte[] content, long delay) {
        out.schedule(() -> write(type, content), delay, TimeUnit.MILLISECONDS);
    }

    private void write(byte type, byte[] content) {
        write(frame(type, content), String.format("%02X %s", type, HexConvert.BinaryToHexString(content)));
    }

    private static byte[] frame(byte type, byte[] content) {
        MessageEntity frame = new MessageEntity();
        frame.setChargerUID(UID.getBytes(StandardCharsets.US_ASCII));
        frame.setMessageType(type);
        frame.setMessageContent(content);
        return frame.build();
    }

    /** Runs on the one writer thread only. */
    private void write(byte[] bytes, String line) {
        Socket socket = client;
        if (socket == null) {
            return;
        }
        try {
            OutputStream stream = socket.getOutputStream();
            stream.write(bytes);
            stream.flush();
            log("-> " + line);
        } catch (IOException e) {
            log("write failed: " + e);
        }
    }

    private static void log(String line) {
        System.out.println("[charger] " + line);
    }
}
