/*
 * Provides two helpers for serial ports on a Linux-based Android system. One lists candidate
 * device files from the kernel's tty driver table; the other sets a port's speed by running stty
 * as a child process. Both report failures by printing or skipping, not by throwing.
 */
package net.ipinyuan.communication.serialport.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * 串口工具
 */
public class SerialPortUtils {

    /**
     * @return 本机的串口设备：/proc/tty/drivers 中 serial 驱动的设备文件
     */
    public static String[] getAllDevices() {
        List<String> devices = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
                String[] parts = line.trim().split("\\s+");
                // A kept line has at least five whitespace-separated columns with the driver type
                // last, and only serial drivers pass. The second column is the device node prefix,
                // such as /dev/ttyS.
                if (parts.length < 5 || !parts[parts.length - 1].equals("serial")) {
                    continue;
                }
                File node = new File(parts[1]);
                // Lists the prefix's directory and keeps every file whose path begins with the
                // prefix, so /dev/ttyS yields /dev/ttyS0, /dev/ttyS1 and so on.
                File[] files = node.getParentFile().listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(parts[1])) {
                        devices.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            // A read failure returns whatever was collected so far, which may be an empty array.
            e.printStackTrace();
        }
        return devices.toArray(new String[0]);
    }

    /**
     * 用系统的 stty 设置串口波特率，没有 stty 时不设置
     */
    public static void setBaudRate(String port, int baudRate) {
        if (!new File("/bin/stty").exists()) {
            return;
        }
        try {
            // waitFor blocks until stty exits, so a caller that then opens the port does so after
            // the speed has been applied.
            new ProcessBuilder("/bin/stty", "-F", port, String.valueOf(baudRate)).inheritIO().start().waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
