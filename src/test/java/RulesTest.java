/*
 * Checks three things the menu screens depend on, against a game parked in state 10: a save
 * followed by a load restores each setting, statistic, board name and layout byte; each key code
 * sets one bit of Assets.keysDown; and the private readLine and loadTexts of Assets give each
 * language file's 165 lines. Private methods are reached through reflection, and the last test
 * loads language 0 again afterwards.
 */
import static org.junit.Assert.assertEquals;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: saving, key mapping, text reading. */
public class RulesTest {
    /** A running game parked on a screen that draws nothing and reads no keys. */
    @BeforeClass
    public static void park() {
        // The state is set directly, with a frame waited on each side so the game thread has
        // started and then taken the new state.
        GameRunner.start(false);
        GameRunner.waitFrames(1);
        Assets.setState(10);
        GameRunner.waitFrames(1);
    }

    @AfterClass
    public static void end() {
        GameRunner.stop();
    }

    @Test
    public void persistGameLoadsBackWhatItSaved() {
        Assets.languageIndex = 5;
        Assets.soundSetting = 0;
        Assets.settingC = 2;
        Assets.savedGameSide = 1;
        // A negative int, a long wider than 32 bits and a negative layout byte catch storage that
        // drops the sign or high bits.
        Assets.gamesPlayed = -123456789;
        Assets.playTime = 0x123456789ABCL;
        Assets.bluetoothDraws = 77;
        Assets.savedDifficulty = 3;
        Assets.texts[116] = "My board";
        Board.boardStyle = 2;
        Board.layouts[8][0][0] = -7;
        Board.layouts[11][25][4] = 9;
        // True saves; false, after every field is overwritten, loads, so each assertion below can
        // pass only through the stored record.
        khetMIDlet.myGame.persistGame(true);

        Assets.languageIndex = Assets.soundSetting = Assets.settingC = Assets.savedGameSide = 0;
        Assets.gamesPlayed = Assets.bluetoothDraws = Assets.savedDifficulty = Board.boardStyle = 0;
        Assets.playTime = 0;
        Assets.texts[116] = "x";
        Board.layouts[8][0][0] = Board.layouts[11][25][4] = 0;
        khetMIDlet.myGame.persistGame(false);

        assertEquals(5, Assets.languageIndex);
        assertEquals(0, Assets.soundSetting);
        assertEquals(2, Assets.settingC);
        assertEquals(1, Assets.savedGameSide);
        assertEquals(-123456789, Assets.gamesPlayed);
        assertEquals(0x123456789ABCL, Assets.playTime);
        assertEquals(77, Assets.bluetoothDraws);
        assertEquals(3, Assets.savedDifficulty);
        assertEquals("My board", Assets.texts[116]);
        assertEquals(2, Board.boardStyle);
        assertEquals(-7, Board.layouts[8][0][0]);
        assertEquals(9, Board.layouts[11][25][4]);
    }

    @Test
    public void keyCodesGiveTheDocumentedBits() {
        // Digits 0 to 9 take bits 0 to 9, then star, hash, the four directions, fire, left soft
        // key and back take bits 10 to 18.
        int[][] codeAndBit = {{'*', 1024}, {'#', 2048}, {GameRunner.up, 4096},
            {GameRunner.down, 8192}, {GameRunner.left, 16384}, {GameRunner.right, 32768},
            {GameRunner.fire, 65536}, {GameRunner.SOFT_LEFT, 131072}, {GameRunner.BACK, 262144},
            {'0', 1}, {'1', 2}, {'2', 4}, {'3', 8}, {'4', 16}, {'5', 32}, {'6', 64}, {'7', 128},
            {'8', 256}, {'9', 512}};
        for (int[] key : codeAndBit) {
            khetMIDlet.myGame.keyPressed(key[0]);
            GameRunner.waitFrames(1);
            assertEquals("held after key " + key[0], key[1], Assets.keysDown);
            // Each key is released before the next, so keysDown shows one key alone and must fall
            // back to 0.
            khetMIDlet.myGame.keyReleased(key[0]);
            GameRunner.waitFrames(1);
            assertEquals("released key " + key[0], 0, Assets.keysDown);
        }
    }

    @Test
    public void textsAreTheLinesOfEachLanguageFile() throws Exception {
        Method readLine = Assets.class.getDeclaredMethod("readLine", Reader.class);
        readLine.setAccessible(true);
        // A CR LF pair ends a line like a lone LF, and an empty line and the end of input both
        // read as null.
        Reader crlf = new StringReader("Play\r\nMore\n\nEnd");
        for (String expected : new String[] {"Play", "More", null, "End", null}) {
            assertEquals(expected, readLine.invoke(null, crlf));
        }

        Method load = Assets.class.getDeclaredMethod("loadTexts", int.class);
        load.setAccessible(true);
        String[] english = null;
        for (int language = 0; language < 6; language++) {
            String path = TextFiles.paths[language];
            String[] lines = GameRunner.textFile(language);
            assertEquals(path + " lines", 165, lines.length);
            load.invoke(khetMIDlet.myGame, language);
            // The first loaded array is kept as the reference for which lines may be null.
            english = language == 0 ? Assets.texts : english;
            assertEquals(165, Assets.texts.length);
            for (int i = 0; i < 165; i++) {
                assertEquals(path + " line " + i, lines[i], Assets.texts[i]);
                assertEquals(path + " has line " + i + " as English has",
                        english[i] == null, Assets.texts[i] == null);
            }
        }
        // Language 0 is loaded again so later tests see its texts.
        load.invoke(khetMIDlet.myGame, 0);
    }
}
