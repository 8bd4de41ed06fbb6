package unnamed;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test runs the app as it starts (IotApplication.onCreate with the rig's settings file)
 * against the rig its class starts, with a listener that records what CellManager tells.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Rig.App.class)
public abstract class CabinetCase {
    static Rig rig;
    final CellManager manager = CellManager.getInstance();
    final Rig.Events events = new Rig.Events();

    CellState cell(int cellNo) {
        return manager.getCells()[cellNo - 1];
    }

    @AfterClass
    public static void stopRig() throws Exception {
        rig.close();
    }

    @Before
    public void awaitReady() throws Exception {
        rig.awaitReady();
        manager.addListener(events);
        manager.setBusyListener(events);
    }

    @After
    public void removeListener() {
        manager.removeListener(events);
        manager.setBusyListener(null);
    }
}
