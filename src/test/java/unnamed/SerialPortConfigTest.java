/*
 * Checks how a cell number maps onto boards in a layout with board 1 (4 cells), board 2 (2 cells)
 * and lock board 9 (6 cells). Light commands use the board list, door reads use the lock board,
 * and cells past the end map to board 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import net.ipinyuan.communication.serialport.model.SerialPortConfig;

/**
 * Cell numbering through the board lists, as every command and read relies on it.
 */
public class SerialPortConfigTest {
    private final SerialPortConfig config = new Gson().fromJson("{\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":4},"
            + "{\"boardNo\":2,\"cellCount\":2}],\"lockBoardList\":[{\"boardNo\":9,\"cellCount\":6}]}", SerialPortConfig.class);

    @Test
    public void cellsAreNumberedThroughTheBoardsAndDoorsUseTheLockBoards() {
        // Cell 5 lies past board 1's four cells, so it becomes board 2, cell 1.
        BoardCellNo light = config.convertCellNoToBoardCellNo(5, CommandType.COMMAND_CONTROL_LIGHT);
        assertEquals(2, light.getBoardNo());
        assertEquals(1, light.getCellNo());
        // Door reads use lock board 9, which holds all six cells, so cell 5 keeps its number.
        BoardCellNo door = config.convertCellNoToBoardCellNo(5, CommandType.COMMAND_READ_DOOR_STATUS);
        assertEquals(9, door.getBoardNo());
        assertEquals(5, door.getCellNo());
        // Both board 2, cell 1 and board 9, cell 5 give index 4, that is, cell 5 counted from
        // zero.
        assertEquals(4, config.calculateCellIndex(2, 1));
        assertEquals(4, config.calculateCellIndex(9, 5));
        assertEquals(3, config.getAllBoardInfoList().size());
        // The count is 4 + 2 from the board list; the lock board adds none.
        assertEquals(6, config.getCellCount());
    }

    @Test
    public void aCellNoBoardHoldsGetsBoardZero() {
        // Cell 7 is past the six cells, so no board holds it.
        assertEquals(0, config.convertCellNoToBoardCellNo(7, CommandType.COMMAND_CONTROL_LIGHT).getBoardNo());
        assertEquals(-1, config.calculateCellIndex(5, 1));
    }
}
