/*
 * Carries one serial request from the moment it is queued to its result callback. Board, cell,
 * command and the open flag are fixed at construction. The success flag, status arrays, read range
 * and request id stay mutable and are filled in later. BoardService passes the same instance back
 * in its callbacks, so a caller can hold it to match the result. Equality uses only board, cell
 * and command, so collections treat two requests for the same target and command as duplicates,
 * whatever their open flag or length.
 */
package net.ipinyuan.communication.serialport.model;

import java.util.Objects;

import unnamed.CommandType;
import unnamed.DoorStatus;
import unnamed.GoodsStatus;

/**
 * 一条串口请求及其应答数据
 * 请求带控制板、格子、指令、开关及读取的格子范围；应答填入成功标志与门、物品状态
 * 控制板、格子与指令相同的请求相等
 */
public class SerialPortRequestData {
    private final int boardNo;
    private final int cellNo;
    private final CommandType command;
    private final boolean open;
    private int cellNoStartIndex;
    private int cellNoLength;
    private boolean localRead;
    private String serverRequestId;
    private boolean success;
    /**
     * Both start as empty arrays, so the count getters return 0 instead of throwing before any
     * reply is parsed.
     */
    private DoorStatus[] doorStatusList = new DoorStatus[0];
    private GoodsStatus[] goodsStatusList = new GoodsStatus[0];
    private CommandResult commandResult;
    private SingleCellCommand singleCellCommand;

    public SerialPortRequestData(int boardNo, int cellNo, CommandType command, boolean open, int cellNoLength) {
        this.boardNo = boardNo;
        this.cellNo = cellNo;
        this.command = command;
        this.open = open;
        // The start of the read range defaults to the request's own cell and can be moved later.
        this.cellNoStartIndex = cellNo;
        this.cellNoLength = cellNoLength;
    }

    public int getBoardNo() {
        return boardNo;
    }

    public int getCellNo() {
        return cellNo;
    }

    public CommandType getCommand() {
        return command;
    }

    public boolean isOpen() {
        return open;
    }

    public int getCellNoStartIndex() {
        return cellNoStartIndex;
    }

    public void setCellNoStartIndex(int cellNoStartIndex) {
        this.cellNoStartIndex = cellNoStartIndex;
    }

    public int getCellNoLength() {
        return cellNoLength;
    }

    public void setCellNoLength(int cellNoLength) {
        this.cellNoLength = cellNoLength;
    }

    public boolean isLocalRead() {
        return localRead;
    }

    public void setLocalRead(boolean localRead) {
        this.localRead = localRead;
    }

    public String getServerRequestId() {
        return serverRequestId;
    }

    public void setServerRequestId(String serverRequestId) {
        this.serverRequestId = serverRequestId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public DoorStatus[] getDoorStatusList() {
        return doorStatusList;
    }

    public void setDoorStatusList(DoorStatus[] doorStatusList) {
        this.doorStatusList = doorStatusList;
    }

    public int getDoorStatusCount() {
        return doorStatusList.length;
    }

    public GoodsStatus[] getGoodsStatusList() {
        return goodsStatusList;
    }

    public void setGoodsStatusList(GoodsStatus[] goodsStatusList) {
        this.goodsStatusList = goodsStatusList;
    }

    public int getGoodsStatusCount() {
        return goodsStatusList.length;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }

    public SingleCellCommand getSingleCellCommand() {
        return singleCellCommand;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SerialPortRequestData)) {
            return false;
        }
        SerialPortRequestData other = (SerialPortRequestData) o;
        // open, length, range and results are ignored, so an open and a close of the same door
        // compare equal.
        return boardNo == other.boardNo && cellNo == other.cellNo && command == other.command;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps the two consistent for hash sets
        // and maps.
        return Objects.hash(boardNo, cellNo, command);
    }
}
