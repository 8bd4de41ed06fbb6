/*
 * Gives an identifier for this Android device, preferring the system ANDROID_ID.
 */
package net.ipinyuan.communication.library.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Android 工具
 */
public class AndroidUtils {

    /**
     * @return 设备的 ANDROID_ID，没有时生成一个随机编号
     */
    public static String getUUID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, every call makes a fresh 32-hex-character random UUID.
        // The fallback is therefore not stable across calls unless the caller keeps it.
        return StringUtils.isEmpty(id) ? UUID.randomUUID().toString().replace("-", "") : id;
    }
}
