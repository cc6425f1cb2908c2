/*
 * Drives the board editor through real key presses and checks the statics that the running game
 * shares with the test (Board, Assets, MenuCarousel). Helpers wait for the editor phase or the
 * screen state each key leads to, so the tests pace themselves on frames; the only fixed sleep is
 * the multi-tap timeout. editEmpty brings a custom layout (8 to 10) to a known empty state, so no
 * test depends on the others' order. Layout names sit in Assets.texts, read here at 116 for layout
 * 8 and 118 for layout 10. Menu rows are found by their text number, not by position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Test;

/** The board editor of issue 6 (state 13), played through khetMIDlet with key codes. */
public class EditorTest {
    private static final int SOFT = GameRunner.SOFT_LEFT, BACK = GameRunner.BACK;

    @AfterClass
    public static void end() {
        GameRunner.stop();
    }

    @Test
    public void layoutBuiltWithKeysIsNamedKeptAcrossARestartPlayedAndCleared() {
        // choose(5, 4) opens the editor from the main menu, and it starts on layout 8.
        GameRunner.toMainMenu(false);
        choose(5, 4);
        GameRunner.waitForState(13);
        assertEquals(8, Board.layoutIndex);
        // Fire in phase 0 opens the layout in phase 1. The next fire on an empty square opens the
        // piece menu (phase 5), and fire there places its first entry, the king, at (3, 4).
        key(GameRunner.fire, 1);
        key(GameRunner.fire, 5);
        key(GameRunner.fire, 1);
        cursor(3, 5);
        key(GameRunner.fire, 5);
        // Down selects the mirror, phase 3 turns it before it is set, and right gives it facing 1.
        GameRunner.press(GameRunner.down);
        key(GameRunner.fire, 3);
        GameRunner.press(GameRunner.right);
        key(GameRunner.fire, 1);
        // The soft key opens naming (phase 4). The eight # delete the name it starts from, then
        // first taps of 2, 3, 4 and 5 give A, D, G and J.
        key(SOFT, 4);
        type("########2345");
        key(SOFT, 0);
        assertEquals("ADGJ", Assets.texts[116]);
        // The 26 rows are copied, then each stored row is marked empty and the name is spoiled.
        // The asserts after persistGame(false) pass only if that call restores both from storage.
        byte[][] layout = new byte[26][];
        for (int i = 0; i < 26; i++) {
            layout[i] = Board.layouts[8][i].clone();
            Board.layouts[8][i][0] = -1;
        }
        // Rows 0 to 3 hold the king, the mirror and their twins; bytes 2 and 3 give the squares
        // (3, 4), (3, 5), (4, 4) and (4, 5).
        assertArrayEquals(new byte[] {0, 2, 3, 4, 0}, layout[0]);
        assertArrayEquals(new byte[] {3, 1, 3, 5, 0}, layout[1]);
        assertArrayEquals(new byte[] {3, 3, 4, 4, 1}, layout[2]);
        assertArrayEquals(new byte[] {0, 2, 4, 5, 1}, layout[3]);
        Assets.texts[116] = "x";
        khetMIDlet.myGame.persistGame(false);
        assertArrayEquals("saved with its name", layout, Board.layouts[8]);
        assertEquals("ADGJ", Assets.texts[116]);

        // toMainMenu(true) restarts the MIDlet, so the layout and its name must come back from
        // storage.
        GameRunner.toMainMenu(true);
        assertArrayEquals("kept across a restart", layout, Board.layouts[8]);
        assertEquals("ADGJ", Assets.texts[116]);
        choose(5, 2);
        GameRunner.waitForState(14);
        GameRunner.press(GameRunner.left);
        // Left from the chooser's start steps over the empty custom layouts 10 and 9 and lands on
        // 8.
        assertEquals("the empty custom layouts 10 and 9 are passed", 8, Board.layoutIndex);
        // Fire leads to state 9, fire again to 21, and BACK into the game, state 6.
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(9);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(21);
        GameRunner.press(BACK);
        GameRunner.waitForState(6);
        // row * 10 + col packs a square into one number: 34 is (3, 4), the placed king, and 45 is
        // its twin.
        assertEquals(34, Board.king0.row * 10 + Board.king0.col);
        assertEquals(45, Board.king1.row * 10 + Board.king1.col);
        // The king steps up from (3, 4), and the computer answers.
        cursor(3, 4);
        GameRunner.press(GameRunner.fire);
        GameRunner.press(GameRunner.up);
        GameRunner.press(GameRunner.fire);
        // The answer either ends the game (phase 6) or returns to phase 0 with two moves in
        // history.
        GameRunner.waitUntil("the computer's answer", () -> Board.phase == 6
                || Board.phase == 0 && Board.history.size() == 2);
        assertEquals(24, Board.king0.row * 10 + Board.king0.col);
        // Leaving differs: fire from the end screen, otherwise BACK and the game menu's row with
        // text 103.
        if (Board.phase == 6) {
            GameRunner.press(GameRunner.fire);
        } else {
            GameRunner.press(BACK);
            choose(6, 103);
        }

        choose(5, 4);
        GameRunner.waitForState(13);
        // The editor reloads the stored layout, so the king is back on (3, 4) although it moved in
        // the game.
        assertEquals(0, Board.pieces[3][4].kind);
        key(GameRunner.fire, 1);
        // BACK from phase 1 opens phase 7, whose row with text 10 clears the layout and returns to
        // phase 0.
        key(BACK, 7);
        choose(13, 10);
        GameRunner.waitUntil("phase 0", () -> Assets.editorPhase == 0);
        for (int i = 0; i < 26; i++) {
            assertEquals("cleared", -1, Board.layouts[8][i][0]);
        }
        assertTrue(!Board.hasAnyKing());
    }

    @Test
    public void twinsArePlacedTurnedMovedAndRemovedWithTheirPiece() {
        editEmpty(9);
        // The squares are (3, 0), (0, 8) and (7, 8); fire on each leaves phase 1 instead of
        // opening the piece menu.
        for (int square : new int[] {30, 8, 78}) {
            cursor(square / 10, square % 10);
            GameRunner.press(GameRunner.fire);
            GameRunner.waitFrames(2);
            assertEquals("square " + square + " refuses a piece", 1, Assets.editorPhase);
        }
        cursor(3, 4);
        key(GameRunner.fire, 5);
        key(GameRunner.fire, 1);
        // Placing the king at (3, 4) also puts side 1's king on (7 - 3, 9 - 4) = (4, 5).
        assertEquals(0, Board.pieces[3][4].kind);
        assertEquals(0, Board.pieces[3][4].side);
        assertEquals(0, Board.pieces[4][5].kind);
        assertEquals(1, Board.pieces[4][5].side);
        cursor(4, 5);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitFrames(2);
        assertEquals("the twin is not edited", 1, Assets.editorPhase);

        cursor(3, 5);
        key(GameRunner.fire, 5);
        GameRunner.press(GameRunner.down);
        key(GameRunner.fire, 3);
        assertMirror(3, 5, 0);
        GameRunner.press(GameRunner.right);
        assertMirror(3, 5, 1);
        key(GameRunner.fire, 1);
        // Fire on a piece opens its action menu (phase 6), and the first action (phase 2) moves
        // it. Up and fire then carry the mirror to (2, 5) and its twin to (5, 4), with facing 1
        // kept.
        key(GameRunner.fire, 6);
        key(GameRunner.fire, 2);
        GameRunner.press(GameRunner.up);
        key(GameRunner.fire, 1);
        assertNull(Board.pieces[3][5]);
        assertNull(Board.pieces[4][4]);
        assertMirror(2, 5, 1);
        // Down and fire take the turn action (phase 3), and left brings facing back to 0.
        key(GameRunner.fire, 6);
        GameRunner.press(GameRunner.down);
        key(GameRunner.fire, 3);
        GameRunner.press(GameRunner.left);
        assertMirror(2, 5, 0);
        key(GameRunner.fire, 1);
        // Up and fire in the action menu remove the piece with its twin.
        key(GameRunner.fire, 6);
        GameRunner.press(GameRunner.up);
        key(GameRunner.fire, 1);
        assertNull(Board.pieces[2][5]);
        assertNull(Board.pieces[5][4]);

        cursor(3, 4);
        key(GameRunner.fire, 6);
        assertEquals("the king is moved or removed", 2, khetMIDlet.myGame.actionLabels.length);
        // Down picks the king's second action, which removes it with its twin.
        GameRunner.press(GameRunner.down);
        key(GameRunner.fire, 1);
        assertNull(Board.pieces[3][4]);
        assertNull(Board.pieces[4][5]);
        GameRunner.press(SOFT);
        GameRunner.waitFrames(2);
        assertEquals("no king, no name", 1, Assets.editorPhase);
    }

    @Test
    public void countsOfPiecesLeftGoDownAndAFullKindIsSkipped() throws Exception {
        editEmpty(10);
        // The totals are 1, 2, 7, 2 and 1 for kinds 0, 6, 3, 1 and 5, and an empty layout leaves
        // each count at its total.
        assertLeft(1, 2, 7, 2, 1);
        key(GameRunner.fire, 5);
        assertEquals(0, khetMIDlet.myGame.selectedIndex);
        key(GameRunner.fire, 1);
        cursor(3, 5);
        key(GameRunner.fire, 5);
        assertEquals("the king is placed", 1, khetMIDlet.myGame.selectedIndex);
        // Up from index 1 passes index 0, whose king is used up, and wraps to index 4, kind 5.
        GameRunner.press(GameRunner.up);
        assertEquals(4, khetMIDlet.myGame.selectedIndex);
        key(GameRunner.fire, 3);
        key(GameRunner.fire, 1);
        assertLeft(0, 2, 7, 2, 0);
        cursor(3, 6);
        key(GameRunner.fire, 5);
        // From index 1, up skips 0 and 4, both used up, and lands on 3; down from 3 skips 4 and 0
        // back to 1.
        GameRunner.press(GameRunner.up);
        assertEquals("king and splitter are skipped", 3, khetMIDlet.myGame.selectedIndex);
        GameRunner.press(GameRunner.down);
        assertEquals(1, khetMIDlet.myGame.selectedIndex);
        // Kind 6 is set straight from the menu, with no turning phase.
        key(GameRunner.fire, 1);
        assertLeft(0, 1, 7, 2, 0);

        // The rest of side 0's pieces, put straight on rows 0 and 1: nothing is left to place.
        int[] rest = {6, 3, 3, 3, 3, 3, 3, 3, 1, 1};
        for (int i = 0; i < rest.length; i++) {
            // Row i / 5 and column 2 + i % 5 fill columns 2 to 6 of rows 0 and 1, so i = 7 puts a
            // kind 3 on (1, 4). With these pieces every count reaches its total.
            Board.pieces[i / 5][2 + i % 5] = new Piece(rest[i], 0, i / 5, 2 + i % 5, 0);
        }
        assertLeft(0, 0, 0, 0, 0);
        cursor(3, 7);
        key(GameRunner.fire, 5);
        assertEquals(-1, khetMIDlet.myGame.selectedIndex);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitFrames(2);
        assertNull("a full set places nothing", Board.pieces[3][7]);
        // BACK leaves the piece menu for phase 1.
        key(BACK, 1);
    }

    @Test
    public void nameIsTypedByMultiTapAndKeptToTwelveCharacters() throws Exception {
        editEmpty(10);
        key(GameRunner.fire, 5);
        key(GameRunner.fire, 1);
        key(SOFT, 4);
        assertEquals("editing starts from the name", Assets.texts[118],
                khetMIDlet.myGame.nameBuffer.toString());
        // Twelve # clear the name to empty.
        type("############");
        assertEquals("", name());
        // Key 2 cycles A, B, C, 2, a, b, c, 2 and starts over, each tap replacing the last letter.
        String taps = "ABC2abc2A";
        for (int i = 0; i < taps.length(); i++) {
            GameRunner.press('2');
            assertEquals("tap " + (i + 1) + " of key 2", taps.substring(i, i + 1), name());
        }
        // After more than a second, the next tap starts a new letter.
        Thread.sleep(1100);
        GameRunner.press('2');
        assertEquals("a second later key 2 starts a letter", "AA", name());
        // A different key starts a new letter at once, and # deletes the last one.
        type("3");
        assertEquals("AAD", name());
        type("#");
        assertEquals("AA", name());
        GameRunner.press(SOFT);
        GameRunner.waitFrames(2);
        assertEquals("a name under four letters is refused", 4, Assets.editorPhase);
        // Ten first taps bring the name to twelve letters.
        type("3456789234");
        assertEquals("AADGJMPTWADG", name());
        // At twelve letters a new key replaces the last one: G becomes J.
        type("5");
        assertEquals("the twelfth letter is replaced", "AADGJMPTWADJ", name());
        key(SOFT, 0);
        assertEquals("AADGJMPTWADJ", Assets.texts[118]);
        // The name is spoiled so that persistGame(false) must restore it from storage.
        Assets.texts[118] = "x";
        khetMIDlet.myGame.persistGame(false);
        assertEquals("AADGJMPTWADJ", Assets.texts[118]);
    }

    /** The editor open on the layout (8..10), emptied, in phase 1. */
    private static void editEmpty(int layout) {
        // Enters the editor unless it is open, and goes to the main menu first only when it is not
        // already there.
        if (khetMIDlet.myGame == null || Assets.screenState != 13) {
            if (khetMIDlet.myGame == null || Assets.screenState != 5) {
                GameRunner.toMainMenu(false);
            }
            choose(5, 4);
            GameRunner.waitForState(13);
        }
        // Up to five steps back out to phase 0: phase 1 goes to 7 by BACK, phase 7's row with text
        // 10 ends in phase 0, and any other phase takes BACK.
        for (int i = 0; i < 5 && Assets.editorPhase != 0; i++) {
            if (Assets.editorPhase == 1) {
                key(BACK, 7);
            }
            if (Assets.editorPhase == 7) {
                choose(13, 10);
                GameRunner.waitFrames(1);
            } else {
                GameRunner.press(BACK);
            }
        }
        // Up to three right presses look for the layout; the assert fails if none reaches it.
        for (int i = 0; i < 3 && Board.layoutIndex != layout; i++) {
            GameRunner.press(GameRunner.right);
        }
        assertEquals(layout, Board.layoutIndex);
        // The layout is opened, cleared through phase 7 like in the first test, and opened again
        // in phase 1 with the cursor on (3, 4).
        key(GameRunner.fire, 1);
        key(BACK, 7);
        choose(13, 10);
        GameRunner.waitUntil("phase 0", () -> Assets.editorPhase == 0);
        key(GameRunner.fire, 1);
        cursor(3, 4);
    }

    /** Presses the key and waits for the editor's phase that it leads to. */
    private static void key(int code, int phase) {
        // The wait compares the phase with the target, so a press that leaves the phase unchanged
        // passes at once when that phase was the target.
        GameRunner.press(code);
        GameRunner.waitUntil("editor phase " + phase, () -> Assets.editorPhase == phase);
    }

    private static void type(String keys) {
        for (char c : keys.toCharArray()) {
            GameRunner.press(c);
        }
    }

    private static String name() {
        return khetMIDlet.myGame.nameBuffer.toString();
    }

    /** Moves the cursor (phase 1, or the game's turn) with the arrow keys. */
    private static void cursor(int row, int col) {
        // Rows first, then columns, with at most 20 presses; the farthest trip, from (0, 0) to (7,
        // 9), needs 16.
        for (int i = 0; i < 20 && (Board.cursorRow != row || Board.cursorCol != col); i++) {
            GameRunner.press(Board.cursorRow > row ? GameRunner.up : Board.cursorRow < row
                    ? GameRunner.down : Board.cursorCol > col ? GameRunner.left : GameRunner.right);
        }
        assertEquals(row * 10 + col, Board.cursorRow * 10 + Board.cursorCol);
    }

    /** Waits for the menu of the state holding the text's row and chooses that row. */
    static void choose(int state, int text) {
        menu(state, text);
        GameRunner.select(row(text));
    }

    static void menu(int state, int text) {
        // Both the state and the row's text must be present before the row is chosen.
        GameRunner.waitUntil("row " + text + " in state " + state,
                () -> Assets.screenState == state && row(text) >= 0);
    }

    private static int row(int text) {
        // Returns the first row that shows the text, or -1 when there are no rows or none matches.
        int[] items = MenuCarousel.rowTexts;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] == text) {
                return i;
            }
        }
        return -1;
    }

    /** A side-0 mirror on the square and its twin on the mirror square, turned half round. */
    private static void assertMirror(int row, int col, int facing) {
        Piece piece = Board.pieces[row][col];
        // The twin is mirrored through the board's centre: (3, 5) facing 1 pairs with (4, 4)
        // facing 3.
        Piece twin = Board.pieces[7 - row][9 - col];
        assertEquals(3, piece.kind);
        assertEquals(0, piece.side);
        assertEquals(facing, piece.facing);
        assertEquals(3, twin.kind);
        assertEquals(1, twin.side);
        assertEquals((facing + 2) % 4, twin.facing);
    }

    /** The counts that the piece menu shows for kinds 0, 6, 3, 1, 5. */
    private static void assertLeft(int... left) throws Exception {
        // countAvailable is private, so it is called through reflection with each kind and its
        // total.
        Method count = Assets.class.getDeclaredMethod("countAvailable", int.class, int.class);
        count.setAccessible(true);
        int[] kinds = {0, 6, 3, 1, 5};
        int[] totals = {1, 2, 7, 2, 1};
        for (int i = 0; i < 5; i++) {
            assertEquals("left of kind " + kinds[i], left[i], count.invoke(null, kinds[i], totals[i]));
        }
    }
}
