package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.Rig.advance;
import static unnamed.Rig.data;
import static unnamed.Rig.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Protocol 4: several goods readings a cell, closed doors reported after the reply is saved.
 */
public class ProtocolV4Test extends CabinetCase {

    @BeforeClass
    public static void startRig() throws Exception {
        rig = new Rig("1:4", "{\"protocolVersion\":4,\"localReadEnabled\":true,\"doorTimerEnabled\":true,"
                + "\"serialPortConfig\":{\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":4}]}}");
    }

    @Test
    public void anyGoodsReadingMeansGoods() throws Exception {
        rig.board("in 1 2");
        rig.awaitBoard("cell 2 CONTROL_LIGHT 1");
        // The reply is "1 2 2", and the app reports goods in (1), so one reading of goods is
        // enough.
        assertEquals("1", data(rig.awaitBusiness("1010"), "goodsStatus"));
        rig.board("out 1 2");
        assertEquals("2", data(rig.awaitBusiness("1010"), "goodsStatus"));
    }

    @Test
    public void onlyTheClosedDoorIsReported() throws Exception {
        rig.board("open 1 3");
        waitFor("door 3 open", () -> cell(3).getDoorStatus() == 1, 5000);
        rig.board("close 1 3");
        // Every device message polled before the 1005 passes through this predicate, so any 1004
        // among them fails the test.
        rig.awaitMessage("1005", m -> {
            assertNotEquals("1004", data(m, "businessCode"));
            return "1005".equals(data(m, "businessCode"));
        });
    }

    @Test
    public void aGoodsChangeWhileTheDoorIsOpenClosesItFifteenSecondsLater() throws Exception {
        rig.board("open 1 4");
        waitFor("door 4 open", () -> cell(4).getDoorStatus() == 1, 5000);
        rig.board("in 1 4");
        rig.awaitBusiness("1010");
        advance(15000);
        rig.awaitBoard("cell 4 CONTROL_DOOR 0");
        rig.board("out 1 4");
        rig.awaitBusiness("1010");
    }
}
