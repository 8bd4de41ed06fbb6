/*
 * Runs the cabinet app against a rig that answers for board 1, with a settings file that lists
 * boards 1 and 2. The rig, its settings and the CellManager singleton are shared by every test in
 * the class, so tests close the doors they open to leave closed cells for the next one. Tests
 * drive the system three ways: rig.command injects MQTT command JSON, rig.board changes the board
 * side, and manager calls act locally. They then wait on the recorded listener events, the board
 * log via awaitBoard, or MQTT output via awaitReply and awaitBusiness. advance is called before
 * waiting on delayed steps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Rig.advance;
import static unnamed.Rig.cells;
import static unnamed.Rig.data;
import static unnamed.Rig.waitFor;

import android.os.Environment;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import net.ipinyuan.communication.base.IotApplication;

/**
 * Protocol 1 over the board stand-in: board 1 answers, board 2 is missing and stays offline.
 */
public class ProtocolV1Test extends CabinetCase {

    @BeforeClass
    public static void startRig() throws Exception {
        // The two four-cell boards make 8 configured cells, and retryCount is lowered from the
        // default 3 to 1.
        rig = new Rig("1:4", "{\"protocolVersion\":1,\"retryCount\":1,"
                + "\"serialPortConfig\":{\"boardInfoList\":[{\"boardNo\":1,\"cellCount\":4},{\"boardNo\":2,\"cellCount\":4}]}}");
    }

    @Test
    public void startsWithTheSettingsFile() {
        assertTrue(manager.isStarted());
        // The port comes from the rig's settings, so it is the rig's board path, not the
        // /dev/ttyS1 default.
        assertEquals(rig.dir + "/board", manager.getConfig().getSerialPort());
        manager.readCellStatus();
        // A status read reports all 8 configured cells to listeners, the offline board's cells
        // included.
        waitFor("cells to listeners", () -> events.saw("cells 8"), 5000);
    }

    @Test
    public void withoutASettingsFileTheDefaultsApply() {
        // Deleting the file makes DeviceStore fall back to the defaults: port /dev/ttyS1, one
        // 24-cell board and a localhost broker.
        new File(Environment.getExternalStorageDirectory(), "py/config.json").delete();
        DeviceStore store = new DeviceStore(IotApplication.getInstance());
        assertEquals("/dev/ttyS1", store.loadConfig().getSerialPort());
        assertEquals(24, store.loadConfig().getCellCount());
        assertEquals("tcp://localhost:1883", store.getServerUri());
    }

    @Test
    public void boardCheckMarksAnsweringBoardsOnlineAndStartsReading() {
        // Reinitializing reruns the board check. Only board 1 answers, so cells 1 to 4 are
        // reported, and cell 5 on board 2 keeps its initial door code 0.
        manager.reinitialize(manager.getConfig());
        waitFor("board check", () -> events.saw("checked [1, 2, 3, 4]"), 5000);
        // Code 3 is DoorStatus.CLOSED, set by the first poll after the check.
        waitFor("first read", () -> cell(4).getDoorStatus() == 3, 5000);
        assertEquals(0, cell(5).getDoorStatus());
    }

    @Test
    public void pollingFollowsTheDoorsAndRestartsAfterALostReply() throws Exception {
        rig.board("open 1 2");
        // The door opened on the rig must show up through polling as code 1, OPEN, and as a
        // listener event.
        waitFor("door 2 open", () -> cell(2).getDoorStatus() == 1 && events.saw("door 2 OPEN"), 5000);
        rig.board("close 1 2");
        waitFor("door 2 closed", () -> cell(2).getDoorStatus() == 3, 5000);
        waitFor("busy flags", () -> events.saw("write busy true") && events.saw("read busy false"), 5000);

        // While paused, the rig gives no replies. Events are cleared and 5000 ms are advanced, and
        // the test then expects a new read to have begun, reported as read busy true.
        rig.pause(true);
        events.seen.clear();
        advance(5000);
        rig.pause(false);
        assertTrue(events.saw("read busy true"));
    }

    @Test
    public void doorChangesAreReportedWithTheBusinessIdOfCommandOne() throws Exception {
        // Command 1 opens cell 3's front door under businessId order-7. The report awaited under
        // 1004 carries that id and cell 3, and after the door closes the 1005 report carries the
        // same id.
        rig.command("{\"requestId\":\"biz-1\",\"data\":{\"command\":1,\"businessId\":\"order-7\",\"device\":{\"cells\":[{\"cellId\":3,\"frontDoor\":1}]}}}");
        JsonObject opened = rig.awaitBusiness("1004");
        assertEquals("order-7", data(opened, "businessId"));
        assertEquals("3", data(opened, "cellId"));
        rig.board("close 1 3");
        assertEquals("order-7", data(rig.awaitBusiness("1005"), "businessId"));
    }

    @Test
    public void commandOneControlsCellsThenRepliesWithTheDevice() throws Exception {
        // One command switches door, flood light, back light and warm on for cell 4, and the reply
        // echoes floodLight and warm as 1. After 12000 ms are advanced, the board log must show
        // the light and back light switched to 0.
        rig.command("{\"requestId\":\"c1\",\"data\":{\"command\":1,\"device\":{\"cells\":[{\"cellId\":4,\"frontDoor\":1,\"floodLight\":1,\"backLight\":1,\"warm\":1}]}}}");
        rig.awaitBoard("cell 4 CONTROL_DOOR 1");
        JsonObject cell = cells(rig.awaitReply("c1")).get(0).getAsJsonObject();
        assertEquals(1, cell.get("floodLight").getAsInt());
        assertEquals(1, cell.get("warm").getAsInt());
        advance(12000);
        rig.awaitBoard("cell 4 CONTROL_LIGHT 0");
        rig.awaitBoard("cell 4 CONTROL_BACKGROUND_LIGHT 0");
        rig.board("close 1 4");
    }

    @Test
    public void failedCommandsCountAndReportErrorsAndFailedReadsAreIssuedAgain() throws Exception {
        // Reset first, so the count starts at 0 whatever earlier tests left.
        manager.resetErrorCount();
        // Cell 6 is on board 2, which never answers. The command fails, is reported under 1001
        // with 控制板无应答, and raises the error count to exactly 1.
        rig.command("{\"requestId\":\"c2\",\"data\":{\"command\":1,\"device\":{\"cells\":[{\"cellId\":6,\"floodLight\":1}]}}}");
        assertEquals("控制板无应答", data(rig.awaitBusiness("1001"), "exceptionMessage"));
        assertEquals(1, manager.getErrorCount());

        // Pausing makes polls fail as well, pushing the count past 1. The door opened meanwhile is
        // seen once the rig resumes, which shows failed reads are issued again.
        rig.pause(true);
        waitFor("read errors", () -> manager.getErrorCount() > 1, 5000);
        rig.board("open 1 1");
        rig.pause(false);
        waitFor("reads again", () -> cell(1).getDoorStatus() == 1, 5000);
        rig.board("close 1 1");
        manager.resetErrorCount();
        assertEquals(0, manager.getErrorCount());
    }

    @Test
    public void aBoardsOwnChangeReportSendsTheLocation() throws Exception {
        // A change reported by the board itself is published under 1002 with longitude 1.0 and
        // latitude 3.0, matching board 1 and cell 3 of that change.
        rig.board("open 1 3");
        JsonObject location = rig.awaitBusiness("1002");
        assertEquals("1.0", data(location, "longitude"));
        assertEquals("3.0", data(location, "latitude"));
        rig.board("close 1 3");
    }

    @Test
    public void commandsTwoAndThreeReportCellStates() throws Exception {
        // Command 2 names cells 2 and 99, and the first entry in the reply has frontDoor 3, the
        // closed code. Command 3, with no cells, returns all 8.
        rig.command("{\"requestId\":\"c3\",\"data\":{\"command\":2,\"device\":{\"cells\":[{\"cellId\":2},{\"cellId\":99}]}}}");
        assertEquals(3, cells(rig.awaitReply("c3")).get(0).getAsJsonObject().get("frontDoor").getAsInt());
        rig.command("{\"requestId\":\"c4\",\"data\":{\"command\":3}}");
        assertEquals(8, cells(rig.awaitReply("c4")).size());
    }

    @Test
    public void commandSixBindsABarCodeThatOutlivesARestart() throws Exception {
        // Cell 2 is bound to BC-1 and then rebound to BC-2. After reinitialize, the saved file
        // holds one entry per cell, with cell 2 now BC-2.
        rig.command("{\"requestId\":\"c5\",\"data\":{\"command\":6,\"barCode\":\"BC-1\",\"device\":{\"cells\":[{\"cellId\":1},{\"cellId\":2}]}}}");
        rig.command("{\"requestId\":\"c6\",\"data\":{\"command\":6,\"barCode\":\"BC-2\",\"device\":{\"cells\":[{\"cellId\":2}]}}}");
        JsonObject confirmed = rig.awaitReply("c6");
        // The confirmation reply carries code 200, as set by IotClient.confirmMessage.
        assertEquals("200", data(confirmed, "code"));
        manager.reinitialize(manager.getConfig());
        String saved = new DeviceStore(IotApplication.getInstance()).loadCellBindingsJson();
        assertEquals("{\"bindings\":[{\"cellId\":1,\"barCode\":\"BC-1\"},{\"cellId\":2,\"barCode\":\"BC-2\"}]}", saved);
    }

    @Test
    public void commandsSevenToElevenReachTheBoards() throws Exception {
        // Commands 7 to 11 carry no cells and step through the cabinet. Each awaited line shows
        // one step, and advance(500) comes before the next cell's door or light step appears. For
        // 8 and 9, cell 4's heating switch is awaited.
        rig.command("{\"requestId\":\"c7\",\"data\":{\"command\":7}}");
        rig.awaitBoard("cell 1 CONTROL_DOOR 1");
        advance(500);
        rig.awaitBoard("cell 2 CONTROL_DOOR 1");
        rig.command("{\"requestId\":\"c8\",\"data\":{\"command\":8}}");
        rig.awaitBoard("cell 4 CONTROL_HEATING 1");
        rig.command("{\"requestId\":\"c9\",\"data\":{\"command\":9}}");
        rig.awaitBoard("cell 4 CONTROL_HEATING 0");
        rig.command("{\"requestId\":\"c10\",\"data\":{\"command\":10}}");
        rig.awaitBoard("cell 1 CONTROL_LIGHT 1");
        advance(500);
        rig.awaitBoard("cell 2 CONTROL_LIGHT 1");
        rig.command("{\"requestId\":\"c11\",\"data\":{\"command\":11}}");
        rig.awaitBoard("cell 1 CONTROL_LIGHT 0");
        // Doors opened by command 7 are closed on the rig so later tests start from closed cells.
        advance(5000);
        for (int i = 1; i <= 4; i++) {
            rig.board("close 1 " + i);
        }
    }

    @Test
    public void aReplyToAScanMessageReachesListenersOnce() throws Exception {
        // A type-1 scan report goes out under 1009. The server's reply, sent twice with the same
        // requestId, must reach listeners only once. The command 3 round trip afterwards shows the
        // second copy has been handled before the check.
        manager.reportScanCode("BC-9", 1);
        String id = rig.awaitBusiness("1009").get("requestId").getAsString();
        String reply = "{\"requestId\":\"" + id + "\",\"data\":{\"code\":200,\"msg\":\"ok\"}}";
        rig.command(reply);
        waitFor("feedback", () -> events.saw("feedback BC-9 200 ok"), 5000);
        events.seen.clear();
        rig.command(reply);
        rig.command("{\"requestId\":\"c12\",\"data\":{\"command\":3}}");
        rig.awaitReply("c12");
        assertFalse(events.saw("feedback BC-9 200 ok"));
    }

    @Test
    public void scannedCodesReachListenersAndScanReportsCarryTheirType() throws Exception {
        // Writing CODE-1 into the rig's scanner-far file must appear as a scan event. Types 1, 3,
        // 4 and 2 are then published under 1009, 1006, 1011 and 1008, each with the bar code.
        Files.write(new File(rig.dir + "/scanner-far").toPath(), "CODE-1\n".getBytes(StandardCharsets.US_ASCII));
        waitFor("scan", () -> events.saw("scan CODE-1"), 5000);
        int[] types = {1, 3, 4, 2};
        String[] codes = {"1009", "1006", "1011", "1008"};
        for (int i = 0; i < types.length; i++) {
            manager.reportScanCode("CODE-1", types[i]);
            assertEquals("CODE-1", data(rig.awaitBusiness(codes[i]), "barCode"));
        }
    }

    @Test
    public void localControlsReachOnlineBoardsAndUpdateTheCell() throws Exception {
        // Local calls on cell 4 of board 1 reach the board and set each output to 1.
        manager.openDoor(4, true);
        rig.awaitBoard("cell 4 CONTROL_DOOR 1");
        manager.setLight(4, true);
        manager.setBackLight(4, true);
        manager.setHeating(4, true);
        manager.setDisinfectLight(4, true);
        waitFor("outputs on", () -> cell(4).getLight() == 1 && cell(4).getBackLight() == 1
                && cell(4).getHeating() == 1 && cell(4).getDisinfectLight() == 1, 5000);
        // The all-cell calls set outputs to 2. setLight on 99, beyond the 8 cells, and on 6, on
        // offline board 2, leave cell 6's light at 0.
        manager.setAllDisinfectLights(false, false);
        manager.setAllBackLights(false);
        manager.setAllHeating(false);
        manager.setLight(99, true);
        manager.setLight(6, true);
        waitFor("outputs off", () -> cell(1).getDisinfectLight() == 2 && cell(4).getBackLight() == 2 && cell(4).getHeating() == 2, 5000);
        assertEquals(0, cell(6).getLight());
        manager.setDoorLock(4, true);
        // The lock flag is checked at once, with no wait.
        assertTrue(cell(4).isLocked());
        rig.board("close 1 4");
    }

    @Test
    public void testSequencesStepThroughTheCells() throws Exception {
        // The sequences step cell by cell: after advance(500) the door test reaches cell 2, and
        // after advance(1000) the light sequence turns cell 1 off and cell 2 on.
        manager.testDoors();
        rig.awaitBoard("cell 1 CONTROL_DOOR 1");
        advance(500);
        rig.awaitBoard("cell 2 CONTROL_DOOR 1");
        manager.testLightsPulse(true);
        rig.awaitBoard("cell 1 CONTROL_LIGHT 1");
        manager.testLightsSequence(true);
        advance(1000);
        rig.awaitBoard("cell 1 CONTROL_LIGHT 0");
        rig.awaitBoard("cell 2 CONTROL_LIGHT 1");
        manager.testDisinfectLights(true, false);
        rig.awaitBoard("cell 1 CONTROL_DISINFECT_LIGHT 1");
        manager.testBackLights(true);
        rig.awaitBoard("cell 1 CONTROL_BACKGROUND_LIGHT 1");
        manager.testHeating(true);
        rig.awaitBoard("cell 4 CONTROL_HEATING 1");
        advance(10000);
        // The doors opened by testDoors are closed at the end for later tests.
        for (int i = 1; i <= 4; i++) {
            rig.board("close 1 " + i);
        }
    }

    @Test
    public void stopAndStartAgainReopensThePort() {
        // Stopping and starting with the same config must reopen the port, so polling resumes and
        // cell 1 reads closed again.
        TransactionConfig config = manager.getConfig();
        manager.stop();
        manager.start(config);
        waitFor("reads again", () -> cell(1).getDoorStatus() == 3, 5000);
        assertTrue(manager.isStarted());
    }

    @Test
    public void queriesAnswerFromTheConfigAndBoards() {
        // getCellCount and getCells cover all 8 configured cells, while getAllCellIndexes lists
        // only the four zero-based indexes 0 to 3.
        assertEquals(8, manager.getCellCount());
        assertEquals(8, manager.getCells().length);
        assertEquals(Arrays.asList(0, 1, 2, 3), manager.getAllCellIndexes());
        assertEquals(2, manager.getBoardInfos().size());
        assertEquals(1, manager.getConfigVersion());
        assertNotNull(manager.getSerialCallback());
        // After events is removed, only the other listener may receive the cell report, which
        // shows both adding and removing work.
        Rig.Events other = new Rig.Events();
        manager.addListener(other);
        manager.removeListener(events);
        manager.readCellStatus();
        waitFor("cells to the other listener", () -> other.saw("cells 8"), 5000);
        manager.removeListener(other);
        assertFalse(events.saw("cells 8"));
    }

    @Test
    public void deviceNameIsReadFromDeviceInfoOrGeneratedAndKept() throws Exception {
        // Without deviceInfo.txt a name is generated and kept, so a second call returns the same
        // one. Once the file holds DeviceName, that value is returned instead.
        String generated = CellManager.getDeviceName();
        assertEquals(generated, CellManager.getDeviceName());
        File info = new File(Environment.getExternalStorageDirectory(), "py/deviceInfo.txt");
        Files.write(info.toPath(), "{\"DeviceName\":\"cab-7\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("cab-7", CellManager.getDeviceName());
    }

    @Test
    public void serialPortsAreTheMachinesTtySDevices() {
        List<String> expected = new ArrayList<>();
        // Expected ports are every /dev entry whose name starts with ttyS. Both lists are sorted
        // because File.listFiles gives no fixed order.
        for (File file : new File("/dev").listFiles()) {
            if (file.getName().startsWith("ttyS")) {
                expected.add(file.getPath());
            }
        }
        List<String> ports = CellManager.listSerialPorts();
        ports.sort(null);
        expected.sort(null);
        assertEquals(expected, ports);
    }
}
