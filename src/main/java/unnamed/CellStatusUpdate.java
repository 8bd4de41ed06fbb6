/*
 * Immutable pair naming which board, and which cell on it, changed; it carries no status values.
 */
package unnamed;

/**
 * 控制板主动上报的格子变化
 */
public class CellStatusUpdate {
    private final int boardNo;
    private final int cellNo;

    public CellStatusUpdate(int boardNo, int cellNo) {
        this.boardNo = boardNo;
        this.cellNo = cellNo;
    }

    public int getBoardNo() {
        return boardNo;
    }

    public int getCellNo() {
        return cellNo;
    }
}
