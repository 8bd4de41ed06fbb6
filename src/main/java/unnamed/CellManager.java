/*
 * Keeps a cached CellState per configured cell (door, goods, light, disinfect light, back light,
 * heating) and links that cache to serial board services, an IoT client and an optional bar-code
 * scanner. Serial replies arrive through serialCallback. Local-read replies update the cache, send
 * feedback upstream and queue the next read. Replies to server commands are matched against
 * pending lists keyed by request id, and the IoT message is answered only when all of them are
 * back. IoT messages are dispatched by command number into cell control requests, status reports,
 * bar-code bindings or bulk test routines. start (or reinitialize, which stops first) must run
 * before nearly every other method, since it sets config, cells and the services; several Handlers
 * on the creating thread drive delayed light-off, door-close and stepwise test actions.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ipinyuan.communication.base.IotApplication;
import net.ipinyuan.communication.error.ErrorCode;
import net.ipinyuan.communication.iot.model.IotCell;
import net.ipinyuan.communication.iot.model.IotDevice;
import net.ipinyuan.communication.iot.model.IotRequestData;
import net.ipinyuan.communication.library.utils.AndroidUtils;
import net.ipinyuan.communication.library.utils.StringUtils;
import net.ipinyuan.communication.serialport.model.BoardInfo;
import net.ipinyuan.communication.serialport.model.CommandResult;
import net.ipinyuan.communication.serialport.model.SerialPortConfig;
import net.ipinyuan.communication.serialport.model.SerialPortRequestData;
import net.ipinyuan.communication.serialport.model.SerialPortServiceConfig;
import net.ipinyuan.communication.serialport.model.SingleCellCommand;
import net.ipinyuan.communication.serialport.utils.SerialPortUtils;
import net.ipinyuan.communication.timer.TransactionTimer;

/**
 * 处理事务核心类 Singleton
 */
public class CellManager {

    /**
     * 日志标签
     */
    private static final String TAG = CellManager.class.getName();

    /**
     * 最小格子索引
     */
    private final int MIN_INDEX = 0;

    /**
     * 本地读取格子状态间隔：1000毫秒
     * 读取格子状态任务接口时间超时 5000 毫秒
     */
    private final int LOCAL_READ_INTERVAL_MS = 1000;
    private final int READ_TIMEOUT_MS = 5000;

    /**
     * 读取超时次数
     */
    private int cellReadTimeoutCount = 0;

    /**
     * 格子开门15秒超时
     * 开门15秒未关门关闭格子
     */
    private final int DOOR_OPEN_DELAY_MS = 15000;
    /**
     * Used by handleGoodsStatusChange when goods status changes while the door status is 1;
     * DOOR_OPEN_DELAY_MS is used when the door status itself turns 1 while goods status is 2.
     */
    private final int DOOR_CLOSE_DELAY_MS = 15000;

    /**
     * 单例模式
     */
    private static CellManager instance;
    /**
     * The instance is created on the first call. Its constructor builds serialCallback, passes
     * IotApplication.getInstance() to DeviceStore and loads the stored cell bindings, so that
     * application object is needed by then.
     */
    public static CellManager getInstance(){
        if (instance == null) {
            instance = new CellManager();
        }
        return instance;
    }

    /**
     * 是否正在运行
     * @return
     */
    public boolean isStarted(){
        // Set true at the end of start. reinitializeWithService clears it before calling start
        // again, which makes start take its full path.
        return started;
    }


    /**
     * 串口读写错误次数
     */
    private int errorCount;

    /**
     * errorCount rises once per onCommandError call, and only this method clears it; start and
     * stop leave it alone.
     */
    public void resetErrorCount(){
        errorCount = 0;
    }

    public int getErrorCount(){
        return errorCount;
    }

    /**
     * 是否是第一次读取格子状态
     */
    private boolean boardChecked;

    /**
     * 设备信息配置
     */
    private DeviceStore deviceStore;

    /**
     * 串口服务，如果配置文件中有多个串口服务配置，则有多个串口服务
     */
    private List<BoardService> services;

    /**
     * 串口服务Map，如果配置文件中有多个串口服务配置，则有多个串口服务
     */
    private Map<String, BoardService> servicesByPort;

    /**
     * 扫码器
     */
    private BarCodeScanner scanner;

    /**
     * Iot客户端
     */
    private IotClient iotClient;

    /**
     * 业务逻辑配置信息
     */
    private TransactionConfig config;

    /**
     * 格子门锁、物品状态
     */
    private CellState[] cells;

    /**
     * 状态回调分发器
     */
    private CellStatusDispatcher dispatcher;

    /**
     * 串口通讯服务状态监听器
     */
    private SerialCallback serialCallback;

    /**
     * 串口服务请求数据
     */
    private List<SerialPortRequestData> serverRequests;

    /**
     * IOT请求
     */
    private List<IotMessage> iotRequests;

    /**
     * IOT请求Map
     */
    private Map<String, IotMessage> iotRequestsById;

    /**
     * 串口服务请求数据Map，所有请求都添加到来请求Map中，处理完后从Map中移除
     */
    private Map<String, List<SerialPortRequestData>> pendingRequestsById;

    /**
     * 本地读取串口数据（每个格子）
     */
    private List<SerialPortRequestData> localReadRequests;

    /**
     * 格子编号对应的业务编号
     */
    private Map<Integer, String> cellRequestIds;

    /**
     * 门状态发生变化的格子索引
     */
    private List<Integer> pendingCellIndexes;

    /**
     * 事务定时器
     */
    private TransactionTimer transactionTimer;

    /**
     * 本地读取数据状态次数
     */
    private int localReadStatusCount;

    /**
     * 是否调试模式
     */
    private boolean debugMode;

    /**
     * 格子绑定信息
     */
    private CellBindings cellBindings;

    /**
     * 条码对应的格子编号列表
     */
    private Map<String, List<Integer>> boardCellIndexes;

    /**
     * JSON 解析类
     */
    private Gson gson;

    /**
     * 忙状态监听器
     */
    public BusyListener busyListener;

    /**
     * 设备名称在配置文件中的属性
     */
    private static final String DEVICE_NAME_KEY = "DeviceName";

    /**
     * Iot 客户端监听器
     */
    private IotClient.IotClientListener iotListener = new IotClient.IotClientListener() {
        @Override
        public void onConnectStatusChanged(boolean connected) {
            for (CellListener l : listeners) {
                l.onIotConnectStatusChanged(connected);
            }
        }

        @Override
        public void onIotMessage(IotMessage message) {
            // A message equal to one in iotRequests is a reply to something this device sent. Any
            // other message is treated as a server command: it is added to iotRequests as well,
            // then handed to handleIotCommand.
            if (message == null) {
                return;
            }

            // 发起的消息
            if (iotRequests.contains(message)) {
                // 找到发起的消息
                IotRequestData data = message.getData();
                // Matching relies on IotMessage.equals. The reply's code and msg are copied onto
                // the stored request before that request is removed, so listeners see the server's
                // result on the original data.
                IotMessage sentMessage = iotRequests.get(iotRequests.indexOf(message));
                sentMessage.getData().setCode(data.getCode());
                sentMessage.getData().setMsg(data.getMsg());

                iotRequests.remove(sentMessage);

                // 扫码反馈消息
                if (sentMessage.getData().getCommand() == 5 &&
                        (sentMessage.getData().getBusinessCode().equals("1008") || sentMessage.getData().getBusinessCode().equals("1009"))) {
                    // Only replies to command 5 with business code 1008 or 1009 reach listeners.
                    // These are the codes reportScanCode uses for every type other than 3 and 4;
                    // other replies are just removed from the list.
                    IotRequestData request = sentMessage.getData();
                    notifyCodeFeedback(request);
                }
            } else {
                // 服务器下发的消息
                iotRequests.add(message);

                // 处理命令
                handleIotCommand(message);
            }
        }

        // Send results are not tracked here; a request stays in iotRequests until a matching reply
        // arrives in onIotMessage.
        @Override
        public void onMessageSent(IotMessage message, boolean success) {

        }
    };

    /**
     * 熄灭照明灯的指令延迟12秒
     * 熄灭后厨灯的指令延迟12秒
     */
    private final int MSG_BACK_LIGHT_OFF = 1;
    private final int MSG_LIGHT_OFF = 2;
    /**
     * Used by applyCellCommands for both kinds of off message, and only under protocol version 1:
     * 12000 ms after a door open or a back-light open.
     */
    private final long BOARD_DELAY_MS = 12000;
    @SuppressLint("HandlerLeak")
    private Handler boardCellHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.obj must be an Intent carrying a BoardCellNo under "boardCellNo". Both message
            // kinds switch something off, and only while the board is online:
            // MSG_BACK_LIGHT_OFF the back light, MSG_LIGHT_OFF the light.
            Intent intent = (Intent) msg.obj;
            BoardCellNo no = (BoardCellNo) intent.getSerializableExtra("boardCellNo");
            // The board-relative pair is turned into the configuration's overall cell number only
            // to choose the service; the request itself is built from the board-relative numbers.
            int cellNo = getCellNo(no.getBoardNo(), no.getCellNo());
            BoardService service = getServiceForCell(cellNo);
            if (msg.what == MSG_BACK_LIGHT_OFF) {
                if (service.isOnline(no.getBoardNo())) {
                    // The created request is flagged as a local read. Its reply therefore goes
                    // through the local-read branch of onCommandResult rather than the
                    // server-request matching.
                    service.createBackLightRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
                }
            } else if (msg.what == MSG_LIGHT_OFF) {
                if (service.isOnline(no.getBoardNo())) {
                    service.createLightRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
                }
            }
        }
    };

    /**
     * 扫码监听器
     */
    private BarCodeScanner.ScanListener scanListener = new BarCodeScanner.ScanListener() {
        @Override
        public void onScan(String barCode) {
            // Scans are dropped until start has created the IoT client. Listeners get the raw
            // code; sending it upstream is a separate call to reportScanCode.
            if (iotClient == null) {
                return;
            }

            for (CellListener listener : listeners) {
                listener.onScanCode(barCode);
            }
        }
    };

    /**
     * 测试开门步进索引
     */
    private int testDoorIndex;

    /**
     * 测试开门间隔时间：500毫秒
     */
    private Handler doorTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // testDoorStep reposts what = 0 itself, so the chain keeps running until testDoorIndex
            // reaches the cell count.
            testDoorStep();
        }
    };

    /**
     * 测试照明灯次数
     * 测试照明灯亮灭
     */
    private int testLightCount;
    private boolean testOn;
    private Handler lightTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The count is raised before the step, so stepLightsPulse addresses the next cell
            // number. testLightsPulse resets it to 0 and makes the first call itself.
            testLightCount++;
            stepLightsPulse();
        }
    };

    /**
     * 依次测试照明灯序号
     */
    private int lightSequenceIndex;

    /**
     * 依次测试照明灯间隔：1000毫秒
     */
    private Handler lightSequenceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // stepLightsSequence clears and reposts what = 0 on each call, so at most one step is
            // ever waiting.
            stepLightsSequence();
        }
    };

    /**
     * 测试消毒灯索引
     */
    private int disinfectTestIndex;

    /**
     * 测试消毒灯时间：1000毫秒
     */
    private Handler disinfectTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Same pattern as the light sequence: stepDisinfectTest clears pending what = 0
            // messages and posts the next one itself.
            stepDisinfectTest();
        }
    };

    /**
     * 测试后厨灯索引
     */
    private int backLightTestIndex;

    /**
     * 测试后厨灯时间
     */
    private Handler backLightTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // stepBackLightTest reposts what = 0 after each step until backLightTestIndex passes
            // the cell count.
            stepBackLightTest();
        }
    };

    /**
     * 测试加热索引：格子
     */
    private int heatingTestIndex;

    /**
     * 测试加热Handler：间隔1秒
     */
    private Handler heatingTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // stepHeatingTest posts the next what = 0 message LOCAL_READ_INTERVAL_MS later until
            // heatingTestIndex reaches the cell count.
            stepHeatingTest();
        }
    };

    /**
     * 定时器监听器
     */
    private TransactionTimer.TransactionTimerListener timerListener = new TransactionTimer.TransactionTimerListener() {

        @Override
        public void onLocalReadStatus() {
            // Each tick starts a full read sweep through readCellStatus.
            Log.d(TAG, "onLocalReadStatus");
            // 间隔1秒后读取格子状态
            localReadStatusCount++;
            // localReadStatusCount is never reset. Every 1000th tick goes to Logger at level 3,
            // and the other multiples of 100 only to Logcat; for example 2000 goes to Logger and
            // 2100 to Log.d.
            if (localReadStatusCount % 1000 == 0) {
                Logger.log(3, TAG,"读取格子状态次数：" + localReadStatusCount + "次");
            } else if (localReadStatusCount % 100 == 0) {
                Log.d(TAG, "读取格子状态次数：" + localReadStatusCount + "次");
            }
            readCellStatus();
        }

        // Restarts the whole read sweep first, then counts the event as a read timeout.
        @Override
        public void onReadCellStatus() {
            Log.d(TAG, "onReadCellStatus");
            readCellStatus();

            // The counter only grows. Every 100th value is written through Logger, and all others
            // go only to Logcat.
            ++cellReadTimeoutCount;
            if (cellReadTimeoutCount % 100 == 0) {
                Logger.log(3, TAG,"读取格子状态超时：" + cellReadTimeoutCount + "次");
            } else {
                Log.d(TAG, "读取格子状态超时：" + cellReadTimeoutCount + "次");
            }
        }

        @Override
        public void onSchedule() {

        }

    };

    /**
     * Returns null until start or reinitialize has run.
     */
    public TransactionConfig getConfig() {
        return config;
    }

    /**
     * 状态变更监听器
     */
    private List<CellListener> listeners;

    /**
     * 私有构造方法
     */
    private CellManager() {
        // 事务请求队列
        serverRequests = new ArrayList<>();
        // These collections are created once per instance and are not rebuilt by start or stop.
        // Pending server requests, stored IoT messages and business ids per cell therefore carry
        // over a restart; only services and servicesByPort are replaced.
        iotRequests = new ArrayList<>();
        listeners = new ArrayList<>();

        // 初始化Map
        iotRequestsById = new HashMap<>();
        pendingRequestsById = new HashMap<>();

        // 本地需要读取格子信息，只把需要读取的内容添加进请求队列
        localReadRequests = new ArrayList<>();
        cellRequestIds = new HashMap<>();

        // 门状态发生变化的格子列表
        pendingCellIndexes = new ArrayList<>();

        // 本地配置
        deviceStore = new DeviceStore(IotApplication.getInstance());

        // 串口通讯服务
        servicesByPort = new HashMap<>();
        services = new ArrayList<>();

        // 事务定时器
        transactionTimer = new TransactionTimer(timerListener);

        // 服务状态监听器
        serialCallback = new SerialCallback() {
            // Every serial reply arrives here. The overall cell number is computed only to find a
            // service, and a reply whose cell falls in no configured service range is dropped
            // after a warning.
            @Override
            public void onCommandResult(SerialPortRequestData data) {
                if (data == null) {
                    return;
                }

                int cellNo = getCellNo(data.getBoardNo(), data.getCellNo());
                BoardService service = getServiceForCell(cellNo);
                if (service == null) {
                    Logger.logWarn(3, TAG, "cellNo = " + cellNo + ", boardNo = " + data.getBoardNo() + ", cellNo = " + data.getCellNo() + ", serial port service is null");
                    return;
                }

                // On success, control replies for light, heating, disinfect light and back light
                // update the cached CellState, with open giving 1 and closed giving 2. Status read
                // replies are stored later by saveCellStatus.
                if (data.isSuccess()) {
                    // 单个格子控制状态
                    if (data.getCommand() == CommandType.COMMAND_CONTROL_LIGHT) {
                        // 照明灯控制指令
                        int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNo());
                        // Indexes outside 0 to cellCount - 1 only log a warning, so a reply for an
                        // unconfigured cell never touches cells.
                        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                            CellState state = cells[cellIndex];
                            state.setLight((data.isOpen()) ? 1 : 2);
                        } else {
                            Logger.logWarn(4, TAG, "接收控制灯指令返回 格子索引错误，cellIndex = " + cellIndex);
                        }

                    } else if (data.getCommand() == CommandType.COMMAND_CONTROL_HEATING) { // 加热指令
                        int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNo());
                        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                            cells[cellIndex].setHeating((data.isOpen()) ? 1 : 2);
                        } else {
                            Logger.logWarn(4, TAG, "接收控制加热指令返回 格子索引错误，cellIndex = " + cellIndex);
                        }
                    } else if (data.getCommand() == CommandType.COMMAND_CONTROL_DISINFECT_LIGHT) { // 消毒指令
                        int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNo());
                        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                            cells[cellIndex].setDisinfectLight((data.isOpen()) ? 1 : 2);
                        } else {
                            Logger.logWarn(4, TAG, "接收控制消毒灯指令返回 格子索引错误，cellIndex = " + cellIndex);
                        }
                    } else if (data.getCommand() == CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT) { // 信号灯指令
                        int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNo());
                        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                            CellState state = cells[cellIndex];
                            state.setBackLight((data.isOpen()) ? 1 : 2);
                        } else {
                            Logger.logWarn(4, TAG, "接收控制信号灯指令返回 格子索引错误，cellIndex = " + cellIndex);
                        }
                    }
                }

                // 处理转发请求
                // 本地读取状态返回
                if (data.isLocalRead()) {
                    // A failed local read is requested again with the same board, range and
                    // command, and nothing is saved. After a successful one the reply is saved and
                    // handled, then requestLocalRead queues the next read with the same arguments,
                    // so reads keep cycling while replies come back.
                    if (!data.isSuccess()) {
                        requestLocalRead(data.getBoardNo(), data.getCellNoStartIndex(), data.getCellNoLength(), data.getCommand());
                        return;
                    }

                    // Replies are matched to queued reads by equality. The start index and length
                    // from the queued copy are copied onto the reply so saveCellStatus addresses
                    // the right cells; for example, a protocol 6 read of board cells 7 to 12 keeps
                    // start 7 and length 6.
                    if (localReadRequests.contains(data)) {
                        SerialPortRequestData request = localReadRequests.get(localReadRequests.indexOf(data));
                        data.setCellNoStartIndex(request.getCellNoStartIndex());
                        data.setCellNoLength(request.getCellNoLength());
                    }

                    // 保存本地读取到的格子状态
                    saveCellStatus(data);

                    // 处理本地读取
                    handleLocalReadData(data);

                    // 继续读取下一个格子信息
                    requestLocalRead(data.getBoardNo(), data.getCellNoStartIndex(), data.getCellNoLength(), data.getCommand());
                } else {
                    // Server-issued requests are recognised by equality with an entry in
                    // serverRequests. The stored entry's server request id is copied onto the
                    // reply, the entry is removed, and the reply is counted against its pending
                    // group.
                    if (serverRequests.contains(data)) { // 服务器下发指令
                        // 服务器下发指令
                        Logger.log(1, TAG, "执行服务器指令：" + data.getCommand() + ((data.isSuccess()) ? "成功" : "失败"));
                        data.setServerRequestId(serverRequests.get(serverRequests.indexOf(data)).getServerRequestId());
                        serverRequests.remove(data);

                        // 事务需要等待的格子全部都返回成功后再反馈
                        if (StringUtils.isNotEmpty(data.getServerRequestId())) {
                            // Requests carrying an empty server request id skip the pending
                            // bookkeeping, so no IoT answer is triggered for them from here.
                            removePendingRequest(data);
                        }
                    } else if (data.getCommand() == CommandType.COMMAND_READ_ALL_DOOR_STATUS) {
                        // 门状态查询指令
                        notifyDoorStatusRead(data.getDoorStatusList(), data.getDoorStatusCount());
                    } else if (data.getCommand() == CommandType.COMMAND_READ_ALL_GOODS_STATUS) {
                        // 物品状态查询指令
                        notifyGoodsStatusRead(data.getGoodsStatusList(), data.getGoodsStatusCount());
                    }
                }
            }

            /**
             * 命令执行出错回调方法
             * @param data 命令消息引用数据
             * @param errorCode 错误码
             */
            @Override
            public void onCommandError(SerialPortRequestData data, ErrorCode errorCode) {
                // Every error is counted. Local status reads (single or all door or goods) are
                // dropped from localReadRequests and requested again at once. Other local
                // requests, such as test light toggles, are only counted and logged, while failed
                // non-local requests are reported upstream as exceptions.
                ++errorCount;

                Logger.logWarn(3, TAG, "串口通讯异常：本地读取 = " + data.isLocalRead() + "错误信息为：" + errorCode.getErrorMessage() + "，指令：" + data.getCommand() + "，控制板编号：" + data.getBoardNo() + "，格子编号：" + data.getCellNo());

                // Without this re-request a failed read would end the cycle, because the next read
                // is normally queued from the success path in onCommandResult.
                if (data.isLocalRead()) {
                    if (data.getCommand() == CommandType.COMMAND_READ_GOODS_STATUS || data.getCommand() == CommandType.COMMAND_READ_DOOR_STATUS || data.getCommand() == CommandType.COMMAND_READ_ALL_GOODS_STATUS || data.getCommand() == CommandType.COMMAND_READ_ALL_DOOR_STATUS) {
                        localReadRequests.remove(data);
                        requestLocalRead(data.getBoardNo(), data.getCellNoStartIndex(), data.getCellNoLength(), data.getCommand());
                    }
                } else {
                    reportException(errorCode.getErrorMessage());
                }
            }

            @Override
            public void onBoardChecked(List<Integer> cellNos) {
                notifyBoardChecked(cellNos);

                // Only the first board check after each start starts reading; later checks just
                // notify listeners.
                if (!boardChecked) {
                    readCellStatus();
                    boardChecked = true;
                }
            }
        };

        // 读取格子绑定配置
        loadConfig();
    }

    /**
     * 读取格子绑定配置
     */
    private void loadConfig() {
        // 从本地读取配置信息
        String json = deviceStore.loadCellBindingsJson();
        // IDENTITY naming maps JSON keys to Java field names unchanged. The same Gson instance is
        // kept in the field and reused when bindings are saved.
        gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
        // The stored JSON is first parsed to a JsonObject, then mapped to CellBindings. A null
        // result, or a null binding list, is replaced with an empty one, so later code can always
        // iterate the bindings.
        JsonObject obj = gson.fromJson(json, JsonObject.class);
        cellBindings = gson.fromJson(obj, CellBindings.class);
        if (cellBindings == null) {
            cellBindings = new CellBindings();
        }
        if (cellBindings.getBindings() == null) {
            cellBindings.setBindings(new ArrayList<>());
        }

        // bindBarCode rebuilds this grouping after each change, so it stays in step with
        // cellBindings.
        boardCellIndexes = groupBindingsByBarCode(cellBindings);
    }

    /**
     * 保存绑定信息配置信息
     *
     * @param bindings 格子绑定信息
     */
    private void saveCellBindings(List<CellBinding> bindings) {
        // Replaces the whole binding list and writes all bindings back as one JSON document
        // through DeviceStore.
        cellBindings.setBindings(bindings);

        // 保存配置信息
        deviceStore.saveCellBindingsJson(gson.toJson(cellBindings));
    }

    /**
     * 获取处理所引起的单个格子指令的串口通讯服务
     *
     * @param cellNo 格子编号
     * @return 串口服务
     */
    private BoardService getServiceForCell(int cellNo) {
        // With exactly one service, every cell number maps to it regardless of range.
        if (services.size() == 1) {
            return services.get(0);
        }

        // Each service config covers cell numbers from startCellNo up to, but not including,
        // startCellNo + cellCount; start 25 with count 24 covers 25 to 48. The first matching
        // config wins, and a number outside every range gives null.
        for (SerialPortServiceConfig sc : config.getSerialPortConfig().getSerialPortServiceConfigList()) {
            if (cellNo >= sc.getStartCellNo() && cellNo < sc.getStartCellNo() + sc.getCellCount()) {
                return servicesByPort.get(sc.getSerialPort());
            }
        }

        return null;
    }

    /**
     * 是否已启动标志
     */
    private boolean started;

    /**
     * 停止处理逻辑
     */
    public void stop() {
        // Does nothing unless started. It stops and forgets every service, closes the scanner if
        // one was created, closes the IoT client and cancels both read timers; the started flag
        // itself is cleared by reinitializeWithService.
        if (started) {
            // 停止串口服务，关闭扫码器与Iot客户端
            for (BoardService service : services) {
                service.stop();
            }
            services.clear();
            servicesByPort.clear();

            if (scanner != null) {
                scanner.close();
            }
            iotClient.close();

            // 停止本地读取等定时器
            stopLocalReadTimer();
            cancelReadTimeout();
        }
    }

    /**
     * 创建业务处理配置
     * @return
     */
    private TransactionConfig createDefaultConfig() {
        return new TransactionConfig();
    }

    /**
     * 重新初始化处理逻辑
     *
     * @param config 业务逻辑处理配置
     *               null时创建默认配置处理
     */
    public void reinitialize(TransactionConfig config) {
        reinitializeWithService(config, null);
    }

    /**
     * 重新初始化处理逻辑
     *
     * @param config       业务逻辑处理配置
     * @param customService 自定义串口通讯服务
     */
    public void reinitializeWithService(TransactionConfig config, BoardService customService) {
        // 停止处理逻辑
        stop();
        if (config == null) {
            // 创建默认配置
            config = createDefaultConfig();
        }
        this.config = config;
        Logger.log(3, TAG, "重新初始化事务处理，配置信息为：" + config.toString());

        // 开始处理业务逻辑
        started = false;
        // Clearing started first makes start build everything. Otherwise start would see started
        // still true and call back into this method.
        start(config, customService);
    }

    /**
     * 处理业务逻辑
     *
     * @param config 业务逻辑配置信息
     * @param customService 自定义串口通讯服务
     */
    public void start(TransactionConfig config, BoardService customService) {
        // When already running, start hands over to reinitializeWithService, which stops
        // everything, clears started and calls start again. A second start therefore always
        // rebuilds from the new config.
        if (started) {
            Logger.logDebug(3, TAG, "事务已启动，重新初始化事务");

            // 重新初始化处理业务逻辑
            reinitializeWithService(config, customService);
            return;
        }

        // 事务配置信息
        if (config == null) {
            // 创建默认配置
            config = createDefaultConfig();
        }
        Logger.logDebug(3, TAG, "启动事务处理，配置信息为：" + config.toString());
        this.config = config;

        // 串口通讯服务
        servicesByPort = new HashMap<>();
        // Fresh collections are created rather than cleared; on the reinitialize path stop has
        // already cleared the old ones.
        services = new ArrayList<>();
        // Reset so the first onBoardChecked after this start triggers readCellStatus again.
        boardChecked = false;

        // 重试发送指令次数
        ProtocolSettings.retryCount = this.config.getRetryCount();

        // 格子总数
        cells = new CellState[config.getCellCount()];
        // cells gets one entry per configured cell, and entry i carries the cell number from
        // convertCellIndexToCellNo. Later code bounds-checks indexes against
        // config.getCellCount(), which is the length used here.
        for (int i = 0; i < cells.length; i++) {
            CellState state = new CellState();
            state.setCellNo(getCellNoOfIndex(i));
            cells[i] = state;
        }

        // 设置通信协议版本号
        DeviceProfile.protocolVersion = config.getProtocolVersion();

        // 初始化串口通讯服务
        BoardService service = customService;
        // A supplied custom service replaces protocol selection entirely and is registered under
        // the config's serial port. Otherwise the protocol version picks the implementation, and
        // any version outside 2 to 6 falls to ProtocolV1Service.
        if (service == null) {
            switch (config.getProtocolVersion()) {
                case 6:
                    service = new ProtocolV6Service(serialCallback, config.getSerialPort(), config.getBaudRate(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
                case 5:
                    service = new ProtocolV5Service(serialCallback, config.getSerialPort(), config.getBaudRate(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
                case 4:
                    service = new ProtocolV4Service(serialCallback, config.getSerialPort(), config.getBaudRate(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
                case 3:
                    // Only protocol 3 can run several ports. When service configs are present, it
                    // creates one ProtocolV3Service per config at a fixed 115200 baud, keyed by
                    // that config's port, and leaves service null so the single registration below
                    // is skipped.
                    if (config.getSerialPortConfig().getSerialPortServiceConfigList() != null && config.getSerialPortConfig().getSerialPortServiceConfigList().size() > 0) {
                        for (SerialPortServiceConfig sc : config.getSerialPortConfig().getSerialPortServiceConfigList()) {
                            ProtocolV3Service pService = new ProtocolV3Service(serialCallback, sc.getSerialPort(), 115200, sc.getBoardInfoList());
                            services.add(pService);
                            servicesByPort.put(sc.getSerialPort(), pService);
                        }
                        service = null;
                    } else {
                        service = new ProtocolV3Service(serialCallback, config.getSerialPort(), config.getBaudRate(), config.getSerialPortConfig().getAllBoardInfoList());
                    }
                    break;
                case 2:
                    service = new ProtocolV2Service(serialCallback, config.getSerialPort(), config.getBaudRate(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
                case 1:
                default:
                    service = new ProtocolV1Service(serialCallback, config.getSerialPort(), config.getBaudRate(), config.getSerialPortConfig().getAllBoardInfoList());
                    break;
            }
        }

        // A single service is registered under config.getSerialPort(), which is the key
        // servicesByPort lookups use in that case.
        if (service != null) {
            services.add(service);
            servicesByPort.put(config.getSerialPort(), service);
        }

        // 初始化扫码器
        if (config.isScannerEnabled()) {
            scanner = new BarCodeScanner(config.getScannerPort(), config.getScannerBaudRate());
            scanner.setScanListener(scanListener);
        }

        // 初始化Iot客户端
        iotClient = new IotClient(iotListener);

        // 更新格子列表显示到屏幕上
        notifyCellsChanged();

        // 初始化回调，反馈位置信息；只注册一次，重新启动时不再重复注册
        if (dispatcher == null) {
            // The callback is added only on the first start, because dispatcher stays non-null
            // afterwards. Each update's board and cell numbers are passed to reportLocation.
            dispatcher = CellStatusDispatcher.getInstance();
            dispatcher.addStatusCallback(new CellStatusDispatcher.StatusCallback() {
                @Override
                public void onCellStatusUpdate(CellStatusUpdate status) {
                    reportLocation(status.getBoardNo(), status.getCellNo());
                }
            });
        }

        // 标记为已启动事务
        started = true;
    }

    /**
     * 通知格子列表发生变化
     */
    private void notifyCellsChanged() {
        // Listeners get the live cells array rather than a copy, so later updates show through the
        // same reference.
        for (CellListener l : listeners) {
            l.onCellStatusChanged(cells);
        }
    }

    /**
     * 启动处理逻辑
     *
     * @param config 业务逻辑配置信息
     */
    public void start(TransactionConfig config) {
        start(config, null);
    }

    /**
     * 启动本地读取格子状态定时器，间隔为1000毫秒
     */
    private void startLocalReadTimer() {
        transactionTimer.startLocalReadStatusTimer(LOCAL_READ_INTERVAL_MS);
    }

    /**
     * 停止本地读取格子状态定时器
     */
    private void stopLocalReadTimer() {
        transactionTimer.cancelLocalReadStatusTimer();
    }

    /**
     * 串口通讯服务回调函数
     *
     * @return
     */
    public SerialCallback getSerialCallback() {
        // Exposes the same callback the built-in services receive, so a custom service passed to
        // start can report into this manager.
        return serialCallback;
    }

    /**
     * 门状态发生读取
     *
     * @param status 门读取状态
     * @param count  格子数量
     */
    private void notifyDoorStatusRead(final DoorStatus[] status, final int count) {
        // Called only for non-local read-all door replies; listeners get the raw status array and
        // its count.
        for (final CellListener l : listeners) {
            l.onDoorStatusRead(status, count);
        }
    }

    /**
     * 物品状态发生读取
     *
     * @param status 物品读取状态
     * @param count  格子数量
     */
    private void notifyGoodsStatusRead(final GoodsStatus[] status, final int count) {
        for (final CellListener l : listeners) {
            l.onGoodsStatusRead(status, count);
        }
    }

    /**
     * 格子状态改变
     *
     * @param cellNos 格子编号列表
     */
    private void notifyBoardChecked(final List<Integer> cellNos) {
        for (final CellListener l : listeners) {
            l.onBoardChecked(cellNos);
        }
    }

    /**
     * 标记为需要读取格子门状态
     *
     * @param cellNo 格子编号
     */
    private void markDoorReadPending(int cellNo) {
        // Used when a board is offline: no request is sent. The cell only gets a read deadline one
        // LOCAL_READ_INTERVAL_MS ahead and its last-read time set to now; a call at 10000 ms sets
        // the deadline to 11000 ms.
        BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_READ_DOOR_STATUS);
        int index = getCellIndex(no.getBoardNo(), no.getCellNo());

        CellState state = cells[index];
        long now = Calendar.getInstance().getTimeInMillis();
        state.setReadDeadline(now + LOCAL_READ_INTERVAL_MS);
        state.setLastReadTime(now);
    }

    /**
     * 处理本地读取
     *
     * @param data 数据
     */
    private void handleLocalReadData( SerialPortRequestData data) {
        // Only the four status-read commands are handled; other local replies, such as light
        // toggles, pass through without effect here.
        if (data.getCommand() == CommandType.COMMAND_READ_GOODS_STATUS ||
                data.getCommand() == CommandType.COMMAND_READ_DOOR_STATUS ||
                data.getCommand() == CommandType.COMMAND_READ_ALL_DOOR_STATUS ||
                data.getCommand() == CommandType.COMMAND_READ_ALL_GOODS_STATUS ) {
            localReadRequests.remove(data);

            // pendingCellIndexes is copied before iterating. It is filled only under protocol 4,
            // by handleDoorStatusChange, and cleared at the start of each saveCellStatus, so it
            // holds the cells whose door changed in the reply just saved.
            List<Integer> readList = new ArrayList<>();
            readList.addAll(pendingCellIndexes);

            // 门状态为3或4的格子反馈关门状态
            for (Integer cellIndex : readList) {
                if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                    // For those cells, door status 3 or 4 sends the closed feedback. Protocol 4
                    // thus sends door feedback here, while other protocols send it directly from
                    // handleDoorStatusChange.
                    if (cells[cellIndex].getDoorStatus() == 3 ||  cells[cellIndex].getDoorStatus() == 4) {
                        feedbackDoorClosed(cellIndex);
                    }
                } else {
                    Logger.logWarn(4, TAG, "handleLocalReadReceiveData 格子索引错误，cellIndex = " + cellIndex);
                }
            }

            // 本地读取完毕
            if (localReadRequests.size() == 0) {
                // The read-busy flag is cleared and the cell list redrawn only when
                // localReadRequests has become empty after this removal.
                if (busyListener != null) {
                    busyListener.onReadBusy(false);
                }

                // 拼接格子状态信息
                StringBuilder sb = new StringBuilder();
                int index = 0;
                for (CellState state : cells) {
                    sb.append("No.").append(index + 1).append(" 门状态为：").append(state.getDoorStatusText()).append(" 物品状态为：").append(state.getGoodsStatusText()).append("\n");
                    ++index;
                }

                // 更新格子列表显示到屏幕上
                notifyCellsChanged();
            }
        }
    }

    /**
     * 获取格子状态列表
     *
     * @return 格子信息列表
     */
    public CellState[] getCells() {
        // Returns the live array, or null before the first start.
        return cells;
    }

    /**
     * 本地读取消息
     *
     * @param boardNo       控制板编号
     * @param cellNo        格子编号
     * @param length        读取个数
     * @param commandType   读取类型
     */
    private void requestLocalRead(int boardNo, int cellNo, int length, CommandType commandType) {
        // 取消超时
        cancelReadTimeout();
        // Cancelling and then starting the timer opens a fresh READ_TIMEOUT_MS window on every
        // call. The timeout therefore fires only after 5000 ms pass without another read being
        // requested.
        startReadTimeout();

        // Protocols 1, 2 and 6 read the same board range again in one request. The others queue a
        // single door read, or a goods read if local read is enabled, for one cell, depending on
        // which command just finished.
        if (config.getProtocolVersion() == 1 || config.getProtocolVersion() == 2 || config.getProtocolVersion() == 6) {
            requestCellRead(boardNo, cellNo, length);
        } else {
            BoardService service = getServiceForCell(getCellNo(boardNo, cellNo));
            // With the board offline no request is queued; the cell only gets its read deadline
            // updated.
            if (service.isOnline(boardNo)) {
                if (commandType == CommandType.COMMAND_READ_DOOR_STATUS) {
                    // 创建读取门状态控制命令请求
                    SerialPortRequestData data = service.createDoorReadRequest(boardNo, cellNo);
                    if (data != null) {
                        data.setLocalRead(true);
                        localReadRequests.add(data);
                    }
                }

                if (config.isLocalReadEnabled() && commandType == CommandType.COMMAND_READ_GOODS_STATUS && service.isOnline(boardNo)) {
                    // 创建读取物品状态命令请求
                    SerialPortRequestData data = service.createGoodsReadRequest(boardNo, cellNo);
                    if (data != null) {
                        data.setLocalRead(true);
                        localReadRequests.add(data);
                    }
                }
            } else {
                markDoorReadPending(getCellNo(boardNo, cellNo));
            }
        }
    }

    /**
     * 本地读取
     *
     * @param boardNo 控制板编号
     * @param cellNo  格子编号
     * @param length  读取个数
     */
    private void requestCellRead(int boardNo, int cellNo, int length) {
        // Queues one range read for the board and stores the start and length on the request
        // itself, so onCommandResult can copy them back onto the reply. Nothing is queued while
        // the board is offline.
        BoardService service = getServiceForCell(cellNo);
        if (service.isOnline(boardNo)) {
            // 创建读取门状态控制命令请求
            SerialPortRequestData data = service.createBoardReadRequest(boardNo, cellNo, length);
            data.setLocalRead(true);
            data.setCellNoStartIndex(cellNo);
            data.setCellNoLength(length);
            localReadRequests.add(data);
        }
    }

    /**
     * Used for protocol 1. Each lock board is read in full starting from its board cell 1. The
     * service is chosen by one more than the index of that board's cell 1 (index 24 gives 25), and
     * that same value is stored as the start index.
     */
    private void requestBoardRead(List<BoardInfo> boardInfos) {
        for (BoardInfo boardInfo : boardInfos) {
            BoardService service = getServiceForCell(getCellIndex(boardInfo.getBoardNo(), 1) + 1);
            if (service.isOnline(boardInfo.getBoardNo())) {
                // 创建读取门状态控制命令请求
                SerialPortRequestData data = service.createBoardReadRequest(boardInfo.getBoardNo(), 1, boardInfo.getCellCount());
                data.setLocalRead(true);
                data.setCellNoStartIndex(getCellIndex(boardInfo.getBoardNo(), 1) + 1);
                data.setCellNoLength(boardInfo.getCellCount());
                localReadRequests.add(data);
            }
        }
    }

    /**
     * 读取格子状态
     * 触发本地读取格子状态
     */
    public void readCellStatus() {
        // Starts a fresh sweep. It stops the periodic timer, arms the read timeout, empties
        // localReadRequests and queues new reads according to protocol. It runs after the first
        // board check and on both timer callbacks.
        Log.d(TAG, "readCellStatus");

        if (busyListener != null) {
            busyListener.onReadBusy(true);
        }

        // 停止本地读取格子状态定时器，避免重复读取
        stopLocalReadTimer();
        startReadTimeout();

        // 清空本地读取请求列表
        localReadRequests.clear();

        // 创建读取格子状态指令，并添加进请求队列
        SerialPortConfig config = this.config.getSerialPortConfig();
        // Protocol 1 reads only the boards in the lock board list; an absent list queues nothing.
        if (this.config.getProtocolVersion() == 1) {
            if (config.getLockBoardList() != null) {
                requestBoardRead(config.getLockBoardList());
            }
        } else if (this.config.getProtocolVersion() == 6) {
            // 按每次最多6个格子创建读取命令
            if (config.getBoardInfoList() != null) {
                for (BoardInfo boardInfo : config.getBoardInfoList()) {
                    int startCellNo = 1;
                    // Protocol 6 splits each board into reads of at most 6 cells. For 16 cells, 16
                    // / 6 = 2 with remainder 4, so there are 3 reads of lengths 6, 6 and 4
                    // starting at cells 1, 7 and 13. For 12 cells the remainder 0 becomes 6,
                    // giving two reads of 6.
                    int readCount = boardInfo.getCellCount() / 6;
                    int lengthRemainder = boardInfo.getCellCount() % 6;
                    if (lengthRemainder > 0) {
                        readCount++;
                    }
                    lengthRemainder = (lengthRemainder > 0) ? lengthRemainder : 6;

                    for (int i = 0; i < readCount; i++) {
                        int length = 6;
                        if (i == readCount - 1) {
                        // 控制最后一个板子的个数
                            length = lengthRemainder;
                        }

                        // The service is looked up for cell number 1 for every board on this path.
                        BoardService service = getServiceForCell(1);
                        SerialPortRequestData data = service.createBoardReadRequest(boardInfo.getBoardNo(), startCellNo, length);
                        data.setCellNoStartIndex(startCellNo);
                        data.setCellNoLength(length);
                        data.setLocalRead(true);
                        localReadRequests.add(data);

                        startCellNo += length;
                    }
                }
            }
        } else {
            // 创建读取单个格子状态命令
            if (config.getBoardInfoList() != null) {
                for (BoardInfo boardInfo : config.getBoardInfoList()) {
                    // Other protocols queue a door read per board cell i + 1 and, when local read
                    // is enabled, a goods read too. Cells on offline boards are marked pending
                    // instead.
                    for (int i = 0; i < boardInfo.getCellCount(); i++) {
                        BoardService service = getServiceForCell(getCellNo(boardInfo.getBoardNo(), i + 1));
                        if (service.isOnline(boardInfo.getBoardNo())) {
                            // 创建读取门状态控制命令请求
                            SerialPortRequestData data = service.createDoorReadRequest(boardInfo.getBoardNo(), i + 1);
                            if (data != null) {
                                data.setLocalRead(true);
                                localReadRequests.add(data);
                            }

                            if (this.config.isLocalReadEnabled() && service.isOnline(boardInfo.getBoardNo())) {
                                // 创建读取物品状态命令请求
                                data = service.createGoodsReadRequest(boardInfo.getBoardNo(), i + 1);
                                if (data != null) {
                                    data.setLocalRead(true);
                                    localReadRequests.add(data);
                                }
                            }
                        } else {
                            markDoorReadPending(getCellNo(boardInfo.getBoardNo(), i + 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * 发送格子状态读取超时定时器消息
     */
    private void startReadTimeout() {
        transactionTimer.startReadCellStatusTimeOutTimer(READ_TIMEOUT_MS);
    }

    /**
     * 取消格子状态读取超时定时器消息
     */
    private void cancelReadTimeout() {
        transactionTimer.cancelReadCellStatusTimer();
    }

    /**
     * 处理门状态变更
     *
     * @param cellIndex 格子编号
     */
    private void handleDoorStatusChange(int cellIndex) {
        // Called only after the stored door status actually changed; every valid change is logged
        // first.
        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
            int cellNo = getCellNoOfIndex(cellIndex);
            Logger.log(3, TAG, String.format("%d号格子锁状态变更为：%s", cellNo, cells[cellIndex].getDoorStatusText()));

            // Protocol 4 only records the index here; handleLocalReadData sends the feedback once
            // the reply has been fully saved.
            if (config.getProtocolVersion() == 4) {
                // 协议4记录门状态变化的格子
                pendingCellIndexes.add(cellIndex);
            } else {
                // 反馈门状态给Iot
                int status = cells[cellIndex].getDoorStatus();
                // Door status 3 sends closed feedback and cancels the cell's pending close. Status
                // 1 sends opened feedback and, when the door timer is enabled and goods status is
                // 2, schedules a close after DOOR_OPEN_DELAY_MS. Other values are only logged.
                if (status == 3) {
                    feedbackDoorClosed(cellIndex);
                    // 去掉关门定时器
                    doorTimeoutHandler.removeMessages(cellIndex);
                } else if (status == 1) {
                    feedbackDoorOpened(cellIndex);
                    // 开门定时器，15秒后发送关门指令
                    if (config.isDoorTimerEnabled()) {
                        if (cells[cellIndex].getGoodsStatus() == 2) {
                            scheduleDoorClose(cellIndex, DOOR_OPEN_DELAY_MS);
                        }
                    }
                }
            }
        } else {
            Logger.logWarn(4, TAG, "onDoorStatusChanged 格子索引错误，cellIndex = " + cellIndex);
        }
    }

    /**
     * 反馈门状态给Iot
     *
     * @param cellIndex 格子编号
     */
    private void feedbackDoorOpened(int cellIndex) {
        // Attaches the business id that applyCellCommands last stored for this cell number, or an
        // empty id when none is stored, and includes the current goods status.
        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
            int cellNo = getCellNoOfIndex(cellIndex);
            Logger.log(3, TAG, "反馈" + cellNo + "号格子开门状态");

            String requestId = cellRequestIds.get(cellNo);
            if (StringUtils.isEmpty(requestId)) {
                requestId = "";
            }
            IotRequestData data = createIotRequest(requestId, "1004");
            data.setCellId(cellNo);
            data.setGoodsStatus(cells[cellIndex].getGoodsStatus());

            sendIotRequest(data);
        } else {
            Logger.logWarn(4, TAG, "feedbackDoorOpenedStatus 格子索引错误，cellIndex = " + cellIndex);
        }
    }

    /**
     * 处理物品状态变化
     *
     * @param cellIndex 格子编号
     */
    private void handleGoodsStatusChange(int cellIndex, int boardNo, int cellNo) {
        // Runs only after the goods status changed. It first drives the cell's lights from the new
        // status, then handles the close timer, reports the goods status upstream and redraws the
        // cell list.
        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
            // 根据物品状态控制格子的灯
            applyCellState(cells[cellIndex].getGoodsStatus(), boardNo, cellNo);

            int doorStatus = cells[cellIndex].getDoorStatus();
            // With the door timer enabled, an open door (status 1) gets a close scheduled
            // DOOR_CLOSE_DELAY_MS from now, and any other door status cancels a pending close.
            if (config.isDoorTimerEnabled()) {
                if (doorStatus == 1) {
                    scheduleDoorClose(cellIndex, DOOR_CLOSE_DELAY_MS);
                } else {
                    doorTimeoutHandler.removeMessages(cellIndex);
                }
            }

            // 反馈物品状态
            feedbackGoodsStatus(cellIndex);

            notifyCellsChanged();
            Logger.log(3, TAG, String.format("%d号格子物品状态变更为：%s", (cellIndex + 1), cells[cellIndex].getGoodsStatusText()));
        } else {
            Logger.logWarn(4, TAG, "onGoodsStatusChanged 格子索引错误，cellIndex = " + cellIndex);
        }
    }

    /*对于定时延迟关门发送关门命令 delayMs 毫秒自动关闭
     */
    private void scheduleDoorClose(int cellIndex, int delayMs) {
        // Messages use the cell index as their what code, so removing first keeps at most one
        // pending close per cell and restarts the delay. For example, a goods change 10 s after
        // opening moves the close from 15 s to 25 s.
        doorTimeoutHandler.removeMessages(cellIndex);
        doorTimeoutHandler.sendEmptyMessageDelayed(cellIndex, delayMs);
    }

    // 检查格子索引，门状态为2时暂不处理
    private void continueOpenDoor(int boardNo, int cellNo, int cellIndex) {
        // Only validates the index; an index out of range is logged as a warning.
        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
            if (config.isDoorTimerEnabled()) {
                if (cells[cellIndex].getDoorStatus() == 2) {
                }
            }
        } else {
            Logger.logWarn(4, TAG, "continueOpenDoor 格子索引错误，cellIndex = " + cellIndex);
        }
    }

    /**
     * 格子门状态监听事件
     *
     * @param cellIndex 格子编号
     * @param status    门状态
     */
    private void notifyDoorStatusChanged(int cellIndex, DoorStatus status) {
        // Callers pass the cell number from getCellNoOfIndex in the first argument, not the array
        // index.
        for (CellListener l : listeners) {
            l.onDoorStatusChanged(cellIndex, status);
        }
    }

    /**
     * 保存本地读取的格子状态
     *
     * @param data 串口通讯请求数据引用
     */
    private void saveCellStatus(SerialPortRequestData data) {
        // Applies one status reply to cells, bracketed by onWriteBusy(true) and
        // onWriteBusy(false). Each value is compared with the stored one, and change handlers run
        // only on a real change, so repeated identical reads produce no feedback.
        if (busyListener != null) {
            busyListener.onWriteBusy(true);
        }

        // Cleared on every call, so afterwards pendingCellIndexes reflects only the reply being
        // saved.
        pendingCellIndexes.clear();

        // 门状态读取
        if (data.getCommand() == CommandType.COMMAND_READ_DOOR_STATUS || data.getCommand() == CommandType.COMMAND_READ_ALL_DOOR_STATUS) {
            // 单个门状态
            if (data.getDoorStatusCount() == 1) {
                // A single door status is applied to the cell named in the reply itself.
                int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNo());
                if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                    int previousDoorStatus = cells[cellIndex].getDoorStatus();
                    cells[cellIndex].setDoorStatus(data.getDoorStatusList()[0]);
                    if (previousDoorStatus != cells[cellIndex].getDoorStatus()) {
                        handleDoorStatusChange(cellIndex);

                        notifyDoorStatusChanged(getCellNoOfIndex(cellIndex), data.getDoorStatusList()[0]);
                    }

                    continueOpenDoor(data.getBoardNo(), data.getCellNo(), cellIndex);
                } else {
                    Logger.logWarn(4, TAG, "saveCellStatus command = COMMAND_READ_DOOR_STATUS 格子索引错误，cellIndex = " + cellIndex);
                }

                // 多个门状态
            } else {
                // 分别处理
                if (config.getProtocolVersion() == 6) {
                   // 处理门状态
                    for (int i = 0; i < data.getDoorStatusCount(); i++) {
                        // Protocol 6 replies cover a window that starts at cellNoStartIndex, so
                        // element i belongs to board cell start + i. With start 7, elements 0 to 5
                        // map to board cells 7 to 12.
                        int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNoStartIndex() + i);
                        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                            int previousDoorStatus = cells[cellIndex].getDoorStatus();
                            cells[cellIndex].setDoorStatus(data.getDoorStatusList()[i]);
                            if (previousDoorStatus != cells[cellIndex].getDoorStatus()) {
                                handleDoorStatusChange(cellIndex);

                                notifyDoorStatusChanged(getCellNoOfIndex(cellIndex), data.getDoorStatusList()[i]);
                            }
                        } else {
                            Logger.logWarn(4, TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，cellIndex = " + cellIndex);
                        }
                    }
                } else {
                    // 获取板子上所有格子个数
                    int cellCount = config.getSerialPortConfig().getBoardCellCountByBoardNo(data.getBoardNo());
                    int length = data.getCellNoLength();
                    length = (length > cellCount) ? cellCount : length;
                    for (int i = 0; i < length; i++) {
                        int cellIndex = getCellIndex(data.getBoardNo(), i + 1);
                        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                            int previousDoorStatus = cells[cellIndex].getDoorStatus();
                            cells[cellIndex].setDoorStatus(data.getDoorStatusList()[i]);

                            if (previousDoorStatus != cells[cellIndex].getDoorStatus()) {
                                handleDoorStatusChange(cellIndex);

                                notifyDoorStatusChanged(getCellNoOfIndex(cellIndex), data.getDoorStatusList()[i]);
                            }
                        } else {
                            Logger.logWarn(4, TAG, "saveCellStatus command = COMMAND_READ_ALL_DOOR_STATUS 格子索引错误，cellIndex = " + cellIndex);
                        }
                    }

                }
            }
        } else if (data.getCommand() == CommandType.COMMAND_READ_GOODS_STATUS || data.getCommand() == CommandType.COMMAND_READ_ALL_GOODS_STATUS) {
            // 物品状态读取
            if (config.getProtocolVersion() == 4) {
                // Under protocol 4, one cell has several goods sensors. The whole list is stored,
                // and the cell's goods status becomes 1 if any sensor reports HAS_GOODS, otherwise
                // 2.
                int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNo());
                if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                    int previousStatus = cells[cellIndex].getGoodsStatus();
                    cells[cellIndex].setGoodsStatusList(data.getGoodsStatusList());

                    // 只要检测到物品，则为有物品状态
                    int info = 2;
                    for (GoodsStatus status : data.getGoodsStatusList()) {
                        if (status == GoodsStatus.HAS_GOODS) {
                            info = 1;
                        }
                    }
                    cells[cellIndex].setGoodsStatus(info);

                    if (previousStatus != info) {
                        handleGoodsStatusChange(cellIndex, data.getBoardNo(), data.getCellNo());
                    }
                } else {
                    Logger.logWarn(4, TAG, "saveCellStatus command = SERIAL_PORT_PROTOCOL_VERSION_04 格子索引错误，cellIndex = " + cellIndex);
                }
            } else if (data.getGoodsStatusCount() == 1) {
                // A single goods status is applied to the cell named in the reply.
                int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNo());
                if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                    int previousStatus = cells[cellIndex].getGoodsStatus();
                    cells[cellIndex].setGoodsStatus(data.getGoodsStatusList()[0]);

                    if (previousStatus != cells[cellIndex].getGoodsStatus()) {
                        handleGoodsStatusChange(cellIndex, data.getBoardNo(), data.getCellNo());
                    }
                } else {
                    Logger.logWarn(4, TAG, "saveCellStatus command = COMMAND_READ_GOODS_STATUS 格子索引错误，cellIndex = " + cellIndex);
                }
            } else {
                // 多个物品状态
                // 获取板子上所有格子个数
                int cellCount = config.getSerialPortConfig().getBoardCellCountByBoardNo(data.getBoardNo());
                int length = data.getCellNoLength();
                length = (length > cellCount) ? cellCount : length;
                for (int i = 0; i < length; i++) {
                    int cellIndex = getCellIndex(data.getBoardNo(), i + 1);
                    if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                        int previousStatus = cells[cellIndex].getGoodsStatus();
                        cells[cellIndex].setGoodsStatus(data.getGoodsStatusList()[i]);

                        if (previousStatus != cells[cellIndex].getGoodsStatus()) {
                            // Board cell i + 1 is passed so applyCellState drives the lights of
                            // the cell that changed.
                            handleGoodsStatusChange(cellIndex, data.getBoardNo(), i + 1);
                        }
                    } else {
                        Logger.logWarn(4, TAG, "saveCellStatus command = COMMAND_READ_ALL_GOODS_STATUS 格子索引错误，cellIndex = " + cellIndex);
                    }
                }

            }
            // 设置指令 单个格子多个属性
        } else if (data.getCommand() == CommandType.COMMAND_SINGLE_CELL_MULTI_COMMAND) {
            // A combined command reply updates several fields at once. The door becomes 1 only
            // when an open was requested and succeeded, and each other output goes through
            // resolveControlState. No change handlers or listeners run for these updates.
            CommandResult result = data.getCommandResult();
            SingleCellCommand command = data.getSingleCellCommand();

            int cellIndex = getCellIndex(data.getBoardNo(), data.getCellNo());
            if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
                CellState state = cells[cellIndex];

                if (command.getOpenDoor() == DoorAction.OPEN && result.getDoorControl() == ControlResult.SUCCESS) {
                    state.setDoorStatus(1);
                }
                state.setLight(resolveControlState(command.getOpenLight(), state.getLight(), result.getLightControl()));
                state.setDisinfectLight(resolveControlState(command.getOpenDisinfectLight(), state.getDisinfectLight(), result.getDisinfectLightControl()));
                state.setBackLight(resolveControlState(command.getOpenBackgroundLight(), state.getBackLight(), result.getBackLightControl()));
                state.setHeating(resolveControlState(command.getOpenHeating(), state.getHeating(), result.getHeatingControl()));
            } else {
                Logger.logWarn(4, TAG, "saveCellStatus command = COMMAND_SINGLE_CELL_MULTI_COMMAND 格子索引错误，cellIndex = " + cellIndex);
            }
        }

        if (busyListener != null) {
            busyListener.onWriteBusy(false);
        }
    }

    /**
     * Maps a board number and a board-relative cell number to an index into cells; callers
     * bounds-check the result.
     */
    private int getCellIndex(int boardNo, int cellNo) {
        return config.getSerialPortConfig().calculateCellIndex(boardNo, cellNo);
    }

    /**
     * 计算实际的格子编号
     *
     * @param boardNo 控制板编号
     * @param cellNo  格子编号
     * @return 返回实际的格子编号
     */
    private int getCellNo(int boardNo, int cellNo) {
        // Gives the configuration's overall cell number, which getServiceForCell matches against
        // service ranges.
        return config.getSerialPortConfig().calculateCellNo(boardNo, cellNo);
    }

    /**
     * 转换格子索引到格子编号
     *
     * @param cellIndex
     * @return
     */
    private int getCellNoOfIndex(int cellIndex) {
        // Inverse direction of getCellIndex as seen by callers: index to the configuration's cell
        // number.
        return config.getSerialPortConfig().convertCellIndexToCellNo(cellIndex);
    }

    /**
     * 根据当前的状态和指令的类型，获取具体的状态
     *
     * @param command 指令
     * @param state 当前的状态
     * @return 返回具体的状态指令
     */
    private int resolveControlState(DoorAction command, int state, ControlResult result) {
        // A successful OPEN gives 1 and a successful CLOSE gives 2. A failed result, or any other
        // action, keeps the current value; for example, CLOSE with a non-SUCCESS result leaves 1
        // unchanged.
        if (command == DoorAction.OPEN) {
            return result == ControlResult.SUCCESS ? 1 : state;
        }
        if (command == DoorAction.CLOSE) {
            return result == ControlResult.SUCCESS ? 2 : state;
        }
        return state;
    }

    /**
     * 根据物品状态控制格子的灯
     * 状态为1时关消毒灯、开照明灯、关后厨灯，否则关照明灯
     *
     * @param status 物品状态
     */
    private void applyCellState(int status, int boardNo, int cellNo) {
        // The three or one requests are created without checking whether the board is online and
        // without changing their local-read flag.
        BoardService service = getServiceForCell(getCellNo(boardNo, cellNo));
        if (status == 1) {
            service.createDisinfectRequest(boardNo, cellNo, false);
            service.createLightRequest(boardNo, cellNo, true);
            service.createBackLightRequest(boardNo, cellNo, false);
        } else {
            // 关照明灯
            service.createLightRequest(boardNo, cellNo, false);
        }
    }

    /**
     * 从pendingRequestsById中移除请求，如果所有请求都移除了，则向Iot反馈
     *
     * @param data
     */
    private void removePendingRequest(SerialPortRequestData data) {
        // 向Iot回复消息
        if (iotRequestsById.containsKey(data.getServerRequestId())) {
            // The IoT answer goes out only when the message is still stored by id and its pending
            // list has just become empty. A message that opened a door and a light waits for both
            // replies before dispatchIotRequest runs.
            IotMessage message = iotRequestsById.get(data.getServerRequestId());
            if (pendingRequestsById.containsKey(data.getServerRequestId())) {
                List<SerialPortRequestData> requests = pendingRequestsById.get(data.getServerRequestId());
                requests.remove(data);
                if (requests.size() == 0) {
                    dispatchIotRequest(message);
                }
            }
        }
    }

    /**
     * 处理Iot请求
     *
     * @param message Iot消息
     */
    private void dispatchIotRequest(IotMessage message) {
        // Command 1 with no business id answers with a full device report, and otherwise with
        // per-cell door feedback. Command 3 builds a device listing every cell and then continues
        // into command 2, which fills in front-door states and returns the message. Other commands
        // send nothing.
        switch (message.getData().getCommand()) {
            case 1:
                if (StringUtils.isEmpty(message.getData().getBusinessId())) {
                    reportDevice(message);
                } else {
                    feedbackCellStatus(message);
                }
                break;
            case 3:
                // 全部设备信息，继续执行下一个分支
                IotDevice device = new IotDevice();
                List<IotCell> cells = new ArrayList<>();
                for (int i = 0; i < config.getCellCount(); i++) {
                    IotCell cell = new IotCell();
                    cell.setCellId(i + 1);
                    cells.add(cell);
                }
                device.setCells(cells);
                message.getData().setDevice(device);
            case 2:
                // 设置门状态
                for (IotCell cell : message.getData().getDevice().getCells()) {
                    if (!isValidCellId(cell.getCellId())) {
                        Logger.logWarn(4, TAG, "dispatchIotRequest 格子编号错误，cellId = " + cell.getCellId());
                        continue;
                    }
                    // isValidCellId guarantees cellId - 1 is a valid index. Cell ids here are used
                    // directly as 1-based positions in cells.
                    cell.setFrontDoor(this.cells[cell.getCellId() - 1].getDoorStatus());
                }
                message.setDebug(config.isLocalReadEnabled());
                iotClient.reportMessage(message);
                break;
        }
    }

    /**
     * 发送Iot消息
     *
     * @param data
     */
    private void sendIotRequest(IotRequestData data) {
        // Each outgoing request is also kept in iotRequests, so the server's reply can be paired
        // with it by equality in onIotMessage and then removed. The debug flag follows the
        // local-read setting.
        IotMessage message = new IotMessage();
        message.setRequestId(data.getRequestId());
        message.setData(data);
        message.setTopic(IotApplication.PUB_TOPIC);
        iotRequests.add(message);

        message.setDebug(config.isLocalReadEnabled());
        iotClient.sendMessage(message);
    }

    /**
     * 创建Iot请求
     *
     * @param businessId   业务编号
     * @param businessCode 业务类型
     * @return
     */
    private IotRequestData createIotRequest(String businessId, String businessCode) {
        // Command is always 5 for requests built here, which is what onIotMessage checks to spot
        // scan-code replies. getDeviceName reads, or creates, the device file on every call.
        IotRequestData data = new IotRequestData();
        data.setBusinessId(businessId);
        data.setBusinessCode(businessCode);
        data.setRequestId(new Date().getTime() + "");
        data.setCommand(5);
        data.setProductKey(deviceStore.getProductKey());
        data.setDeviceName(getDeviceName());
        return data;
    }

    /**
     * 反馈设备位置
     *
     * @param longitude 经度
     * @param latitude  纬度
     */
    private void reportLocation(double longitude, double latitude) {
        Logger.log(3, TAG, "反馈位置信息：经度为" + longitude + "，纬度为：" + latitude);
        IotRequestData data = createIotRequest("", "1002");
        data.setLongitude(longitude);
        data.setLatitude(latitude);
        sendIotRequest(data);
    }

    /**
     * 反馈异常信息
     *
     * @param message 异常消息
     */
    private void reportException(String message) {
        Logger.log(3, TAG, "反馈异常信息：" + message);
        IotRequestData data = createIotRequest("", "1001");
        data.setExceptionMessage(message);
        sendIotRequest(data);
    }

    /**
     * 反馈扫码信息
     *
     * @param barCode 条码内容
     * @param type    操作类型
     */
    public void reportScanCode(String barCode, int type) {
        // Type 1 maps to 1009, 3 to 1006 and 4 to 1011. Every other type, such as 0 or 2, keeps
        // 1008. Only 1008 and 1009 replies come back through onCodeFeedback.
        Logger.log(3, TAG, "反馈扫码信息：" + barCode);
        String businessCode = "1008";
        if (type == 1) {
            businessCode = "1009";
        } else if (type == 3) {
            businessCode = "1006";
        } else if (type == 4) {
            businessCode = "1011";
        }
        IotRequestData data = createIotRequest("", businessCode);
        data.setBarCode(barCode);
        sendIotRequest(data);
    }

    /**
     * 反馈门状态给Iot
     *
     * @param message Iot消息
     */
    private void feedbackCellStatus(IotMessage message) {
        // Sends one feedback per valid cell whose door status is 1 or 2, using the same business
        // code as feedbackDoorOpened and the server's business id. Cells in other door states get
        // nothing.
        IotRequestData data = message.getData();
        for (IotCell cell : data.getDevice().getCells()) {
            if (!isValidCellId(cell.getCellId())) {
                Logger.logWarn(4, TAG, "feedbackCellStatus 格子编号错误，cellId = " + cell.getCellId());
                continue;
            }
            if (this.cells[cell.getCellId() - 1].getDoorStatus() == 1 || this.cells[cell.getCellId() - 1].getDoorStatus() == 2) {
                IotRequestData feedback = createIotRequest(data.getBusinessId(), "1004");
                feedback.setGoodsStatus(this.cells[cell.getCellId() - 1].getGoodsStatus());
                feedback.setProductKey(deviceStore.getProductKey());
                feedback.setDeviceName(getDeviceName());
                feedback.setCellId(cell.getCellId());
                sendIotRequest(feedback);
            }
        }
    }

    /**
     * 反馈设备信息
     *
     * @param message
     */
    private void reportDevice(IotMessage message) {
        // Fills every requested, valid cell with all cached fields and returns the same message
        // object through reportMessage, so the reply keeps the server's request data.
        IotDevice device = message.getData().getDevice();
        device.setProductKey(deviceStore.getProductKey());
        device.setDeviceName(getDeviceName());
        for (IotCell cell : device.getCells()) {
            if (!isValidCellId(cell.getCellId())) {
                Logger.logWarn(4, TAG, "reportDevice 格子编号错误，cellId = " + cell.getCellId());
                continue;
            }
            cell.setFrontDoor( this.cells[cell.getCellId() - 1].getDoorStatus() );
            cell.setInfrared( this.cells[cell.getCellId() - 1].getGoodsStatus() );

            cell.setFloodLight( this.cells[cell.getCellId() - 1].getLight() );
            cell.setSterilamp( this.cells[cell.getCellId() - 1].getDisinfectLight() );
            cell.setBackLight( this.cells[cell.getCellId() - 1].getBackLight() );
            cell.setWarm( this.cells[cell.getCellId() - 1].getHeating() );
        }
        message.setDebug(config.isLocalReadEnabled());
        iotClient.reportMessage(message);
    }

    /**
     * 反馈门关闭状态
     *
     * @param cellIndex 格子索引
     */
    public void feedbackDoorClosed(int cellIndex) {
        // Mirrors feedbackDoorOpened with business code 1005. It is also called from
        // handleLocalReadData for protocol 4 cells.
        if (cellIndex >= MIN_INDEX && cellIndex < config.getCellCount()) {
            int cellNo = getCellNoOfIndex(cellIndex);
            Logger.log(3, TAG, "反馈" + cellNo + "号格子关门状态");
            String requestId = cellRequestIds.get(cellNo);
            if (StringUtils.isEmpty(requestId)) {
                requestId = "";
            }
            IotRequestData data = createIotRequest(requestId, "1005");
            data.setCellId(cellNo);
            data.setGoodsStatus(this.cells[cellIndex].getGoodsStatus());

            // 完成一次格子动作
            sendIotRequest(data);
        } else {
            Logger.logWarn(4, TAG, "feedbackDoorClosedStatus 格子索引错误，cellIndex = " + cellIndex);
        }
    }

    /**
     * 反馈当前格子的物品状态给服务器
     * @param cellIndex 格子索引
     */
    public void feedbackGoodsStatus(int cellIndex) {

        // Reports code 1010 with the cell's current goods status. The cell id and the business-id
        // lookup both use cellIndex + 1, so index 0 is sent as cell 1.
        if (cellIndex >= this.MIN_INDEX && cellIndex < this.config.getCellCount()) {
            String requestId = this.cellRequestIds.get(cellIndex + 1);
            if (StringUtils.isEmpty(requestId)) {
                requestId = "";
            }

            IotRequestData data = this.createIotRequest(requestId, "1010");
            data.setCellId(cellIndex + 1);
            data.setGoodsStatus( this.cells[cellIndex].getGoodsStatus() );

            Logger.log(3, TAG, "反馈" + (cellIndex + 1) + "号格子物品状态变化，物品状态为" + this.cells[cellIndex].getGoodsStatusText());

            this.sendIotRequest(data);
        } else {
            Logger.logWarn(4, TAG, "feedbackGoodsStatus 格子索引错误，cellIndex = " + cellIndex);
        }
    }

    /**
     * 反馈码信息
     *
     * @param request Iot请求引用
     */
    private void notifyCodeFeedback(IotRequestData request) {
        for (CellListener l : listeners) {
            l.onCodeFeedback(request);
        }
    }

    /**
     * 处理Iot命令
     *
     * @param message Iot消息
     */
    public void handleIotCommand(IotMessage message) {
        // Command 1 stores the message by request id, replacing any earlier one with that id, then
        // issues serial requests whose replies later complete it. Commands 2 and 3 answer at once
        // from cached state, 6 binds bar codes, and 7 to 11 start bulk door, heating and light
        // actions. Other numbers are ignored here, though onIotMessage has already added them to
        // iotRequests.
        switch (message.getData().getCommand()) {
            case 1:
                iotRequestsById.remove(message.getRequestId());
                iotRequestsById.put(message.getRequestId(), message);
                applyCellCommands(message.getRequestId(), message.getData().getBusinessId(), message.getData().getDevice().getCells());
                break;
            case 2:
                reportCellStatus(message, false);
                break;
            case 3:
                reportCellStatus(message, true);
                break;
            case 6:
                bindBarCode(message);
                break;
            case 7:
                Logger.log(1, TAG, "接收到服务器下发的开所有门的指令");
                handleDoorTestCommand(true);
                break;
            case 8:
                Logger.log(1, TAG, "接收到服务器下发的开所有加热的指令");
                setAllHeating(true);
                break;
            case 9:
                Logger.log(1, TAG, "接收到服务器下发的关所有加热的指令");
                setAllHeating(false);
                break;
            case 10:
                Logger.log(1, TAG, "接收到服务器下发的开所有照明灯的指令");
                testLightsPulse(true);
                break;
            case 11:
                Logger.log(1, TAG, "接收到服务器下发的关所有照明灯的指令");
                testLightsPulse(false);
                break;
        }
    }

    /**
     * 将格子绑定响应按照条形码分成组
     *
     * @param bindings 格子绑定信息
     * @return 返回分组后的格子列表
     */
    private Map<String, List<Integer>> groupBindingsByBarCode(CellBindings bindings) {
        // Groups cell ids by bar code in binding order; bindings (1,A), (2,A), (3,B) give A to
        // [1,2] and B to [3].
        Map<String, List<Integer>> maps = new HashMap<>();
        List<Integer> indexes;
        for (CellBinding binding : bindings.getBindings()) {
            if (maps.containsKey(binding.getBarCode())) {
                indexes = maps.get(binding.getBarCode());
            } else {
                indexes = new ArrayList<>();
                maps.put(binding.getBarCode(), indexes);
            }
            indexes.add(binding.getCellId());
        }
        return maps;
    }

    /**
     * 绑定标签
     *
     * @param message
     */
    private void bindBarCode(IotMessage message) {
        // Every cell in the message is bound to the one bar code. A binding equal by
        // CellBinding.equals is removed first, so re-binding does not add a duplicate entry. The
        // grouping is then rebuilt, the JSON saved and the message confirmed.
        String barCode = message.getData().getBarCode();
        for (IotCell cell : message.getData().getDevice().getCells()) {
            CellBinding binding = new CellBinding(cell.getCellId(), barCode);
            cellBindings.getBindings().remove(binding);
            cellBindings.getBindings().add(binding);
        }
        boardCellIndexes = groupBindingsByBarCode(cellBindings);
        deviceStore.saveCellBindingsJson(gson.toJson(cellBindings));
        iotClient.confirmMessage(message);
    }

    /**
     * 反馈格子状态
     *
     * @param message Iot消息
     * @param all     是否反馈所有格子状态
     */
    private void reportCellStatus(IotMessage message, boolean all) {
        // With all set, the message's device is replaced by one listing cells 1 to cellCount;
        // otherwise only the cells the server named are filled. Cached door, goods, light,
        // heating, back light and disinfect light values are copied in, and the same message is
        // sent back.
        StringBuilder builder = new StringBuilder();
        builder.append("接收到服务器下发的读取格子状态指令：");

        if (all) {
            // 全部设备信息
            IotDevice device = new IotDevice();
            List<IotCell> cells = new ArrayList<>();
            for (int i = 0; i < config.getCellCount(); i++) {
                IotCell cell = new IotCell();
                cell.setCellId(i + 1);
                cells.add(cell);
            }
            device.setCells(cells);
            message.getData().setDevice(device);

            builder.append("全部格子");
        }
        for (IotCell cell : message.getData().getDevice().getCells()) {
            if (!isValidCellId(cell.getCellId())) {
                Logger.logWarn(4, TAG, "reportCellStatus 格子编号错误，cellId = " + cell.getCellId());
                continue;
            }
            CellState state = this.cells[cell.getCellId() - 1];
            cell.setFrontDoor(state.getDoorStatus());
            cell.setInfrared(state.getGoodsStatus());
            cell.setFloodLight(state.getLight());
            cell.setWarm(state.getHeating());

            cell.setBackLight(state.getBackLight());
            cell.setSterilamp(state.getDisinfectLight());

            if (!all) {
                builder.append((cell.getCellId() + 1) + "号格子 ");
            }
        }
        // Without a business id, the business code is blanked before the reply is sent.
        if (StringUtils.isEmpty(message.getData().getBusinessId())) {
            message.getData().setBusinessCode("");
        }
        message.setDebug(config.isLocalReadEnabled());
        iotClient.reportMessage(message);

        Logger.log(1, TAG, builder.toString());
    }

    /**
     * 应用格子命令
     *
     * @param cells 格子命令列表
     */
    private void applyCellCommands(String requestId, String businessId, List<IotCell> cells) {
        // Turns each valid cell of a server command into serial requests. Each request created
        // here is flagged as not local and added under requestId, so the IoT answer goes out only
        // after all of them have replied.
        for (IotCell cell : cells) {
            if (!isValidCellId(cell.getCellId())) {
                Logger.logWarn(4, TAG, "applyCellCommands 格子编号错误，cellId = " + cell.getCellId());
                continue;
            }
            // A non-empty business id replaces the one stored for this cell number. Later door and
            // goods feedback for the cell carries it.
            if (StringUtils.isNotEmpty(businessId)) {
                // 更新对应的业务编号
                if (cellRequestIds.containsKey(cell.getCellId())) {
                    cellRequestIds.remove(cell.getCellId());
                }
                cellRequestIds.put(cell.getCellId(), businessId);
            }

            StringBuilder builder = new StringBuilder();
            builder.append("接收到服务器下发的控制指令：" + cell.getCellId() + "号格子指令为：");

            SingleCellCommand singleCellCommand = buildSingleCellCommand(cell);
            BoardService service = getServiceForCell(cell.getCellId());
            if (singleCellCommand.getOpenDoor() != DoorAction.OTHER) {
                builder.append("开前门 ");
                BoardCellNo no = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_DOOR);
                builder.append("控制板：" + ((service.isOnline(no.getBoardNo())) ? "在线" : "不在线"));
                SerialPortRequestData data = service.createDoorControlRequest(no.getBoardNo(), no.getCellNo(), true);
                data.setLocalRead(false);
                addPendingRequest(requestId, data);

                // 开格子12秒后，熄灭照明灯
                if (config.getProtocolVersion() == 1) {
                    // Under protocol 1, a delayed MSG_LIGHT_OFF carrying the cell's light mapping
                    // is posted, so boardCellHandler turns that light off BOARD_DELAY_MS after the
                    // door request is created.
                    Message message = new Message();
                    message.what = MSG_LIGHT_OFF;
                    Intent intent = new Intent();
                    BoardCellNo boardCellNo = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_LIGHT);
                    intent.putExtra("boardCellNo", boardCellNo);
                    message.obj = intent;
                    boardCellHandler.sendMessageDelayed(message, BOARD_DELAY_MS);
                }
            }
            if (singleCellCommand.getOpenLight() != DoorAction.OTHER) {
                builder.append(singleCellCommand.getOpenLight() == DoorAction.OPEN ? "开" : "关");
                builder.append("照明灯 ");
                BoardCellNo no = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_LIGHT);
                builder.append("控制板：" + ((service.isOnline(no.getBoardNo())) ? "在线" : "不在线"));
                // 开关照明灯
                SerialPortRequestData data = service.createLightRequest(no.getBoardNo(), no.getCellNo(), singleCellCommand.getOpenLight() == DoorAction.OPEN);
                data.setLocalRead(false);
                addPendingRequest(requestId, data);
            }
            if (singleCellCommand.getOpenBackgroundLight() != DoorAction.OTHER) {
                builder.append(singleCellCommand.getOpenBackgroundLight() == DoorAction.OPEN ? "开" : "关");
                builder.append("后厨灯 ");
                // Unless back light is enabled in the config, only the log text is built for this
                // output and no request is created.
                if (this.config.isBackLightEnabled()) {
                    BoardCellNo no = this.getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
                    builder.append("控制板：" + ((service.isOnline(no.getBoardNo())) ? "在线" : "不在线"));
                    SerialPortRequestData data = service.createBackLightRequest(no.getBoardNo(), no.getCellNo(), singleCellCommand.getOpenBackgroundLight() == DoorAction.OPEN);
                    data.setLocalRead(false);
                    addPendingRequest(requestId, data);
                    // 打开后厨灯12秒后，灭后厨灯
                    if (this.config.getProtocolVersion() == 1) {
                        if (singleCellCommand.getOpenBackgroundLight() == DoorAction.OPEN) {
                            // Under protocol 1, opening the back light also schedules it off after
                            // 12 s and turns the light on at once. That light request is local and
                            // is not part of the pending group.
                            Message message = new Message();
                            message.what = MSG_BACK_LIGHT_OFF;
                            Intent intent = new Intent();
                            intent.putExtra("boardCellNo", no);
                            message.obj = intent;
                            boardCellHandler.sendMessageDelayed(message, BOARD_DELAY_MS);

                            // 打开照明灯
                            BoardCellNo lightBoardCellNo = this.getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_LIGHT);
                            service.createLightRequest(lightBoardCellNo.getBoardNo(), lightBoardCellNo.getCellNo(), true).setLocalRead(true);
                        }
                    }
                }
            }
            if (singleCellCommand.getOpenHeating() != DoorAction.OTHER) {
                builder.append(singleCellCommand.getOpenHeating() == DoorAction.OPEN ? "开" : "关");
                builder.append("加热");
                BoardCellNo no = getBoardCellNo(cell.getCellId(), CommandType.COMMAND_CONTROL_HEATING);
                builder.append("控制板：" + ((service.isOnline(no.getBoardNo())) ? "在线" : "不在线"));
                SerialPortRequestData data = service.createHeatingRequest(no.getBoardNo(), no.getCellNo(), singleCellCommand.getOpenHeating() == DoorAction.OPEN);
                data.setLocalRead(false);
                addPendingRequest(requestId, data);
            }
            Logger.log(1, TAG, builder.toString());
        }
    }

    /**
     * 构建单个格子命令
     *
     * @param cell 格子命令
     * @return 返回单个格子命令
     */
    private SingleCellCommand buildSingleCellCommand(IotCell cell) {
        // Maps each IoT value through toOpenState. The disinfect light is forced to CLOSE while
        // the cell's cached goods status is 1, whatever the server asked. The cells lookup uses
        // cellId - 1, which relies on the caller having validated the id.
        SingleCellCommand singleCellCommand = new SingleCellCommand();
        // 设置前门
        singleCellCommand.setOpenDoor(toOpenState(cell.getFrontDoor()));

        // 有货的时候，不打开消毒灯
        if ( this.cells[cell.getCellId() - 1].getGoodsStatus() == 1 ) {
            singleCellCommand.setOpenDisinfectLight(DoorAction.CLOSE);
        } else {
            singleCellCommand.setOpenDisinfectLight(toOpenState(cell.getSterilamp()));
        }
        singleCellCommand.setOpenLight(toOpenState(cell.getFloodLight()));
        singleCellCommand.setOpenBackgroundLight(toOpenState(cell.getBackLight()));
        singleCellCommand.setOpenHeating(toOpenState(cell.getWarm()));
        singleCellCommand.setOpenFreezing(toOpenState(cell.getFreeze()));
        return singleCellCommand;
    }

    /**
     * 1 maps to OPEN, 2 to CLOSE, and anything else (0, 3, negatives) to OTHER. applyCellCommands
     * treats OTHER as no request for that output.
     */
    private DoorAction toOpenState(int status) {
        if (status == 1) {
            return DoorAction.OPEN;
        } else if (status == 2) {
            return DoorAction.CLOSE;
        }
        return DoorAction.OTHER;
    }

    /**
     * 格子编号是否在格子列表范围内
     *
     * @param cellId 格子编号（从1开始）
     * @return 是否有效
     */
    private boolean isValidCellId(int cellId) {
        // Accepts 1 to cells.length and rejects everything before the first start, while cells is
        // null; with 24 cells, 0 and 25 are both rejected.
        return cells != null && cellId - 1 >= MIN_INDEX && cellId - 1 < cells.length;
    }

    /**
     * 根据实际的格子编号，查询实际的控制板编号和对应的格子编号
     *
     * @param cellNo      格子编号
     * @param commandType 命令类型
     * @return 返回控制板编号对象
     */
    private BoardCellNo getBoardCellNo(int cellNo, CommandType commandType) {
        // Callers pass the command type of the output they control, for example
        // COMMAND_CONTROL_LIGHT for light requests, so each output is resolved by the
        // configuration separately.
        return config.getSerialPortConfig().convertCellNoToBoardCellNo(cellNo, commandType);
    }

    /**
     * 添加即将执行的指令
     *
     * @param data 格子命令
     */
    private void addPendingRequest(String requestId, SerialPortRequestData data) {
        // The request joins serverRequests, which is used to recognise its reply, and the pending
        // list for its id, which is created on first use. One id groups all requests raised by one
        // IoT message.
        serverRequests.add(data);
        data.setServerRequestId(requestId);

        if (pendingRequestsById.containsKey(requestId)) {
            pendingRequestsById.get(requestId).add(data);
        } else {
            List<SerialPortRequestData> items = new ArrayList<>();
            items.add(data);
            pendingRequestsById.put(requestId, items);
        }
    }

    // region 格子测试

    public void handleDoorTestCommand(boolean isAll){
        testDoors();
    }

    /**
     * 测试门
     */
    public void testDoors() {
        Logger.log(2, TAG, "测试门");
        // Resetting the index and calling testDoorStep directly starts a new sweep; testDoorStep
        // clears any step already waiting.
        testDoorIndex = 0;
        testDoorStep();
    }

    /**
     * 步进测试门
     */
    private void testDoorStep() {
        // Each step opens the next cell in index order if its board is online, then posts the next
        // step 500 ms later. With 3 cells, doors open at 0, 500 and 1000 ms, and the call at 1500
        // ms does nothing and posts nothing.
        doorTestHandler.removeMessages(0);
        if (testDoorIndex < config.getCellCount()) {
            ++testDoorIndex;

            int cellNo = getCellNoOfIndex(testDoorIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DOOR);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createDoorControlRequest(no.getBoardNo(), no.getCellNo(), true).setLocalRead(true);
            }

            doorTestHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    public void onTestFinished() {

    }

    /**
     * 测试照明灯亮灭
     *
     * @param on 是否打开照明灯
     */
    public void testLightsPulse(boolean on) {
        // Unlike the other light tests, all cells end in the same state: every light on, or every
        // light off, one cell number every 500 ms. Server commands 10 and 11 use it.
        testLightCount = 0;
        testOn = on;
        stepLightsPulse();
    }

    /**
     * 步进测试照明灯亮灭：500毫秒
     */
    private void stepLightsPulse() {
        // Sets the light for cell testLightCount + 1. The handler increments the count before each
        // later step, 500 ms apart, up to the last cell.
        setLight(testLightCount + 1, testOn);

        // With 3 cells: cell 1 now, then the handler raises the count and sets cell 2 at 500 ms
        // and cell 3 at 1000 ms. Then 2 + 1 < 3 fails and the chain stops.
        if (testLightCount + 1 < getCellCount()) {
            lightTestHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * 依次测试照明灯
     *
     * @param on 是否打开照明灯
     */
    public void testLightsSequence(boolean on) {
        Logger.log(2, TAG, "测试照明灯");
        lightSequenceIndex = 0;
        stepLightsSequence();
    }

    /**
     * 步进测试照明灯
     */
    private void stepLightsSequence() {
        // Turns the previous cell's light off and the next one on every LOCAL_READ_INTERVAL_MS, so
        // only one light is lit at a time. The call after the last cell only turns the last light
        // off and posts nothing more.
        lightSequenceHandler.removeMessages(0);
        if (lightSequenceIndex < config.getCellCount()) {
            // 熄灭之前的照明灯
            if (lightSequenceIndex > 0) {
                int cellNo = getCellNoOfIndex(lightSequenceIndex - 1);
                BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_LIGHT);
                BoardService service = getServiceForCell(cellNo);
                if (service.isOnline(no.getBoardNo())) {
                    service.createLightRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
                }
            }

            ++lightSequenceIndex;

            // 打开当前照明灯
            int cellNo = getCellNoOfIndex(lightSequenceIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_LIGHT);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createLightRequest(no.getBoardNo(), no.getCellNo(), true).setLocalRead(true);
            }

            lightSequenceHandler.sendEmptyMessageDelayed(0, LOCAL_READ_INTERVAL_MS);
        } else {
            int cellNo = getCellNoOfIndex(lightSequenceIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_LIGHT);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createLightRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
            }
        }
    }

    /**
     * 设置所有格子消毒灯
     *
     * @param on          是否打开消毒灯
     * @param forceSwitch 未使用
     */
    public void setAllDisinfectLights(boolean on, boolean forceSwitch) {
        // Loops cell numbers 1 to cellCount through setDisinfectLight, which skips cells whose
        // board is offline.
        for (int i = 0; i < config.getCellCount(); i++) {
            setDisinfectLight(i + 1, on);
        }
    }

    /**
     * 测试消毒灯
     */
    public void testDisinfectLights(boolean disinfectOn, boolean cleanup) {
        Logger.log(2, TAG, "测试消毒灯");
        disinfectTestIndex = 0;
        stepDisinfectTest();
    }

    /**
     * 步进测试消毒等亮灭
     */
    private void stepDisinfectTest() {
        // One disinfect light is lit at a time, moving to the next cell every
        // LOCAL_READ_INTERVAL_MS, and the last one is turned off once the index passes the cell
        // count.
        disinfectTestHandler.removeMessages(0);
        if (disinfectTestIndex < config.getCellCount()) {
            // 熄灭之前的消毒灯
            if (disinfectTestIndex > 0) {
                int cellNo = getCellNoOfIndex(disinfectTestIndex - 1);
                BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
                BoardService service = getServiceForCell(cellNo);
                if (service.isOnline(no.getBoardNo())) {
                    service.createDisinfectRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
                }
            }

            ++disinfectTestIndex;

            // 打开当前消毒灯
            int cellNo = getCellNoOfIndex(disinfectTestIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createDisinfectRequest(no.getBoardNo(), no.getCellNo(), true).setLocalRead(true);
            }

            disinfectTestHandler.sendEmptyMessageDelayed(0, LOCAL_READ_INTERVAL_MS);
        } else {
            int cellNo = getCellNoOfIndex(disinfectTestIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createDisinfectRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
            }
        }
    }

    /**
     * 取出本地读取消息
     *
     * @return
     */
    public SerialPortRequestData pollLocalRead() {
        return null;
    }

    public SerialPortRequestData pollIotRequest() {
        return null;
    }

    /**
     * 设置所有后厨灯
     *
     * @param on
     */
    public void setAllBackLights(boolean on) {
        // Uses cell numbers 1 to cellCount; cells on offline boards are skipped by setBackLight.
        for (int i = 0; i < config.getCellCount(); i++) {
            setBackLight(i + 1, on);
        }
    }

    /**
     * 测试后厨灯
     *
     * @param on
     */
    public void testBackLights(boolean on) {
        Logger.log(2, TAG, "测试后厨灯");
        backLightTestIndex = 0;
        stepBackLightTest();
    }

    /**
     * 步进测试后厨灯
     */
    private void stepBackLightTest() {
        // Steps back lights one cell at a time, each on for LOCAL_READ_INTERVAL_MS, turning the
        // previous one off first.
        backLightTestHandler.removeMessages(0);
        if (backLightTestIndex < config.getCellCount()) {
            // 熄灭之前的后厨灯
            if (backLightTestIndex > 0) {
                int cellNo = getCellNoOfIndex(backLightTestIndex - 1);
                BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
                BoardService service = getServiceForCell(cellNo);
                if (service.isOnline(no.getBoardNo())) {
                    service.createBackLightRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
                }
            }

            ++backLightTestIndex;

            // 打开当前后厨灯
            int cellNo = getCellNoOfIndex(backLightTestIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createBackLightRequest(no.getBoardNo(), no.getCellNo(), true).setLocalRead(true);
            }

            backLightTestHandler.sendEmptyMessageDelayed(0, LOCAL_READ_INTERVAL_MS);
        } else {
            int cellNo = getCellNoOfIndex(backLightTestIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createBackLightRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
            }
        }
    }

    /**
     * 设置所有格子为加热或不加热
     *
     * @param on 是否加热
     */
    public void setAllHeating(boolean on) {
        // Server commands 8 and 9 land here; each cell number 1 to cellCount is switched through
        // setHeating.
        for (int i = 0; i < config.getCellCount(); i++) {
            setHeating(i + 1, on);
        }
    }

    /**
     * 测试加热
     *
     * @param on 是否加热
     */
    public void testHeating(boolean on) {
        Logger.log(2, TAG, "测试加热");

        // Switches every cell at once, in index order, without stepping or waiting between cells.
        for (int i = 0; i < config.getCellCount(); i++) {
            int cellNo = getCellNoOfIndex(i);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_HEATING);
            BoardService service = getServiceForCell(cellNo);
            service.createHeatingRequest(no.getBoardNo(), no.getCellNo(), on).setLocalRead(true);
        }
    }

    /**
     * 加热
     *
     * @param cellNo 格子编号
     * @param on     是否加热
     */
    public void setHeating(int cellNo, boolean on) {
        // Does nothing when the cell's board is offline. Otherwise the request is flagged local,
        // so its successful reply updates the cached heating value in onCommandResult.
        BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_HEATING);
        BoardService service = getServiceForCell(cellNo);
        if (!service.isOnline(no.getBoardNo())) {
            return;
        }

        service.createHeatingRequest(no.getBoardNo(), no.getCellNo(), on).setLocalRead(true);
    }

    /**
     * 步进测试加热
     */
    private void stepHeatingTest() {
        // Heats one cell at a time, turning the previous one off first; the call after the last
        // cell turns the last one off.
        heatingTestHandler.removeMessages(0);
        if (heatingTestIndex < config.getCellCount()) {
            // 关闭之前的加热
            if (heatingTestIndex > 0) {
                int cellNo = getCellNoOfIndex(heatingTestIndex - 1);
                BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_HEATING);
                BoardService service = getServiceForCell(cellNo);
                if (service.isOnline(no.getBoardNo())) {
                    service.createHeatingRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
                }
            }

            ++heatingTestIndex;

            // 打开当前加热
            int cellNo = getCellNoOfIndex(heatingTestIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_HEATING);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createHeatingRequest(no.getBoardNo(), no.getCellNo(), true).setLocalRead(true);
            }

            heatingTestHandler.sendEmptyMessageDelayed(0, LOCAL_READ_INTERVAL_MS);
        } else {
            int cellNo = getCellNoOfIndex(heatingTestIndex - 1);
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_HEATING);
            BoardService service = getServiceForCell(cellNo);
            if (service.isOnline(no.getBoardNo())) {
                service.createHeatingRequest(no.getBoardNo(), no.getCellNo(), false).setLocalRead(true);
            }
        }
    }

    /**
     * 设置单个格子后厨灯亮灭
     *
     * @param cellNo 格子编号
     * @param on     true：打开信号灯
     *               false：关闭信号灯
     */
    public void setBackLight(int cellNo, boolean on) {
        BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_BACKGROUND_LIGHT);
        BoardService service = getServiceForCell(cellNo);
        if (!service.isOnline(no.getBoardNo())) {
            return;
        }

        service.createBackLightRequest(no.getBoardNo(), no.getCellNo(), on).setLocalRead(true);
    }

    /**
     * 设置单个格子照明灯亮灭
     *
     * @param cellNo 格子编号
     * @param on     true：打开照明灯
     *               false：关闭照明灯
     */
    public void setLight(int cellNo, boolean on) {
        // Same pattern as setHeating: silent when the board is offline, and a local request whose
        // reply updates the cached light value.
        BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_LIGHT);
        BoardService service = getServiceForCell(cellNo);
        if (!service.isOnline(no.getBoardNo())) {
            return;
        }

        service.createLightRequest(no.getBoardNo(), no.getCellNo(), on).setLocalRead(true);
    }

    /**
     * 开门
     *
     * @param cellNo
     * @param open
     */
    public void openDoor(int cellNo, boolean open) {
        // open false sends the same control request with the flag cleared. The request is flagged
        // local, so it never joins serverRequests or the pending groups.
        Log.d(TAG, "下发本地开门指令：cellNo = " + cellNo);
        BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DOOR);
        BoardService service = getServiceForCell(cellNo);
        if (!service.isOnline(no.getBoardNo())) {
            return;
        }
        Log.d(TAG, "下发本地开门指令：控制板在线");

        SerialPortRequestData data = service.createDoorControlRequest(no.getBoardNo(), no.getCellNo(), open);
        Log.d(TAG, "下发本地开门指令：下发到串口服务器 requestId = " + data.getBoardNo());
        data.setLocalRead(true);
    }

    /**
     * 设置消毒灯
     *
     * @param cellNo 格子编号
     * @param on     true：打开消毒灯
     *               false：关闭消毒灯
     */
    public void setDisinfectLight(int cellNo, boolean on) {
        // Same pattern as setLight for the disinfect light; the reply updates the cached disinfect
        // value when it succeeds.
        BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DISINFECT_LIGHT);
        BoardService service = getServiceForCell(cellNo);
        if (!service.isOnline(no.getBoardNo())) {
            return;
        }

        service.createDisinfectRequest(no.getBoardNo(), no.getCellNo(), on).setLocalRead(true);
    }

    /**
     * 获取格子总数
     *
     * @return 返回格子总数
     */
    public int getCellCount() {
        // Needs config, so it is only usable after start.
        return config.getCellCount();
    }

    /**
     * Concatenates each service's indexes in service order; for protocol 3 with several ports,
     * that is the order of the service configs.
     */
    public List<Integer> getAllCellIndexes() {
        List<Integer> cellIndexes = new ArrayList<>();
        for (BoardService service : services) {
            cellIndexes.addAll(service.getCellIndexes());
        }

        return cellIndexes;
    }

    public List<BoardInfo> getBoardInfos() {
        return config.getSerialPortConfig().getAllBoardInfoList();
    }

    // endregion

    // region 格子信息监听
    public int getConfigVersion() {
        return config.getVersion();
    }

    /**
     * 统一回调
     */
    public interface CellListener {

        // Iot回调
        void onIotConnectStatusChanged(boolean connected);

        /**
         * Receives the live cells array after each start, each time localReadRequests empties and
         * each goods change.
         */
        void onCellStatusChanged(final CellState[] cells);

        void onScanCode(String barCode);

        void onCodeFeedback(IotRequestData data);

        // 串口回调
        void onDoorStatusRead(final DoorStatus[] status, final int count);

        void onGoodsStatusRead(final GoodsStatus[] status, final int count);

        /**
         * The first argument is a cell number, as notifyDoorStatusChanged passes it.
         */
        void onDoorStatusChanged(int cellNo, DoorStatus status);

        void onGoodsStatusChanged(int cellNo, GoodsStatus[] status, int count);

        void onBoardChecked(final List<Integer> cellNos);

        void onError(int cellNo, ErrorCode errorCode);
    }

    /**
     * 添加状态监听器
     */
    public void addListener(CellListener listener) {
        // Listeners are kept in a plain list and called in insertion order; adding the same
        // listener twice makes it called twice.
        listeners.add(listener);
    }

    /**
     * 移除状态监听器
     */
    public void removeListener(CellListener listener) {
        listeners.remove(listener);
    }

    // endregion

    // region 模拟开门、延时关门
    private Handler doorTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 延时发送关门指令
            int cellNo = getCellNoOfIndex(msg.what);
            // msg.what is the cell index set by scheduleDoorClose. It is mapped to a cell number
            // and then to the board position for door control before the close request is created.
            BoardCellNo no = getBoardCellNo(cellNo, CommandType.COMMAND_CONTROL_DOOR);
            BoardService service = getServiceForCell(cellNo);
            service.createDoorControlRequest(no.getBoardNo(), no.getCellNo(), false);
        }
    };

    /**
     * 锁开关
     *
     * @param cellNo 格子编号
     * @param lock   锁状态
     */
    public void setDoorLock(int cellNo, boolean lock) {
        // Changes only the cached lock flag of the first cell whose number matches; no serial
        // request is sent, and an unknown number changes nothing.
        for (CellState cell : cells) {
            if (cell.getCellNo() == cellNo) {
                cell.setLocked(lock);
                break;
            }
        }
    }

    /**
     * 设置调试模式
     *
     * @param debugMode
     */
    public void setDebugMode(boolean debugMode) {
        // The flag is only stored here; nothing in this class reads it.
        this.debugMode = debugMode;
    }

    public void setBusyListener(BusyListener listener) {
        this.busyListener = listener;
    }

    /**
     * 读写忙监听器
     */
    public interface BusyListener {
        /**
         * onReadBusy(true) is raised at the start of each sweep and false when localReadRequests
         * empties; onWriteBusy brackets each saveCellStatus call.
         */
        void onReadBusy(boolean busy);
        void onWriteBusy(boolean busy);
    }
    // endregion

    //region 获取设备名称
    public static String getDeviceName() {
        // Reads the DeviceName key from deviceInfo.txt in a py folder on external storage,
        // creating the folder and an empty file when missing. If no name is found, or an
        // IOException occurs, a UUID from AndroidUtils is used and written back so later calls can
        // read it.
        String deviceName = "";

        FileInputStream f = null;
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/py";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String filePath = path + "/deviceInfo.txt";

            File configFile = new File(filePath);
            // 如果文件不存在，则创建文件
            if (!configFile.exists()) {
                configFile.createNewFile();
            }

            f = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            // The whole file is read in 1024-byte chunks into one string before parsing.
            StringBuilder builder = new StringBuilder();
            while ((len = f.read(buffer)) != -1) {
                builder.append(new String(buffer, 0, len));
            }

            String prop = builder.toString();
            Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();

            // A null parse result or a missing key leaves deviceName empty, which the finally
            // block then replaces.
            JsonObject obj = gson.fromJson(prop, JsonObject.class);
            if (obj != null && obj.has(DEVICE_NAME_KEY)) {
                deviceName = obj.get(DEVICE_NAME_KEY).getAsString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(f);
            // The fallback runs in finally, so it also applies after an IOException, once the
            // stream has been closed.
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = AndroidUtils.getUUID(IotApplication.getInstance());
                saveDeviceName(deviceName);
            }
        }
        return deviceName;
    }

    /**
     * Overwrites the file with a JSON object holding only the DeviceName key; an IOException is
     * printed and not thrown.
     */
    private static void saveDeviceName(String androidId) {
        FileOutputStream fos = null;
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/py";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String filePath = path + "/deviceInfo.txt";

            File configFile = new File(filePath);
            // 如果文件不存在，则创建文件
            if (!configFile.exists()) {
                configFile.createNewFile();
            }

            JsonObject object = new JsonObject();
            object.addProperty(DEVICE_NAME_KEY, androidId);

            fos = new FileOutputStream(configFile);
            Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
            fos.write(gson.toJson(object).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Accepts null and prints any IOException instead of throwing it, so it can run inside finally
     * blocks without replacing their result.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only device paths beginning with /dev/ttyS, such as /dev/ttyS1 but not /dev/ttyUSB0,
     * in the order SerialPortUtils returns them.
     */
    public static List<String> listSerialPorts(){
        String[] devices = SerialPortUtils.getAllDevices();
        List<String> ports = new ArrayList<>();
        for (String name : devices) {
            if (name.startsWith("/dev/ttyS")) {
                ports.add(name);
            }
        }
        return ports;
    }
    //endregion
}
