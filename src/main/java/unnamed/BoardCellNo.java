/*
 * Serializable pair of a board number and a cell-on-board number, both 0 until set.
 * SerialPortConfig leaves boardNo at 0 when a cell lies on no board.
 */
package unnamed;

import java.io.Serializable;

/**
 * 控制板编号与板上的格子编号
 */
public class BoardCellNo implements Serializable {
    private int boardNo;
    private int cellNo;

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }
}
