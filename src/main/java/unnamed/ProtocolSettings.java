package unnamed;

/**
 * 串口通讯设置
 */
public class ProtocolSettings {
    /**
     * 无应答时重发指令的次数
     */
    public static int retryCount = 3;
}
