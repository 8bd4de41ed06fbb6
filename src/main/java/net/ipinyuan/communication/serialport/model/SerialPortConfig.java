/*
 * Maps between global cell numbers and board-plus-cell pairs using two ordered board lists:
 * control boards for most commands, and lock boards for door commands. Global numbers run from 1
 * across a list in its order, so a board's position in its list, not its board number, sets its
 * cells' range. findBoardList decides which list a board number belongs to, checking control
 * boards first. The numbering methods go through it, while convertCellNoToBoardCellNo walks the
 * chosen list directly.
 */
package net.ipinyuan.communication.serialport.model;

import java.util.ArrayList;
import java.util.List;

import unnamed.BoardCellNo;
import unnamed.CommandType;

/**
 * 串口配置：控制板列表、门锁板列表及多串口配置
 * 格子按控制板列表的顺序从1编号；门指令与门状态读取在有门锁板时使用门锁板
 */
public class SerialPortConfig {
    /**
     * Must be non-null: getCellCount, findBoardList and the conversions all iterate it directly.
     */
    private List<BoardInfo> boardInfoList;
    private List<BoardInfo> lockBoardList;
    private List<SerialPortServiceConfig> serialPortServiceConfigList;

    public List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    public void setBoardInfoList(List<BoardInfo> boardInfoList) {
        this.boardInfoList = boardInfoList;
    }

    /**
     * @return 门锁板列表，未配置时为控制板列表
     */
    public List<BoardInfo> getLockBoardList() {
        // An empty lock list also counts as unconfigured, so door commands then share the control
        // boards' numbering.
        return (lockBoardList == null || lockBoardList.isEmpty()) ? boardInfoList : lockBoardList;
    }

    public List<SerialPortServiceConfig> getSerialPortServiceConfigList() {
        return serialPortServiceConfigList;
    }

    /**
     * @return 控制板与门锁板，同一编号只出现一次
     */
    public List<BoardInfo> getAllBoardInfoList() {
        List<BoardInfo> all = new ArrayList<>(boardInfoList);
        for (BoardInfo lock : getLockBoardList()) {
            // A lock board whose number is also a control board resolves to the control list and
            // is skipped, so it is not added twice. With no lock list configured, every entry is
            // skipped this way.
            if (findBoardList(lock.getBoardNo()) == boardInfoList) {
                continue;
            }
            all.add(lock);
        }
        return all;
    }

    /**
     * Totals cells across the control boards only; lock-board cells are never added.
     */
    public int getCellCount() {
        int count = 0;
        for (BoardInfo info : boardInfoList) {
            count += info.getCellCount();
        }
        return count;
    }

    public int getBoardCellCountByBoardNo(int boardNo) {
        List<BoardInfo> list = findBoardList(boardNo);
        if (list != null) {
            for (BoardInfo info : list) {
                if (info.getBoardNo() == boardNo) {
                    return info.getCellCount();
                }
            }
        }
        return 0;
    }

    /**
     * @return 格子编号（从1开始），未知控制板返回0
     */
    public int calculateCellNo(int boardNo, int cellNo) {
        // Offsets are summed inside the list the board belongs to, so a lock board counts its
        // cells from the start of the lock list.
        List<BoardInfo> list = findBoardList(boardNo);
        if (list == null) {
            return 0;
        }
        int first = 0;
        for (BoardInfo info : list) {
            if (info.getBoardNo() == boardNo) {
                break;
            }
            first += info.getCellCount();
        }
        // cellNo is not checked against the board's count. Example: with boards [1 with 10 cells,
        // 2 with 8], board 2 cell 3 gives 10 + 3 = 13.
        return first + cellNo;
    }

    /**
     * @return 格子索引（从0开始），未知控制板返回-1
     */
    public int calculateCellIndex(int boardNo, int cellNo) {
        // The same example gives index 12, and an unknown board gives 0 - 1 = -1.
        return calculateCellNo(boardNo, cellNo) - 1;
    }

    public int convertCellIndexToCellNo(int cellIndex) {
        return cellIndex + 1;
    }

    /**
     * 格子编号转换为控制板编号和板上格子编号；没有控制板的格子得到控制板编号0
     */
    public BoardCellNo convertCellNoToBoardCellNo(int cellNo, CommandType commandType) {
        boolean door = commandType == CommandType.COMMAND_CONTROL_DOOR
                || commandType == CommandType.COMMAND_READ_DOOR_STATUS
                || commandType == CommandType.COMMAND_READ_ALL_DOOR_STATUS;
        BoardCellNo no = new BoardCellNo();
        int rest = cellNo;
        // Door commands walk the lock list and all others the control list; rest drops by each
        // board's count until it falls inside one. Example: with boards [1:10, 2:8], cell 13 is
        // not in 1..10, so rest becomes 3, which fits board 2 and gives board 2 cell 3.
        for (BoardInfo info : door ? getLockBoardList() : boardInfoList) {
            if (rest >= 1 && rest <= info.getCellCount()) {
                no.setBoardNo(info.getBoardNo());
                no.setCellNo(rest);
                return no;
            }
            rest -= info.getCellCount();
        }
        // A cell number of 0, below 0 or past the total leaves boardNo at its default 0 and
        // returns the input number unchanged.
        no.setCellNo(cellNo);
        return no;
    }

    /**
     * Returns the list object itself, which getAllBoardInfoList compares by identity. When a
     * number appears in both lists, the control list wins.
     */
    private List<BoardInfo> findBoardList(int boardNo) {
        for (BoardInfo info : boardInfoList) {
            if (info.getBoardNo() == boardNo) {
                return boardInfoList;
            }
        }
        for (BoardInfo info : getLockBoardList()) {
            if (info.getBoardNo() == boardNo) {
                return getLockBoardList();
            }
        }
        return null;
    }
}
