/*
 * Stand-in for the cabinet's control boards (not the real hardware): it sits on the far end of a
 * serial port (a pty pair made by socat), holds the door, goods and output states of each
 * configured board's cells, and answers the app's frames from that state. Boards it does not
 * have stay silent (offline).
 *
 * Run: java stubs/BoardStub.java PORT BOARDS      e.g. java stubs/BoardStub.java /tmp/x/board-far 1:4,2:4
 * Console lines (stdin): open|close|in|out BOARD CELL  - a person opens or closes a door, puts goods in
 * or takes them out; the board then sends its own change frame "VERSION BOARD CHANGE CELL".
 *
 * Frames, one ASCII line each: "VERSION BOARD COMMAND CELL ARG", answered by
 * "VERSION BOARD COMMAND CELL RESULT...". Doors: 1 open, 3 closed; goods: 1 in, 2 out.
 * A board read (READ_ALL_DOOR_STATUS) answers ARG cells from CELL (protocol 6 at most 6);
 * protocol 1 answers the whole board from cell 1, as its callers read it.
 */

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BoardStub {

    /** Per board: [cell][0 door, 1 goods, 2 light, 3 back light, 4 disinfect light, 5 heating], cells from 1. */
    private static final Map<Integer, int[][]> boards = new HashMap<>();
    private static OutputStream port;
    private static String version = "1";

    public static void main(String[] args) throws IOException {
        for (String board : args[1].split(",")) {
            String[] parts = board.split(":");
            int[][] cells = new int[Integer.parseInt(parts[1]) + 1][6];
            for (int[] cell : cells) {
                cell[0] = 3;
                cell[1] = 2;
            }
            boards.put(Integer.parseInt(parts[0]), cells);
        }
        port = new FileOutputStream(args[0]);
        Thread console = new Thread(BoardStub::console);
        console.setDaemon(true);
        console.start();
        System.out.println("boards ready: " + args[1]);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.US_ASCII));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] f = line.trim().split(" ");
            try {
                if (f.length == 5 && boards.containsKey(Integer.parseInt(f[1]))) {
                    String reply = answer(f, boards.get(Integer.parseInt(f[1])));
                    write(f[0] + " " + f[1] + " " + f[2] + " " + f[3] + " " + reply);
                }
            } catch (NumberFormatException e) {
                System.out.println("unknown frame: " + line);
            }
        }
    }

    private static synchronized void write(String frame) throws IOException {
        port.write((frame + "\n").getBytes(StandardCharsets.US_ASCII));
        port.flush();
    }

    private static synchronized String answer(String[] f, int[][] cells) {
        version = f[0];
        int protocol = Integer.parseInt(f[0]);
        int cell = Integer.parseInt(f[3]);
        int arg = Integer.parseInt(f[4]);
        if (f[2].equals("READ_ALL_DOOR_STATUS")) {
            // Protocol 1 reads the whole board from cell 1; the others read the requested count
            // from the requested cell, protocol 6 at most 6.
            int start = protocol == 1 ? 1 : cell;
            int count = protocol == 1 ? cells.length - 1 : Math.min(protocol == 6 ? Math.min(arg, 6) : arg, cells.length - start);
            if (start < 1 || count < 1) {
                return "FAIL";
            }
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < count; i++) {
                values.append(i == 0 ? "" : " ").append(cells[start + i][0]);
            }
            return values.toString();
        }
        if (cell < 1 || cell >= cells.length) {
            return "FAIL";
        }
        switch (f[2]) {
            case "READ_DOOR_STATUS":
                return String.valueOf(cells[cell][0]);
            case "READ_GOODS_STATUS":
                // Protocol 4 has several goods sensors a cell: the first sees the goods.
                return protocol == 4 ? cells[cell][1] + " 2 2" : String.valueOf(cells[cell][1]);
            case "CONTROL_DOOR":
                cells[cell][0] = arg == 1 ? 1 : 3;
                break;
            case "CONTROL_LIGHT":
                cells[cell][2] = arg;
                break;
            case "CONTROL_BACKGROUND_LIGHT":
                cells[cell][3] = arg;
                break;
            case "CONTROL_DISINFECT_LIGHT":
                cells[cell][4] = arg;
                break;
            case "CONTROL_HEATING":
                cells[cell][5] = arg;
                break;
            default:
                return "FAIL";
        }
        System.out.println("board " + f[1] + " cell " + cell + " " + f[2] + " " + arg);
        return "OK";
    }

    private static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] c = line.trim().split("\\s+");
                int[][] cells = null;
                int cell = -1;
                try {
                    cells = c.length == 3 ? boards.get(Integer.valueOf(c[1])) : null;
                    cell = cells == null ? -1 : Integer.parseInt(c[2]);
                } catch (NumberFormatException e) {
                    cells = null;
                }
                if (cells == null || cell < 1 || cell >= cells.length || !change(c[0], cells[cell])) {
                    System.out.println("usage: open|close|in|out BOARD CELL");
                    continue;
                }
                write(version + " " + c[1] + " CHANGE " + cell);
                System.out.println("board " + c[1] + " cell " + cell + " " + c[0]);
            }
        } catch (IOException e) {
            System.out.println("console: " + e);
        }
    }

    private static synchronized boolean change(String what, int[] cell) {
        switch (what) {
            case "open": cell[0] = 1; return true;
            case "close": cell[0] = 3; return true;
            case "in": cell[1] = 1; return true;
            case "out": cell[1] = 2; return true;
            default: return false;
        }
    }
}
