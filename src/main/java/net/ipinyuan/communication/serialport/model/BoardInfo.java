/*
 * Immutable pair of a board number and the number of cells on it. Where these sit in a list
 * decides how SerialPortConfig numbers cells.
 */
package net.ipinyuan.communication.serialport.model;

/**
 * 控制板：编号与板上格子数
 */
public class BoardInfo {
    private int boardNo;
    private int cellCount;

    public BoardInfo(int boardNo, int cellCount) {
        this.boardNo = boardNo;
        this.cellCount = cellCount;
    }

    public int getBoardNo() {
        return boardNo;
    }

    public int getCellCount() {
        return cellCount;
    }
}
