/*
 * Starts the cabinet program when the Android process comes up: onCreate records the Application
 * as a process-wide singleton, then hands the configuration loaded by DeviceStore to CellManager's
 * singleton.
 */
package net.ipinyuan.communication.base;

import android.app.Application;

import unnamed.CellManager;
import unnamed.DeviceStore;

/**
 * 应用：启动时按 py/config.json 的配置启动 CellManager
 */
public class IotApplication extends Application {

    /**
     * 设备发布消息的主题
     */
    public static final String PUB_TOPIC = "cabinet/event";

    /**
     * 设备订阅的服务器指令主题
     */
    public static final String SUB_TOPIC = "cabinet/command";

    private static IotApplication instance;

    public static IotApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before CellManager starts, so code reached from start can already call getInstance;
        // before onCreate runs, getInstance returns null.
        instance = this;
        CellManager.getInstance().start(new DeviceStore(this).loadConfig());
    }
}
