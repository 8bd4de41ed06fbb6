/*
 * Passes port, baud rate and board list unchanged to BoardService, with its last constructor
 * argument fixed at true.
 */
package unnamed;

import java.util.List;

import net.ipinyuan.communication.serialport.model.BoardInfo;

/**
 * 协议3控制板服务，支持读取物品状态
 */
public class ProtocolV3Service extends BoardService {

    public ProtocolV3Service(SerialCallback callback, String port, int baudRate, List<BoardInfo> boards) {
        super(callback, port, baudRate, boards, true);
    }
}
