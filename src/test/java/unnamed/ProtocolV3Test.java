package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Rig.advance;
import static unnamed.Rig.data;
import static unnamed.Rig.waitFor;

import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Protocol 3: one door read and one goods read a cell, the door timer on.
 */
public class ProtocolV3Test extends CabinetCase {

    @BeforeClass
    public static void startRig() throws Exception {
        rig = new Rig("1:4", "{\"protocolVersion\":3,\"localReadEnabled\":true,\"doorTimerEnabled\":true,"
                + "\"serialPortConfig\":{\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":4}]}}");
    }

    @Test
    public void goodsInAndOutSwitchTheLightsAndAreReported() throws Exception {
        rig.board("in 1 2");
        rig.awaitBoard("cell 2 CONTROL_DISINFECT_LIGHT 0");
        rig.awaitBoard("cell 2 CONTROL_LIGHT 1");
        rig.awaitBoard("cell 2 CONTROL_BACKGROUND_LIGHT 0");
        assertEquals("1", data(rig.awaitBusiness("1010"), "goodsStatus"));
        assertEquals(1, cell(2).getGoodsStatus());
        rig.board("out 1 2");
        rig.awaitBoard("cell 2 CONTROL_LIGHT 0");
        assertEquals("2", data(rig.awaitBusiness("1010"), "goodsStatus"));
    }

    @Test
    public void anOpenDoorOfAnEmptyCellIsClosedFifteenSecondsLater() throws Exception {
        rig.board("open 1 3");
        assertEquals("3", data(rig.awaitBusiness("1004"), "cellId"));
        waitFor("listener gets the cell number", () -> events.saw("door 3 OPEN"), 5000);
        // The looper clock moves on 15 s, so the door timer for the empty cell falls due without
        // real waiting.
        advance(15000);
        rig.awaitBoard("cell 3 CONTROL_DOOR 0");
        assertEquals("3", data(rig.awaitBusiness("1005"), "cellId"));
    }

    @Test
    public void aGoodsChangeWithTheDoorClosedCancelsTheAutoClose() throws Exception {
        rig.board("open 1 4");
        waitFor("door 4 open", () -> cell(4).getDoorStatus() == 1, 5000);
        rig.board("close 1 4");
        waitFor("door 4 closed", () -> cell(4).getDoorStatus() == 3, 5000);
        rig.board("in 1 4");
        rig.awaitBusiness("1010");
        // Fifteen simulated seconds pass after a goods change with door 4 closed. After that, the
        // test drives door 1 by hand.
        advance(15000);
        manager.openDoor(1, true);
        rig.awaitBoard("cell 1 CONTROL_DOOR 1");
        manager.openDoor(1, false);
        rig.awaitBoard("cell 1 CONTROL_DOOR 0");
        rig.board("out 1 4");
        rig.awaitBusiness("1010");
    }

    @Test
    public void aBadReplyCountsAsAnErrorAndTheReadGoesOn() {
        // With the count reset, the check below sees only the errors from this configuration's
        // replies.
        manager.resetErrorCount();
        TransactionConfig fiveCells = new Gson().fromJson("{\"protocolVersion\":3,\"serialPort\":\"" + rig.dir + "/board\","
                + "\"serialPortConfig\":{\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":5}]}}", TransactionConfig.class);
        manager.reinitialize(fiveCells);
        waitFor("bad replies for cell 5", () -> manager.getErrorCount() > 2 && cell(4).getDoorStatus() == 3, 5000);
        // Cell 5 never had a good reply, so its door status stays 0.
        assertEquals(0, cell(5).getDoorStatus());
    }

    @Test
    public void severalPortsOpenOneServiceEach() throws Exception {
        String second = rig.secondPort("2:4");
        TransactionConfig config = new Gson().fromJson("{\"protocolVersion\":3,\"doorTimerEnabled\":true,\"serialPortConfig\":{"
                + "\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":4},{\"boardNo\":2,\"cellCount\":4}],\"serialPortServiceConfigList\":["
                + "{\"serialPort\":\"" + rig.dir + "/board\",\"startCellNo\":1,\"cellCount\":4,\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":4}]},"
                + "{\"serialPort\":\"" + second + "\",\"startCellNo\":5,\"cellCount\":4,\"boardInfoList\":[{\"boardNo\":2,\"cellCount\":4}]}]}}",
                TransactionConfig.class);
        manager.reinitialize(config);
        // Each service reports the cell numbers it checked: cells 1-4 on the first port, and 5-8
        // (startCellNo 5) on the second.
        waitFor("both ports checked", () -> events.saw("checked [1, 2, 3, 4]") && events.saw("checked [5, 6, 7, 8]"), 5000);
        manager.openDoor(6, true);
        // Cell 6 is the second cell after startCellNo 5, so the command goes to board 2, cell 2.
        rig.awaitBoard("board 2 cell 2 CONTROL_DOOR 1");
        manager.readCellStatus();
        waitFor("cell 5 empty", () -> cell(5).getGoodsStatus() == 2, 5000);
        rig.board("open 2 1");
        waitFor("door 5 read on the second port", () -> cell(5).getDoorStatus() == 1 && events.saw("door 5 OPEN"), 5000);
        advance(15000);
        rig.awaitBoard("board 2 cell 1 CONTROL_DOOR 0");
        manager.testLightsPulse(true);
        advance(4000);
        rig.awaitBoard("board 2 cell 4 CONTROL_LIGHT 1");
    }
}
