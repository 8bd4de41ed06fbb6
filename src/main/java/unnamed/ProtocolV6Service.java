/*
 * Hands the serial settings straight to BoardService; only the last argument is fixed, at false.
 */
package unnamed;

import java.util.List;

import net.ipinyuan.communication.serialport.model.BoardInfo;

/**
 * 协议6控制板服务
 */
public class ProtocolV6Service extends BoardService {

    public ProtocolV6Service(SerialCallback callback, String port, int baudRate, List<BoardInfo> boards) {
        super(callback, port, baudRate, boards, false);
    }
}
