/*
 * Starts one rig per class with protocol 2 and one four-cell board, then checks that a door past
 * cell 1 reaches both the published messages and the cell state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Rig.data;
import static unnamed.Rig.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Protocol 2: door reads, then polling with one-cell board reads.
 */
public class ProtocolV2Test extends CabinetCase {

    @BeforeClass
    public static void startRig() throws Exception {
        rig = new Rig("1:4", "{\"protocolVersion\":2,\"serialPortConfig\":{\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":4}]}}");
    }

    @Test
    public void aDoorPastTheFirstCellIsPolledAndReported() throws Exception {
        rig.board("open 1 2");
        assertEquals("2", data(rig.awaitBusiness("1004"), "cellId"));
        // Door code 1 is open.
        waitFor("door 2 open", () -> cell(2).getDoorStatus() == 1, 5000);
        rig.board("close 1 2");
        assertEquals("2", data(rig.awaitBusiness("1005"), "cellId"));
    }
}
