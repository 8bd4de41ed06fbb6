package unnamed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import net.ipinyuan.communication.base.IotApplication;

/**
 * What the tests run the app against: a mosquitto broker on a free port (one a run), and for each
 * rig the board stand-in and a scanner on pty pairs made by socat, a server MQTT client, and the
 * settings file py/config.json that points the app at them.
 */
final class Rig {
    private static int brokerPort;
    static String settingsJson;

    final Path dir;
    private final List<Process> processes = new ArrayList<>();
    private final BlockingQueue<String> boardLines = new LinkedBlockingQueue<>();
    private final List<Writer> boardConsoles = new ArrayList<>();
    private final Process standIn;
    private final BlockingQueue<JsonObject> deviceMessages = new LinkedBlockingQueue<>();
    private final MqttClient server;

    /**
     * @param boards   the boards the stand-in has, e.g. "1:4"
     * @param settings the settings file's JSON; ports and the broker are added
     */
    Rig(String boards, String settings) throws Exception {
        dir = Files.createTempDirectory("cabinet");
        startBroker();
        pty("board");
        pty("scanner");
        standIn = standIn(dir + "/board-far", boards);
        await("stand-in", boardLines, line -> line.contains("boards ready"), 10000, false);

        JsonObject config = JsonParser.parseString(settings).getAsJsonObject();
        config.addProperty("serialPort", dir + "/board");
        config.addProperty("scannerPort", dir + "/scanner");
        config.addProperty("scannerEnabled", true);
        config.addProperty("serverUri", "tcp://127.0.0.1:" + brokerPort);
        config.addProperty("productKey", "pk-test");
        settingsJson = config.toString();

        server = new MqttClient("tcp://127.0.0.1:" + brokerPort, "server-" + java.util.UUID.randomUUID(), new MemoryPersistence());
        server.connect();
        server.subscribe(IotApplication.PUB_TOPIC, 1, (topic, message) ->
                deviceMessages.add(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
    }

    /**
     * Robolectric gives every test new external storage, so the app writes the rig's settings
     * file there just before IotApplication.onCreate reads it.
     */
    public static class App extends IotApplication {
        @Override
        public void onCreate() {
            File py = new File(Environment.getExternalStorageDirectory(), "py");
            py.mkdirs();
            try {
                Files.write(new File(py, "config.json").toPath(), settingsJson.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    private static synchronized void startBroker() throws Exception {
        if (brokerPort != 0) {
            return;
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerPort = socket.getLocalPort();
        }
        Path conf = Files.createTempFile("mosquitto", ".conf");
        Files.write(conf, ("listener " + brokerPort + " 127.0.0.1\nallow_anonymous true\n").getBytes(StandardCharsets.US_ASCII));
        Process broker = new ProcessBuilder("mosquitto", "-c", conf.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", brokerPort)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        fail("mosquitto did not start");
    }

    /** Starts a board stand-in on a port; its output goes to boardLines. */
    private Process standIn(String port, String boards) throws IOException {
        Process process = start(new ProcessBuilder("java", "stubs/BoardStub.java", port, boards));
        boardConsoles.add(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.US_ASCII));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    boardLines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /** A second serial port with a stand-in for the boards given: returns the app's end. */
    String secondPort(String boards) throws Exception {
        pty("board2");
        standIn(dir + "/board2-far", boards);
        awaitBoard("boards ready: " + boards);
        return dir + "/board2";
    }

    private void pty(String name) throws Exception {
        start(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/" + name, "pty,raw,echo=0,link=" + dir + "/" + name + "-far")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD));
        waitFor(name + " pty", () -> new File(dir + "/" + name).exists() && new File(dir + "/" + name + "-far").exists(), 5000, false);
    }

    private Process start(ProcessBuilder builder) throws IOException {
        Process process = builder.redirectErrorStream(true).start();
        processes.add(process);
        return process;
    }

    /** Idles the main looper until the condition holds, failing after timeoutMs. */
    static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        waitFor(what, condition, timeoutMs, true);
    }

    /** Before the app starts (in @BeforeClass) there is no main looper to idle. */
    private static void waitFor(String what, BooleanSupplier condition, long timeoutMs, boolean idle) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static <T> T await(String what, BlockingQueue<T> queue, Predicate<T> match, long timeoutMs, boolean idle) {
        Object[] found = new Object[1];
        waitFor(what, () -> {
            for (T item; (item = queue.poll()) != null; ) {
                if (match.test(item)) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        }, timeoutMs, idle);
        @SuppressWarnings("unchecked") T item = (T) found[0];
        return item;
    }

    /** Waits for a line of the stand-in's output that contains text. */
    void awaitBoard(String text) {
        await("stand-in: " + text, boardLines, line -> line.contains(text), 10000, true);
    }

    /** Stops (true) or resumes (false) the stand-in, so that the boards give no reply meanwhile. */
    void pause(boolean paused) throws Exception {
        new ProcessBuilder("kill", paused ? "-STOP" : "-CONT", String.valueOf(standIn.pid())).start().waitFor();
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Types a line at each stand-in's console: the one that has the line's board acts on it. */
    void board(String line) throws IOException {
        for (Writer console : boardConsoles) {
            console.write(line + "\n");
            console.flush();
        }
    }

    /** Waits for a message the device published that matches. */
    JsonObject awaitMessage(String what, Predicate<JsonObject> match) {
        return await("device message: " + what, deviceMessages, match, 10000, true);
    }

    /** Waits for a device message whose data has the business code. */
    JsonObject awaitBusiness(String code) {
        return awaitMessage(code, m -> code.equals(data(m, "businessCode")));
    }

    /** Waits for the device's answer to a server command. */
    JsonObject awaitReply(String requestId) {
        return awaitMessage("reply " + requestId, byRequestId(requestId));
    }

    private static Predicate<JsonObject> byRequestId(String requestId) {
        return m -> requestId.equals(m.get("requestId").getAsString());
    }

    /** The cells of a device report. */
    static com.google.gson.JsonArray cells(JsonObject report) {
        return report.getAsJsonObject("data").getAsJsonObject("device").getAsJsonArray("cells");
    }

    static String data(JsonObject message, String field) {
        JsonObject data = message.getAsJsonObject("data");
        return data.has(field) ? data.get(field).getAsString() : null;
    }

    /** Publishes a server command. */
    void command(String json) throws Exception {
        server.publish(IotApplication.SUB_TOPIC, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Waits until the app's IoT client answers, and until the first status read is saved. */
    void awaitReady() throws Exception {
        waitFor("first read", () -> CellManager.getInstance().getCells()[0].getDoorStatus() != 0, 10000);
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; ; i++) {
            String id = "probe-" + i;
            command("{\"requestId\":\"" + id + "\",\"data\":{\"command\":3}}");
            try {
                await("probe", deviceMessages, byRequestId(id), 300, true);
                deviceMessages.clear();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Records what CellManager tells its listeners. */
    static class Events implements CellManager.CellListener, CellManager.BusyListener {
        final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

        boolean saw(String event) {
            return seen.contains(event);
        }

        @Override
        public void onIotConnectStatusChanged(boolean connected) {
            seen.add("iot " + connected);
        }

        @Override
        public void onCellStatusChanged(CellState[] cells) {
            seen.add("cells " + cells.length);
        }

        @Override
        public void onScanCode(String barCode) {
            seen.add("scan " + barCode);
        }

        @Override
        public void onCodeFeedback(net.ipinyuan.communication.iot.model.IotRequestData data) {
            seen.add("feedback " + data.getBarCode() + " " + data.getCode() + " " + data.getMsg());
        }

        @Override
        public void onDoorStatusRead(DoorStatus[] status, int count) {
        }

        @Override
        public void onGoodsStatusRead(GoodsStatus[] status, int count) {
        }

        @Override
        public void onDoorStatusChanged(int cellNo, DoorStatus status) {
            seen.add("door " + cellNo + " " + status);
        }

        @Override
        public void onGoodsStatusChanged(int cellNo, GoodsStatus[] status, int count) {
        }

        @Override
        public void onBoardChecked(List<Integer> cellNos) {
            seen.add("checked " + cellNos);
        }

        @Override
        public void onError(int cellNo, net.ipinyuan.communication.error.ErrorCode errorCode) {
        }

        @Override
        public void onReadBusy(boolean busy) {
            seen.add("read busy " + busy);
        }

        @Override
        public void onWriteBusy(boolean busy) {
            seen.add("write busy " + busy);
        }
    }

    void close() throws Exception {
        server.disconnectForcibly(0, 1000);
        server.close();
        for (Process process : processes) {
            process.destroy();
        }
    }
}
