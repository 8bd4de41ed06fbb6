/*
 * Reads settings from JSON files in a py folder on external storage, and writes the cell-binding
 * file back. read returns null both for a missing file and for an IO failure. loadConfig and
 * getSetting turn that null into defaults, so callers never see an absent file. Each lookup
 * re-parses config.json.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 设备本地配置：外部存储 py/config.json 中的业务配置、Iot 服务器与产品编号，
 * 以及 py/cellBindings.json 中的格子绑定。每次都从文件读取，重启后仍在。
 */
public class DeviceStore {

    private static final String TAG = DeviceStore.class.getName();
    private static final String CONFIG_FILE = "config.json";
    private static final String BINDINGS_FILE = "cellBindings.json";

    /**
     * IDENTITY naming keeps JSON keys equal to Java field names; for example, protocolVersion in
     * the file fills the field of that name.
     */
    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();

    /**
     * @param context 应用，配置文件都在外部存储上
     */
    public DeviceStore(Context context) {
    }

    /**
     * @return 配置文件中的业务配置，没有配置文件时为默认配置
     */
    public TransactionConfig loadConfig() {
        String json = read(CONFIG_FILE);
        // Gson may also return null here, so a missing file and a null parse both fall back to a
        // new TransactionConfig with its defaults.
        TransactionConfig config = json == null ? null : gson.fromJson(json, TransactionConfig.class);
        return config == null ? new TransactionConfig() : config;
    }

    public String getProductKey() {
        // Empty when the file is absent or has no productKey key.
        return getSetting("productKey", "");
    }

    /**
     * @return MQTT 服务器地址，默认为本机
     */
    public String getServerUri() {
        return getSetting("serverUri", "tcp://localhost:1883");
    }

    public String loadCellBindingsJson() {
        return read(BINDINGS_FILE);
    }

    public void saveCellBindingsJson(String json) {
        try {
            // Replaces the whole file. On failure the error is only logged, and the caller gets no
            // signal.
            Files.write(file(BINDINGS_FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.logWarn(4, TAG, "保存格子绑定失败：" + e);
        }
    }

    private String getSetting(String name, String defaultValue) {
        String json = read(CONFIG_FILE);
        JsonObject settings = json == null ? null : gson.fromJson(json, JsonObject.class);
        // The value is taken with getAsString, so a number such as 5 in the file comes back as
        // "5".
        return settings != null && settings.has(name) ? settings.get(name).getAsString() : defaultValue;
    }

    private static File file(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "py");
        // Runs on every call so reads and writes always find the folder. Its result is ignored,
        // since an existing folder also makes it return false.
        dir.mkdirs();
        return new File(dir, name);
    }

    private static String read(String name) {
        File file = file(name);
        // A missing file returns null without a log line; only failures on an existing file are
        // logged.
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logWarn(4, TAG, "读取" + name + "失败：" + e);
            return null;
        }
    }
}
