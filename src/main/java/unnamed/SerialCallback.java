/*
 * Receives outcomes from board handling: a finished command with its data, a failed one with an
 * error code, and the checked cell list. For example, the test expects [1, 2, 3, 4] when only
 * four-cell board 1 answers.
 */
package unnamed;

import java.util.List;

import net.ipinyuan.communication.error.ErrorCode;
import net.ipinyuan.communication.serialport.model.SerialPortRequestData;

/**
 * 串口通讯服务回调，均在主线程调用
 */
public interface SerialCallback {

    void onCommandResult(SerialPortRequestData data);

    void onCommandError(SerialPortRequestData data, ErrorCode errorCode);

    /**
     * @param cellNos 在线控制板上的格子编号
     */
    void onBoardChecked(List<Integer> cellNos);
}
