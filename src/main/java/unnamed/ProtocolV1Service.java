/*
 * Passes port, baud rate and board list unchanged to BoardService, fixing its last constructor
 * argument at false.
 */
package unnamed;

import java.util.List;

import net.ipinyuan.communication.serialport.model.BoardInfo;

/**
 * 协议1控制板服务
 */
public class ProtocolV1Service extends BoardService {

    public ProtocolV1Service(SerialCallback callback, String port, int baudRate, List<BoardInfo> boards) {
        super(callback, port, baudRate, boards, false);
    }
}
