/*
 * Plain settings holder that Gson fills from the config file. There are only getters, so a loaded
 * config cannot be changed through this class. The defaults come from the field initializers and
 * the constructor, and Gson keeps them because it builds the object with this no-argument
 * constructor. Without a file, getCellCount gives 24 from the single default board.
 */
package unnamed;

import java.util.ArrayList;

import net.ipinyuan.communication.serialport.model.BoardInfo;
import net.ipinyuan.communication.serialport.model.SerialPortConfig;

/**
 * 业务逻辑配置，由 py/config.json 读入；缺少的项取这里的默认值
 */
public class TransactionConfig {
    private int version = 1;
    private int protocolVersion = 1;
    private String serialPort = "/dev/ttyS1";
    private int baudRate = 9600;
    private int retryCount = 3;
    private boolean scannerEnabled = false;
    private String scannerPort = "/dev/ttyS2";
    private int scannerBaudRate = 9600;
    private boolean localReadEnabled = true;
    private boolean doorTimerEnabled = false;
    private boolean backLightEnabled = true;
    private SerialPortConfig serialPortConfig = new SerialPortConfig();

    public TransactionConfig() {
        // 默认一块 24 格的控制板
        serialPortConfig.setBoardInfoList(new ArrayList<>());
        // A serialPortConfig in the file replaces this whole object, so its board list takes the
        // place of the default board 1 rather than adding to it.
        serialPortConfig.getBoardInfoList().add(new BoardInfo(1, 24));
    }

    public int getVersion() {
        return version;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getSerialPort() {
        return serialPort;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isScannerEnabled() {
        return scannerEnabled;
    }

    public String getScannerPort() {
        return scannerPort;
    }

    public int getScannerBaudRate() {
        return scannerBaudRate;
    }

    public boolean isLocalReadEnabled() {
        return localReadEnabled;
    }

    public boolean isDoorTimerEnabled() {
        return doorTimerEnabled;
    }

    public boolean isBackLightEnabled() {
        return backLightEnabled;
    }

    public SerialPortConfig getSerialPortConfig() {
        return serialPortConfig;
    }

    /**
     * @return 格子总数：控制板列表上所有格子
     */
    public int getCellCount() {
        // Delegates to SerialPortConfig; the test's config of two four-cell boards gives 8.
        return serialPortConfig.getCellCount();
    }

    @Override
    public String toString() {
        // cellCount is computed on each call rather than stored with the other fields.
        return "TransactionConfig{version=" + version + ", protocolVersion=" + protocolVersion
                + ", serialPort=" + serialPort + ", baudRate=" + baudRate + ", retryCount=" + retryCount
                + ", scannerEnabled=" + scannerEnabled + ", scannerPort=" + scannerPort
                + ", scannerBaudRate=" + scannerBaudRate + ", localReadEnabled=" + localReadEnabled
                + ", doorTimerEnabled=" + doorTimerEnabled + ", backLightEnabled=" + backLightEnabled
                + ", cellCount=" + getCellCount() + "}";
    }
}
