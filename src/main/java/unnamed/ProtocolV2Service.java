/*
 * Forwards the callback and serial settings to BoardService as they are, with the final flag
 * false.
 */
package unnamed;

import java.util.List;

import net.ipinyuan.communication.serialport.model.BoardInfo;

/**
 * 协议2控制板服务
 */
public class ProtocolV2Service extends BoardService {

    public ProtocolV2Service(SerialCallback callback, String port, int baudRate, List<BoardInfo> boards) {
        super(callback, port, baudRate, boards, false);
    }
}
