import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The second phone of BluetoothTest: khetMIDlet in this JVM (GameRunner), driven by lines on
 * stdin. Each command is answered by one line "@ " + snapshot(), or "@ fault ...".
 * Commands: menu, join (main menu, Bluetooth, join game), keys (U D L R F = fire, B = back,
 * digits), show, quit.
 */
final class PhoneB {
    private PhoneB() {
    }

    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // The loop ends on end of input as well as on "quit", and GameRunner is stopped either
        // way.
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            String[] words = line.split(" ");
            try {
                if (words[0].equals("menu")) {
                    menu();
                } else if (words[0].equals("join")) {
                    menu();
                    GameRunner.select(1);
                    GameRunner.waitForState(22);
                    GameRunner.select(1);
                } else if (words[0].equals("keys")) {
                    // A "keys" line without a second word throws here and is answered as a fault
                    // line, not with a snapshot.
                    keys(words[1]);
                }
                System.out.println("@ " + snapshot());
            } catch (Throwable e) {
                System.out.println("@ fault " + e);
            }
        }
        GameRunner.stop();
        System.exit(0);
    }

    /**
     * The tests' layout 1, {kind, facing, row, col, side}: kings on (7, 0) and (0, 8), side 0's
     * pyramid on (5, 5), side 1's pyramid on (1, 0) between side 1's laser and side 0's king.
     */
    private static final int[][] LAYOUT = {{0, 0, 7, 0, 0}, {3, 0, 5, 5, 0}, {0, 2, 0, 8, 1},
        {3, 2, 1, 0, 1}};

    /**
     * To the main menu: back from an error screen or a game's end, as a user does, or a fresh
     * start when the phone is elsewhere. Then layout 1 becomes the tests' one.
     */
    static void menu() {
        if (khetMIDlet.myGame == null) {
            GameRunner.toMainMenu(false);
        } else {
            // State 5 is the main menu, so BACK is pressed only from another screen.
            if (Assets.screenState != 5) {
                GameRunner.press(GameRunner.BACK);
            }
            try {
                // Back to the menu passes through the loader (41) when the game freed the border.
                GameRunner.waitUntil("the main menu", () -> Assets.screenState == 5
                        && Assets.images[10] != null);
                GameRunner.waitFrames(1);
            } catch (AssertionError elsewhere) {
                GameRunner.toMainMenu(false);
            }
        }
        // Every layout has 26 entries of 5 bytes; entries past the four of LAYOUT are set to -1.
        for (int i = 0; i < 26; i++) {
            for (int f = 0; f < 5; f++) {
                Board.layouts[1][i][f] = (byte) (i < LAYOUT.length ? LAYOUT[i][f] : -1);
            }
        }
    }

    static void keys(String keys) {
        for (char key : keys.toCharArray()) {
            // Letters outside "UDLRFB" are pressed as their own character code, so "3" presses the
            // key '3'.
            int i = "UDLRFB".indexOf(key);
            GameRunner.press(i < 0 ? key : new int[] {GameRunner.up, GameRunner.down,
                GameRunner.left, GameRunner.right, GameRunner.fire, GameRunner.BACK}[i]);
        }
    }

    /**
     * screenState, phase, side that moved last, local side, Bluetooth games, wins, losses, then
     * the board: per square kind, facing, side, or "...".
     */
    static String snapshot() {
        StringBuilder s = new StringBuilder();
        for (int v : new int[] {Assets.screenState, Board.phase, Board.lastSide, Board.localSide,
            Assets.bluetoothGames, Assets.bluetoothWins, Assets.bluetoothLosses}) {
            s.append(v).append(' ');
        }
        // Without a board only the seven numbers are written; otherwise 80 squares in 8 rows of
        // 10, so square 23 is row 2, column 3.
        for (int square = 0; Board.pieces != null && square < 80; square++) {
            Piece p = Board.pieces[square / 10][square % 10];
            // The leading "" makes this string joining, not addition: kind 3, facing 0, side 1
            // gives "301".
            s.append(p == null ? "..." : "" + p.kind + p.facing + p.side);
        }
        return s.toString();
    }
}
