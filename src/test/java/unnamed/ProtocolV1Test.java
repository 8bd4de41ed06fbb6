package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Protocol 1 over the board stand-in: board 1 answers, board 2 is missing and stays offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Rig.App.class)
public class ProtocolV1Test {
    private static Rig rig;
    private final CellManager manager = CellManager.getInstance();

    @BeforeClass
    public static void startRig() throws Exception {
        rig = new Rig("1:4", "{\"protocolVersion\":1,\"retryCount\":1,"
                + "\"serialPortConfig\":{\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":4},{\"boardNo\":2,\"cellCount\":4}]}}");
    }

    @AfterClass
    public static void stopRig() throws Exception {
        rig.close();
    }

    @Before
    public void awaitReady() throws Exception {
        rig.awaitReady();
    }

    @Test
    public void startsWithTheSettingsFile() {
        assertTrue(manager.isStarted());
        assertEquals(rig.dir + "/board", manager.getConfig().getSerialPort());
        assertEquals(8, manager.getCellCount());
    }

    @Test
    public void boardCheckFindsOnlyAnsweringBoards() {
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3), manager.getAllCellIndexes());
    }
}
