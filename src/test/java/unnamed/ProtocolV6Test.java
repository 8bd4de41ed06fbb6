package unnamed;

import static org.junit.Assert.assertFalse;
import static unnamed.Rig.waitFor;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Protocol 6: a board read in parts of at most 6 cells.
 */
public class ProtocolV6Test extends CabinetCase {

    @BeforeClass
    public static void startRig() throws Exception {
        rig = new Rig("1:8", "{\"protocolVersion\":6,\"serialPortConfig\":{\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":8}]}}");
    }

    @Test
    public void cellsPastTheSixthAreReadInTheirOwnPart() throws Exception {
        rig.board("open 1 8");
        waitFor("door 8 open", () -> cell(8).getDoorStatus() == 1 && events.saw("door 8 OPEN"), 5000);
        rig.board("close 1 8");
        waitFor("door 8 closed", () -> cell(8).getDoorStatus() == 3, 5000);
    }

    @Test
    public void aPollStaysReadBusyWhileAPartIsOutstanding() {
        // Clearing first means the checks below see only this poll's busy events.
        events.seen.clear();
        manager.readCellStatus();
        waitFor("a reply saved", () -> events.saw("write busy false"), 5000);
        // When the first saved reply drops write busy, the read flag must not yet have gone false
        // while the other part is outstanding.
        assertFalse(events.saw("read busy false"));
    }

    @Test
    public void aCustomServiceTakesThePort() throws Exception {
        TransactionConfig config = manager.getConfig();
        // The service gets the manager's serial callback and the configured port at 9600 baud,
        // with one board of eight cells.
        manager.reinitializeWithService(config, new ProtocolV6Service(manager.getSerialCallback(), config.getSerialPort(), 9600,
                Arrays.asList(new net.ipinyuan.communication.serialport.model.BoardInfo(1, 8))));
        waitFor("board check", () -> events.saw("checked [1, 2, 3, 4, 5, 6, 7, 8]"), 5000);
        rig.board("open 1 7");
        waitFor("door 7 open", () -> cell(7).getDoorStatus() == 1, 5000);
        rig.board("close 1 7");
    }
}
