/*
 * Plays the tutorial two ways through the EditorTest and GameRunner helpers: from the more menu,
 * turning all nine pages with fire and checking on page 7 that the shown laser shot happened; and
 * from the info screen (21) after layout and difficulty are chosen, where back leaves the tutorial
 * into a game (6) laid out as chosen. Both end with Assets.tutorialSeen at 1, and after a restart
 * that keeps saved data the info screen is skipped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The tutorial of issue 7 (state 17), played through khetMIDlet with key codes. */
public class TutorialTest {
    @AfterClass
    public static void end() {
        GameRunner.stop();
    }

    @Test
    public void tutorialFromTheMoreMenuTurnsEveryPageAndReturnsThere() {
        if (khetMIDlet.myGame == null || Assets.screenState != 5) {
            GameRunner.toMainMenu(false);
        }
        EditorTest.choose(5, 6);
        EditorTest.choose(12, 13);
        GameRunner.waitForState(17);
        for (int page = 0; page < 9; page++) {
            assertEquals(page, Board.tutorialPage);
            // Pages are turned as fast as a player taps; page 7 still shows what page 6 told.
            if (page == 7) {
                // Waiting for phase 5 lets the shot play out before the board is checked.
                GameRunner.waitUntil("the laser", () -> Board.phase == 5);
                Piece mirror = Board.pieces[5][9];
                assertTrue("the mirror stepped from (5, 8) to (5, 9)",
                        Board.pieces[5][8] == null && mirror != null && mirror.kind == 3);
                boolean hit = false;
                // A mirror keeps several rays; any one ending on the piece at (5, 3) counts.
                for (Ray ray : mirror.rays) {
                    hit |= ray != null && ray.hitPiece() == Board.pieces[5][3];
                }
                assertTrue("the mirror sends the beam into the stack", hit);
            }
            GameRunner.press(GameRunner.fire);
        }
        EditorTest.menu(12, 13);
        assertEquals(0, Board.phase);
        assertEquals("the info screen is no longer needed", 1, Assets.tutorialSeen);
    }

    @Test
    public void fromTheInfoScreenItLeadsIntoTheChosenGameAndIsNotOfferedAgain() {
        GameRunner.toMainMenu(false);
        EditorTest.choose(5, 2);
        GameRunner.waitForState(14);
        for (int i = 0; i < 3; i++) {
            GameRunner.press(GameRunner.right);
        }
        assertEquals(3, Board.layoutIndex);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(9);
        // One press of right before fire gives difficulty 1, checked once the game starts.
        GameRunner.press(GameRunner.right);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(21);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(17);
        GameRunner.press(GameRunner.fire);
        assertEquals(1, Board.tutorialPage);
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitForState(6);
        assertEquals(3, Board.layoutIndex);
        assertEquals(1, Board.chosenDifficulty);
        // Each layout entry is {kind, facing, row, col, side}; the piece on its row and column
        // must match its kind and side.
        for (byte[] entry : Board.layouts[3]) {
            Piece piece = Board.pieces[entry[2]][entry[3]];
            assertNotNull(piece);
            assertEquals(entry[0], piece.kind);
            assertEquals(entry[4], piece.side);
        }
        assertSame(Board.pieces[7][6], Board.king0);
        assertEquals(1, Assets.tutorialSeen);

        // A restart keeping saved data shows that tutorialSeen is stored, not only held in memory.
        GameRunner.toMainMenu(true);
        EditorTest.choose(5, 2);
        GameRunner.waitForState(14);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(9);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitUntil("the next screen", () -> Assets.screenState != 9);
        assertEquals("the game starts without the info screen", 6, Assets.screenState);
    }
}
