/*
 * Reads barcodes from a serial port on a background daemon thread and hands each non-blank line to
 * the listener on the main thread. The constructor sets the port speed, opens the port for reading
 * and starts the thread; if opening fails it logs the error and no thread starts. close stops
 * reading by closing the channel: the blocked read then fails with an IOException and the loop
 * returns.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import net.ipinyuan.communication.serialport.utils.SerialPortUtils;

/**
 * 扫码器：从串口逐行读取条码，在主线程交给 ScanListener
 */
public class BarCodeScanner {

    private static final String TAG = BarCodeScanner.class.getName();

    public interface ScanListener {
        void onScan(String barCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so a listener set from any thread is seen by the posted task. It is read when the
     * task runs, not when the line arrives, so a listener set late still receives lines already
     * posted.
     */
    private volatile ScanListener scanListener;
    private FileChannel channel;

    public BarCodeScanner(String port, int baudRate) {
        try {
            SerialPortUtils.setBaudRate(port, baudRate);
            channel = FileChannel.open(Paths.get(port), StandardOpenOption.READ);
        } catch (IOException e) {
            Logger.logWarn(4, TAG, "打开扫码器串口失败：" + port + "，" + e);
            return;
        }
        Thread reader = new Thread(this::readLoop, "scanner " + port);
        reader.setDaemon(true);
        reader.start();
    }

    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    private void readLoop() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String barCode = line.trim();
                // Surrounding whitespace is trimmed, and lines left empty are skipped rather than
                // delivered.
                if (barCode.isEmpty()) {
                    continue;
                }
                Logger.log(3, TAG, "扫码：" + barCode);
                mainHandler.post(() -> {
                    if (scanListener != null) {
                        scanListener.onScan(barCode);
                    }
                });
            }
        } catch (IOException e) {
            // 串口已关闭
        }
    }

    public void close() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            Logger.logWarn(4, TAG, "关闭扫码器串口失败：" + e);
        }
    }
}
