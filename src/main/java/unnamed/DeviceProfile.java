package unnamed;

/**
 * 设备信息
 */
public class DeviceProfile {
    /**
     * 串口通讯协议版本号，写在每一帧中
     */
    public static int protocolVersion = 1;
}
