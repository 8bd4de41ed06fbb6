/*
 * Runs one serial link to a set of control boards with two daemon threads. The sender takes queued
 * requests one at a time, writes a frame and waits for the reply. The reader routes each incoming
 * line either to the waiting sender or, for unsolicited change reports, to CellStatusDispatcher.
 * Before serving requests, the sender probes every board to learn which are online and reports
 * their cell numbers through onBoardChecked. Every callback is posted to the main thread and
 * dropped once stop has run.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import net.ipinyuan.communication.error.ErrorCode;
import net.ipinyuan.communication.serialport.model.BoardInfo;
import net.ipinyuan.communication.serialport.model.SerialPortConfig;
import net.ipinyuan.communication.serialport.model.SerialPortRequestData;
import net.ipinyuan.communication.serialport.utils.SerialPortUtils;

/**
 * 控制板串口通讯服务
 * 一帧为一行 ASCII："协议版本 控制板 指令 格子 参数"，应答为 "协议版本 控制板 指令 格子 结果..."，
 * 控制板主动上报为 "协议版本 控制板 CHANGE 格子"。每个串口同时只有一个请求等待应答，
 * 无应答时重发 ProtocolSettings.retryCount 次；结果在主线程回调。
 */
public abstract class BoardService {

    private static final String TAG = BoardService.class.getName();

    /**
     * 等待应答的时间：500毫秒
     */
    private static final long REPLY_TIMEOUT_MS = 500;

    private final SerialCallback callback;
    private final List<BoardInfo> boards;
    private final boolean goodsReadable;
    /**
     * Written by the sender thread during the probe and read from the main thread, hence a
     * concurrent set.
     */
    private final Set<Integer> onlineBoards = ConcurrentHashMap.newKeySet();
    /**
     * Unbounded queue fed from any thread and drained only by the sender thread, so requests go
     * out strictly in the order they were queued.
     */
    private final BlockingQueue<SerialPortRequestData> requests = new LinkedBlockingQueue<>();
    /**
     * Carries the result part of a matching reply from the reader thread to the sender waiting in
     * exchange.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running = true;
    /**
     * Frame head the sender is waiting on; volatile so the reader thread sees each new value as
     * soon as exchange sets it.
     */
    private volatile String expectedReply;
    private FileChannel input;
    private FileChannel output;
    private Thread sender;

    /**
     * @param goodsReadable 协议是否支持读取物品状态
     */
    protected BoardService(SerialCallback callback, String port, int baudRate, List<BoardInfo> boards, boolean goodsReadable) {
        this.callback = callback;
        this.boards = boards;
        this.goodsReadable = goodsReadable;
        try {
            SerialPortUtils.setBaudRate(port, baudRate);
            input = FileChannel.open(Paths.get(port), StandardOpenOption.READ);
            output = FileChannel.open(Paths.get(port), StandardOpenOption.WRITE);
        } catch (IOException e) {
            Logger.logWarn(4, TAG, "打开串口失败：" + port + "，" + e);
            return;
        }
        // 在主线程空闲时才开始读写：调用者先创建服务、再停止旧服务时，旧服务不会读走新服务的应答
        mainHandler.post(() -> {
            if (running) {
                startThread(this::readLoop, "board-reader " + port);
                sender = startThread(this::sendLoop, "board-sender " + port);
            }
        });
    }

    private static Thread startThread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public boolean isOnline(int boardNo) {
        return onlineBoards.contains(boardNo);
    }

    /**
     * @return 在线控制板上的格子索引，按 CellManager 当前配置的格子编号
     */
    public List<Integer> getCellIndexes() {
        // Numbering comes from CellManager's current configuration, not from this service's own
        // board list, so the two must agree on board numbers.
        SerialPortConfig config = CellManager.getInstance().getConfig().getSerialPortConfig();
        List<Integer> indexes = new ArrayList<>();
        for (BoardInfo board : boards) {
            // The isOnline check in the loop condition skips every cell of an offline board.
            // Example: if the configuration lists boards [1:10, 2:8] and only board 2 is online,
            // the result is indexes 10 to 17.
            for (int i = 1; isOnline(board.getBoardNo()) && i <= board.getCellCount(); i++) {
                indexes.add(config.calculateCellIndex(board.getBoardNo(), i));
            }
        }
        return indexes;
    }

    public SerialPortRequestData createDoorControlRequest(int boardNo, int cellNo, boolean open) {
        return send(boardNo, cellNo, CommandType.COMMAND_CONTROL_DOOR, open, 1);
    }

    public SerialPortRequestData createLightRequest(int boardNo, int cellNo, boolean on) {
        return send(boardNo, cellNo, CommandType.COMMAND_CONTROL_LIGHT, on, 1);
    }

    public SerialPortRequestData createBackLightRequest(int boardNo, int cellNo, boolean on) {
        return send(boardNo, cellNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT, on, 1);
    }

    public SerialPortRequestData createDisinfectRequest(int boardNo, int cellNo, boolean on) {
        return send(boardNo, cellNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT, on, 1);
    }

    public SerialPortRequestData createHeatingRequest(int boardNo, int cellNo, boolean on) {
        return send(boardNo, cellNo, CommandType.COMMAND_CONTROL_HEATING, on, 1);
    }

    public SerialPortRequestData createDoorReadRequest(int boardNo, int cellNo) {
        return send(boardNo, cellNo, CommandType.COMMAND_READ_DOOR_STATUS, false, 1);
    }

    /**
     * @return 读取物品状态请求，协议不支持时为 null
     */
    public SerialPortRequestData createGoodsReadRequest(int boardNo, int cellNo) {
        return goodsReadable ? send(boardNo, cellNo, CommandType.COMMAND_READ_GOODS_STATUS, false, 1) : null;
    }

    /**
     * 读取控制板从 cellNo 起 length 个格子的门状态
     */
    public SerialPortRequestData createBoardReadRequest(int boardNo, int cellNo, int length) {
        return send(boardNo, cellNo, CommandType.COMMAND_READ_ALL_DOOR_STATUS, false, length);
    }

    private SerialPortRequestData send(int boardNo, int cellNo, CommandType command, boolean open, int length) {
        // Returns the queued object itself. The sender thread later fills in its results and
        // passes this same instance to onCommandResult or onCommandError.
        SerialPortRequestData data = new SerialPortRequestData(boardNo, cellNo, command, open, length);
        requests.offer(data);
        return data;
    }

    public void stop() {
        // Cleared first so that post drops any callback already queued but not yet run.
        running = false;
        if (sender != null) {
            // Interrupting wakes the sender from take or poll. The reader is not interrupted; it
            // ends when closing input makes its blocked read fail.
            sender.interrupt();
        }
        for (FileChannel channel : new FileChannel[]{input, output}) {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                Logger.logWarn(4, TAG, "关闭串口失败：" + e);
            }
        }
    }

    private void post(Runnable task) {
        mainHandler.post(() -> {
            // running is checked on the main thread when the task runs, not when it is posted, so
            // stop also cancels results already waiting in the queue.
            if (running) {
                task.run();
            }
        });
    }

    private void readLoop() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(input), StandardCharsets.US_ASCII));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                String expected = expectedReply;
                // A line that begins with the sent head is a reply, and only the rest is queued.
                // Example: after head "<version> 3 CONTROL_DOOR 5 " is sent, the line "<version> 3
                // CONTROL_DOOR 5 OK" queues "OK".
                if (expected != null && line.startsWith(expected)) {
                    replies.offer(line.substring(expected.length()).trim());
                    continue;
                }
                String[] parts = line.split(" ");
                // An unsolicited report has exactly four tokens with CHANGE third. Board and cell
                // come from the second and fourth tokens, and the first is not checked. Any other
                // unmatched line is ignored.
                if (parts.length == 4 && parts[2].equals("CHANGE")) {
                    try {
                        CellStatusUpdate update = new CellStatusUpdate(Integer.parseInt(parts[1]), Integer.parseInt(parts[3]));
                        post(() -> CellStatusDispatcher.getInstance().dispatch(update));
                    } catch (NumberFormatException e) {
                        Logger.logWarn(4, TAG, "无法识别的数据帧：" + line);
                    }
                }
            }
        } catch (IOException e) {
            // 串口已关闭
        }
    }

    private void sendLoop() {
        try {
            // 逐个询问控制板，有应答的为在线
            for (BoardInfo board : boards) {
                // Each board gets one attempt with no retries, reading cell 1's door status; a
                // board that answers within the timeout counts as online.
                if (exchange(board.getBoardNo(), CommandType.COMMAND_READ_DOOR_STATUS, 1, 1) != null) {
                    onlineBoards.add(board.getBoardNo());
                }
            }
            // Reports the 1-based cell numbers of online boards once, after every board has been
            // probed and before any queued request is sent.
            post(() -> {
                List<Integer> cellNos = new ArrayList<>();
                for (int index : getCellIndexes()) {
                    cellNos.add(index + 1);
                }
                callback.onBoardChecked(cellNos);
            });

            while (running) {
                SerialPortRequestData data = requests.take();
                // Read commands send the cell count as their argument; control commands send 1 for
                // on or open and 0 for off or close.
                int arg = data.getCommand().name().startsWith("COMMAND_READ") ? data.getCellNoLength() : (data.isOpen() ? 1 : 0);
                String reply = null;
                // Allows up to retryCount + 1 attempts. With retryCount 2, a silent board costs
                // three 500 ms waits, 1.5 s in all, before TIMEOUT.
                for (int i = 0; i <= ProtocolSettings.retryCount && reply == null; i++) {
                    reply = exchange(data.getBoardNo(), data.getCommand(), data.getCellNo(), arg);
                }
                if (reply == null) {
                    post(() -> callback.onCommandError(data, ErrorCode.TIMEOUT));
                } else if (parseReply(data, reply)) {
                    post(() -> callback.onCommandResult(data));
                } else {
                    post(() -> callback.onCommandError(data, ErrorCode.BAD_REPLY));
                }
            }
        } catch (InterruptedException e) {
            // 服务已停止
        }
    }

    /**
     * 发送一帧并等待应答
     *
     * @return 应答中的结果部分，超时为 null
     */
    private String exchange(int boardNo, CommandType command, int cellNo, int arg) throws InterruptedException {
        // Drops any late reply to an earlier timed-out frame so it cannot be taken as the answer
        // to this one.
        replies.clear();
        // The command word is the enum name without its COMMAND_ prefix, such as CONTROL_DOOR. The
        // head ends with a space, so a reply for cell 12 never matches a head for cell 1.
        String head = DeviceProfile.protocolVersion + " " + boardNo + " " + command.name().substring("COMMAND_".length()) + " " + cellNo + " ";
        // Set before writing so that a reply arriving at once is already recognised.
        expectedReply = head;
        try {
            output.write(ByteBuffer.wrap((head + arg + "\n").getBytes(StandardCharsets.US_ASCII)));
        } catch (IOException e) {
            Logger.logWarn(4, TAG, "写串口失败：" + e);
            // A write failure counts as no reply, so the sender retries and may end with TIMEOUT.
            return null;
        }
        return replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * 把应答填入请求：读取指令为状态编码列表，控制指令为 OK 或 FAIL
     *
     * @return 应答能否识别
     */
    private static boolean parseReply(SerialPortRequestData data, String reply) {
        String[] values = reply.split(" ");
        switch (data.getCommand()) {
            case COMMAND_READ_DOOR_STATUS:
            case COMMAND_READ_ALL_DOOR_STATUS:
                // Each space-separated token must be a number that fromCode maps to a status. The
                // array gets one entry per token, however many cells were asked for. Example: "1 0
                // 1" gives three statuses if every code is known.
                DoorStatus[] doors = parseCodes(values, DoorStatus::fromCode, new DoorStatus[values.length]);
                if (doors == null) {
                    return false;
                }
                data.setDoorStatusList(doors);
                data.setSuccess(true);
                return true;
            case COMMAND_READ_GOODS_STATUS:
            case COMMAND_READ_ALL_GOODS_STATUS:
                GoodsStatus[] goods = parseCodes(values, GoodsStatus::fromCode, new GoodsStatus[values.length]);
                if (goods == null) {
                    return false;
                }
                data.setGoodsStatusList(goods);
                data.setSuccess(true);
                return true;
            default:
                // A control reply must be a single token. Example: "OK" sets success and is
                // recognised; "FAIL" is recognised with success false; "OK 1" sets success but
                // returns false, which leads to BAD_REPLY.
                data.setSuccess(values[0].equals("OK"));
                return values.length == 1 && (data.isSuccess() || values[0].equals("FAIL"));
        }
    }

    /**
     * The caller allocates result at the token count, because a generic array cannot be created
     * here. Any non-number or unknown code makes the whole parse return null.
     */
    private static <T> T[] parseCodes(String[] values, IntFunction<T> fromCode, T[] result) {
        try {
            for (int i = 0; i < values.length; i++) {
                result[i] = fromCode.apply(Integer.parseInt(values[i]));
                if (result[i] == null) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
