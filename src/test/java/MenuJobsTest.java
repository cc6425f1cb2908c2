/*
 * Plays each menu job through GameRunner key presses and waits on screen states, then checks the
 * static fields of Assets, MenuCarousel, MidiPlayer and Board that the screens leave behind. The
 * game is stopped only after the class, so openMore and the quit test first look where an earlier
 * test left it and restart it only when it is elsewhere. Screen 5 is the main menu, 11 the options
 * and 12 the more menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/** The jobs of issue 2, each played through khetMIDlet with key codes. */
public class MenuJobsTest {
    /**
     * Digit 5, a key apart from GameRunner.fire, which the sound screen and the intro also accept
     * to go on.
     */
    private static final int FIRE = '5';

    @AfterClass
    public static void end() {
        GameRunner.stop();
    }

    @Test
    public void startGoesThroughSplashLanguageSoundLoaderAndIntroToMainMenu() {
        // States 0 to 5 are the splash, language, sound, loader, intro and main menu, in the order
        // of the test name.
        GameRunner.start(false);
        assertEquals(0, Assets.screenState);
        GameRunner.waitForState(1);
        assertEquals(6, MenuCarousel.rowTexts.length);
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(2);
        // Row 1 of the sound screen is sound off, so the intro runs silent.
        GameRunner.select(1);
        GameRunner.waitForState(3);
        GameRunner.waitForState(4);
        GameRunner.waitFrames(3);
        assertEquals("the intro waits for a key", 4, Assets.screenState);
        GameRunner.press('1');
        GameRunner.waitForState(5);
        assertArrayEquals(new int[] {2, 3, 4, 5, 6}, MenuCarousel.rowTexts);
        assertEquals("Play", Assets.texts[2]);
        for (int row : MenuCarousel.rowTexts) {
            assertNotNull(Assets.texts[row]);
        }
    }

    @Test
    public void languageChosenAtStartOrInOptionsReloadsTheTexts() throws Exception {
        GameRunner.start(false);
        GameRunner.waitForState(1);
        // Language row 1 loads a language whose text 2 is not Play.
        GameRunner.select(1);
        GameRunner.waitForState(2);
        assertTextsOf(1);
        assertNotEquals("Play", Assets.texts[2]);
        GameRunner.select(1);
        GameRunner.waitForState(4);
        GameRunner.press(FIRE);
        GameRunner.waitForState(5);
        // Main menu row 3 opens the options; options row 2 returns to the language screen, and its
        // row 3 comes back to the options with language 3 loaded.
        GameRunner.select(3);
        GameRunner.waitForState(11);
        GameRunner.select(2);
        GameRunner.waitForState(1);
        GameRunner.select(3);
        GameRunner.waitForState(11);
        assertTextsOf(3);
    }

    @Test
    public void soundYesPlaysAndNoStopsTheMusicAndKeepsItSilent() throws Exception {
        GameRunner.start(false);
        GameRunner.waitForState(1);
        // The left soft key confirms the language row just as fire does.
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitForState(2);
        // Fire takes row 0, sound on: setting 0 and the intro music.
        GameRunner.press(GameRunner.fire);
        assertEquals(0, Assets.soundSetting);
        GameRunner.waitUntil("intro music", () -> player() != null);
        GameRunner.press(FIRE);
        GameRunner.waitForState(5);
        GameRunner.select(3);
        GameRunner.waitForState(11);
        // Options row 0 reopens the sound screen, and its row 1 stores 1 and stops the player.
        GameRunner.select(0);
        GameRunner.waitForState(2);
        GameRunner.select(1);
        GameRunner.waitForState(11);
        assertEquals(1, Assets.soundSetting);
        assertNull(player());
        GameRunner.press(GameRunner.down);
        GameRunner.waitFrames(2);
        assertNull("a menu click plays nothing", player());

        // A missing track is loaded empty, and loading goes on with the next one.
        Field paths = MidiPlayer.class.getDeclaredField("trackPaths");
        paths.setAccessible(true);
        String[] tracks = (String[]) paths.get(null);
        String intro = tracks[5];
        tracks[5] = "/audio/none.mid";
        // The tracks load on a daemon thread joined for ten seconds, so a loader stuck on the
        // missing file cannot hang the run; the real path is put back before any assertion can
        // fail.
        Thread loading = new Thread(MidiPlayer::new);
        loading.setDaemon(true);
        loading.start();
        loading.join(10000);
        tracks[5] = intro;
        assertFalse("loading ended", loading.isAlive());
        assertEquals(0, MidiPlayer.trackData[5].length);
        assertNotEquals(0, MidiPlayer.trackData[6].length);
        // A load with the real path refills track 5 for later tests.
        new MidiPlayer();
    }

    @Test
    public void controlsScreenAnimatesThePanelForEachDirection() {
        openMore(0);
        GameRunner.waitForState(16);
        // Each direction sets the panel animation to its index here plus one: left 1, up 2, right
        // 3, down 4.
        int[] keys = {GameRunner.left, GameRunner.up, GameRunner.right, GameRunner.down};
        for (int i = 0; i < keys.length; i++) {
            GameRunner.press(keys[i]);
            assertEquals(i + 1, Assets.controlsSprite.currentAnimation);
        }
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitForState(12);
    }

    @Test
    public void statisticsTurnThroughThreePagesWithLeftAndRight() {
        openMore(2);
        GameRunner.waitForState(18);
        assertEquals(0, khetMIDlet.myGame.statsPage);
        // Right and 6 turn forward, left and 4 back, over three wrapping pages: 0 to 1 to 2, right
        // wraps to 0, left wraps to 2, 4 gives 1.
        int[] keys = {GameRunner.right, '6', GameRunner.right, GameRunner.left, '4'};
        int[] pages = {1, 2, 0, 2, 1};
        // Distinct strings drawn for GameRunner.stringsDrawnAt(14), repeats removed by the
        // HashSet: 5 on pages 0 and 2, 11 on page 1.
        int[] labels = {5, 11, 5};
        for (int i = 0; i < keys.length; i++) {
            GameRunner.press(keys[i]);
            assertEquals(pages[i], khetMIDlet.myGame.statsPage);
            List<String> drawn = GameRunner.stringsDrawnAt(14);
            assertEquals("labels of page " + pages[i] + ": " + drawn, labels[pages[i]],
                    new HashSet<String>(drawn).size());
        }
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitForState(12);
    }

    @Test
    public void aboutGoesBackToTheMoreMenu() {
        openMore(3);
        GameRunner.waitForState(19);
        assertNotNull(Assets.texts[60]);
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitForState(12);
    }

    @Test
    public void moreGamesRowOpensTheLinkAndEndsTheMidlet() {
        // Row 4 asks for a web page and ends the MIDlet, which leaves state -1.
        openMore(4);
        GameRunner.waitUntil("the MIDlet to end", () -> khetMIDlet.myGame == null);
        assertNotNull(GameRunner.requestedUrl);
        assertEquals(-1, Assets.screenState);
    }

    @Test
    public void backOnTheMainMenuQuits() {
        if (khetMIDlet.myGame == null || Assets.screenState != 5) {
            GameRunner.toMainMenu(false);
        }
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitUntil("the MIDlet to end", () -> khetMIDlet.myGame == null);
    }

    @Test
    public void languageSoundAndStatisticsAreKeptAcrossARestart() throws Exception {
        GameRunner.start(false);
        GameRunner.waitForState(1);
        GameRunner.select(1);
        GameRunner.waitForState(2);
        GameRunner.press(FIRE);
        GameRunner.waitForState(4);
        GameRunner.press(FIRE);
        GameRunner.waitForState(5);
        // Distinctive statistics written straight into the fields must survive the quit and the
        // restart.
        Assets.gamesPlayed = 4321;
        Assets.bluetoothTime = 98765L;
        GameRunner.press(GameRunner.BACK);
        GameRunner.waitUntil("the MIDlet to end", () -> khetMIDlet.myGame == null);
        // With true the game reaches the intro without any key, so the saved language and sound
        // skip their screens.
        GameRunner.start(true);
        GameRunner.waitForState(4);
        assertEquals(1, Assets.languageIndex);
        assertTextsOf(1);
        assertEquals(0, Assets.soundSetting);
        assertEquals(4321, Assets.gamesPlayed);
        assertEquals(98765L, Assets.bluetoothTime);
        GameRunner.press(FIRE);
        GameRunner.waitForState(5);
    }

    /** The more menu (state 12) reached from the main menu, then its row chosen. */
    private static void openMore(int row) {
        // From the main menu, row 4 opens the more menu; when already there the row is chosen at
        // once.
        if (khetMIDlet.myGame == null || Assets.screenState != 12) {
            if (khetMIDlet.myGame == null || Assets.screenState != 5) {
                GameRunner.toMainMenu(false);
            }
            GameRunner.select(4);
            GameRunner.waitForState(12);
        }
        GameRunner.select(row);
    }

    /** Every text is the line of the language's file (116-118, the saved board names, aside). */
    private static void assertTextsOf(int language) throws Exception {
        String[] lines = GameRunner.textFile(language);
        for (int i = 0; i < 165; i++) {
            if (i < 116 || i > 118) {
                assertEquals(TextFiles.paths[language] + " line " + i, lines[i], Assets.texts[i]);
            }
        }
    }

    private static Object player() {
        // A null player means no music; a reflection failure is turned into an AssertionError so
        // the test fails instead of erroring.
        try {
            Field f = MidiPlayer.class.getDeclaredField("player");
            f.setAccessible(true);
            return f.get(Assets.soundPlayer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
