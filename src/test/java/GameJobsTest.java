/*
 * Plays whole games on a running khetMIDlet through GameRunner key presses, then checks the game's
 * static state and record store. Each test starts a MIDlet at the main menu with toMainMenu,
 * writes its own layout 8 with GameRunner.layout, and reaches the board through play. Passing true
 * to toMainMenu keeps the in-memory record store across a restart, so it is how a saved game or
 * board style is shown to outlive a run. The tests cover a game won against the computer, a game
 * left or closed and then continued, and the board style.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/** The jobs of issues 3 and 4 (a game, continue, board style) through khetMIDlet with key codes. */
public class GameJobsTest {
    /**
     * Stops the last test's MIDlet, since each test leaves one running and only the next start
     * would end it.
     */
    @AfterClass
    public static void end() {
        GameRunner.stop();
    }

    @Test
    public void gameAgainstTheComputerEndsWhenTheLaserHitsItsKing() {
        // false gives a new record store, so every counter checked below starts from zero.
        GameRunner.toMainMenu(false);
        // The mirror stepped into column 9 sends the beam left into two splitters: down onto a
        // stack, up onto the king, left onto the back of a mirror.
        GameRunner.layout(8, 0, 0, 7, 4, 0,  3, 0, 3, 8, 0,  5, 0, 3, 6, 0,  5, 1, 3, 4, 1,
                3, 0, 3, 2, 1,  6, 2, 6, 6, 1,  0, 2, 0, 4, 1);
        play(GameRunner.right);
        cursorTo(3, 8);
        GameRunner.press(GameRunner.fire);
        cursorTo(3, 6);
        GameRunner.press(GameRunner.fire);
        // The second fire aims two columns away, so the piece stays selected and can still be
        // stepped to 3,9.
        assertSame("two squares away is refused", Board.pieces[3][8], Board.selected);
        cursorTo(3, 9);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitUntil("the result screen", () -> Board.phase == 6);
        // Each entry is "rowcol:kind facing side": the mirror now stands at 39, the king at 04 and
        // the mirror at 32 are gone, and the stack at 66 now shows kind 2.
        assertEquals("34:511 36:500 39:300 66:221 74:000", GameRunner.position(false));
        assertEquals(1, Assets.movesMade);
        assertEquals("pieces destroyed", 3, Assets.piecesDestroyed);
        assertEquals("games played", 1, Assets.gamesPlayed);
        assertEquals("games", 1, Assets.computerGames);
        assertEquals("wins", 1, Assets.computerWins);
        assertEquals("medium wins", 1, Assets.mediumWins);
        // A finished game leaves nothing saved, which is why Continue (text 1) is absent from the
        // menu rows checked below.
        assertEquals("nothing to continue", 0, Assets.savedGameSide);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(5);
        assertArrayEquals(new int[] {2, 3, 4, 5, 6}, MenuCarousel.rowTexts);
    }

    @Test
    public void leftOrClosedGameIsContinuedWithTheSamePositionSideAndSetting() throws Exception {
        GameRunner.toMainMenu(false);
        // No beam meets a piece here; the mirror under the cursor is turned, then stepped.
        GameRunner.layout(8, 0, 0, 7, 4, 0,  3, 0, 5, 4, 0,  0, 2, 0, 5, 1,  2, 0, 1, 6, 1);
        play(GameRunner.left);
        GameRunner.press(GameRunner.fire);
        // '3' turns the picked mirror, and the fire after it commits the turn as one move.
        GameRunner.press('3');
        GameRunner.press(GameRunner.fire);
        waitForTurn();
        GameRunner.press(GameRunner.fire);
        GameRunner.press(GameRunner.up);
        GameRunner.press(GameRunner.fire);
        waitForTurn();
        assertEquals(2, Assets.movesMade);
        // A host may end without destroyApp: each turn already leaves the game in the record store.
        RecordStore store = RecordStore.openRecordStore("KhetGameKitMaker", false);
        // Byte 3 of the first record is savedGameSide; 1 is stored here because the local side is
        // to move.
        assertEquals("savedGameSide saved", 1, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[3]);
        store.closeRecordStore();
        // Adding lastSide means a continued game must also bring back whose turn it is.
        String position = GameRunner.position(false) + " last side " + Board.lastSide;
        // BACK and menu row 2 leave the game within the same run, so the first continueGame reads
        // the game the MIDlet still holds.
        GameRunner.press(GameRunner.BACK);
        GameRunner.select(2);
        GameRunner.waitForState(5);
        continueGame(position);
        // stop ends the run through destroyApp, and true keeps the store, so the second continue
        // has to come from the record store.
        GameRunner.stop();
        GameRunner.toMainMenu(true);
        continueGame(position);
    }

    @Test
    public void boardStyleChangesTheBoardFromAGameAndFromTheMenusAndIsKept() {
        GameRunner.toMainMenu(false);
        GameRunner.layout(8, 0, 0, 7, 4, 0,  0, 2, 0, 5, 1);
        play(GameRunner.right);
        String first = style();
        GameRunner.press(GameRunner.BACK);
        GameRunner.select(1);
        GameRunner.waitForState(11);
        // Options were opened from a running game, and the two BACK presses below rely on that to
        // return to the board (state 6).
        assertTrue(Board.optionsFromGame);
        GameRunner.select(1);
        GameRunner.waitForState(40);
        GameRunner.press(GameRunner.right);
        assertEquals(1, Board.boardStyle);
        String second = style();
        assertNotEquals(first, second);
        // The king's sprite must hold the very image object the new style put in slot 11, not one
        // loaded earlier.
        assertSame("the pieces follow", Assets.images[11], Board.king0.sprite.image);
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitForState(11);
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitForState(6);
        GameRunner.waitUntil("the game", () -> Board.phase == 0);

        GameRunner.stop();
        GameRunner.toMainMenu(true);
        // From the main menu, options are on row 4, and the style chosen in the last run must
        // still be in force.
        GameRunner.select(4);
        GameRunner.waitForState(11);
        GameRunner.select(1);
        GameRunner.waitForState(40);
        assertEquals(1, Board.boardStyle);
        assertEquals(second, style());
        GameRunner.press(GameRunner.left);
        assertEquals(0, Board.boardStyle);
        assertEquals(first, style());
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitForState(11);
    }

    /** Play, layout 8 (left from layout 0 passes the empty 10 and 9), a setting, the game. */
    private static void play(int settingKey) {
        GameRunner.select(0);
        GameRunner.waitForState(14);
        // Left from layout 0 wraps around and passes the empty layouts 10 and 9 before it reaches
        // 8.
        GameRunner.press(GameRunner.left);
        assertEquals(8, Board.layoutIndex);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(9);
        GameRunner.press(settingKey);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(21);
        // BACK from state 21 goes to the board with no piece picked yet.
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitForState(6);
        assertNull(Board.selected);
    }

    private static void cursorTo(int row, int col) {
        // Rows are reached first, then columns, one square per press; the bound of 17 stops the
        // loop if the cursor never arrives.
        for (int i = 0; i < 17 && (Board.cursorRow != row || Board.cursorCol != col); i++) {
            GameRunner.press(Board.cursorRow < row ? GameRunner.down : Board.cursorRow > row
                    ? GameRunner.up : Board.cursorCol < col ? GameRunner.right : GameRunner.left);
        }
        // The row and column are packed as row*10+col, so a failure shows for example 39 for row
        // 3, column 9.
        assertEquals("cursor", row * 10 + col, Board.cursorRow * 10 + Board.cursorCol);
    }

    /** Waits until the computer has answered and the local side is to move. */
    private static void waitForTurn() {
        GameRunner.waitUntil("your turn",
                () -> Board.phase == 0 && Board.lastSide == 1 && !MoveSearcher.searching);
    }

    /** "Continue" heads the main menu and brings back the game of layout 8, hard. */
    private static void continueGame(String position) {
        // Text 1 in the first row is the Continue entry.
        assertEquals(1, MenuCarousel.rowTexts[0]);
        GameRunner.select(0);
        GameRunner.waitForState(6);
        assertEquals(position, GameRunner.position(false) + " last side " + Board.lastSide);
        assertEquals(8, Board.layoutIndex);
        assertEquals(2, Board.chosenDifficulty);
    }

    /** The top left pixels of images 11 and 13, which the board style chooses. */
    private static String style() {
        int[] rgb = new int[2];
        // getRGB copies the single top left pixel of each image into rgb[0] and rgb[1], so the two
        // hex values change whenever the style swaps either image.
        Assets.images[11].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        Assets.images[13].getRGB(rgb, 1, 1, 0, 0, 1, 1);
        return Integer.toHexString(rgb[0]) + " " + Integer.toHexString(rgb[1]);
    }
}
