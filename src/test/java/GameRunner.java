import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts khetMIDlet the way org.microemu.app.Headless does (MicroEmulator in this JVM, no
 * window, 240 x 320 resizable device, record store in memory) and drives it with key codes.
 */
final class GameRunner {
    /**
     * Key codes sent as they are, without being looked up on the canvas.
     */
    static final int SOFT_LEFT = -6, BACK = -7;
    /**
     * Read from the canvas on each start, so they are the codes the emulated device gives for the
     * game actions.
     */
    static int up, down, left, right, fire;
    static String requestedUrl;
    /** The last exception that ended a thread (the game loop dies on one). */
    static volatile Throwable fault;
    /**
     * Kept across start(true), so saved settings and statistics survive a restart.
     */
    private static RecordStoreManager store;
    /** First values of every non-final static of the game's classes, as a fresh VM has them. */
    private static Map<Field, Object> firstStatics;

    private GameRunner() {
    }

    /** Starts a fresh MIDlet; a clean record store unless keepStore. Waits for the first frame. */
    static void start(boolean keepStore) {
        // Any earlier run is stopped before a new one starts.
        if (khetMIDlet.myGame != null) {
            stop();
        }
        if (!keepStore || store == null) {
            store = new MemoryRecordStoreManager();
        }
        requestedUrl = null;
        fault = null;
        // Records an uncaught exception from any thread; waitUntil attaches it to its timeout.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            fault = e;
            e.printStackTrace();
        });
        Common emulator = new Common(new Context());
        emulator.setRecordStoreManager(store);
        // The system class loader lets the MIDlet run on the same classes that the tests read and
        // write directly.
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--usesystemclassloader", "--resizableDevice", "240", "320", "khetMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Reset before initMIDlet, so the MIDlet starts from the first values.
        resetStatics();
        emulator.initMIDlet(true);
        // Waits for both the first painted frame and the canvas.
        waitUntil("first frame", () -> Assets.frameCount > 0 && khetMIDlet.myGame != null);
        Canvas c = khetMIDlet.myGame;
        up = c.getKeyCode(Canvas.UP);
        down = c.getKeyCode(Canvas.DOWN);
        left = c.getKeyCode(Canvas.LEFT);
        right = c.getKeyCode(Canvas.RIGHT);
        fire = c.getKeyCode(Canvas.FIRE);
    }

    /**
     * A phone starts each run in a new VM; here the classes stay loaded, so the statics go back
     * to their first values (the splash, for one, drops its sprite tables after use).
     */
    private static void resetStatics() {
        try {
            // Recorded on the first call only; later calls restore these values.
            if (firstStatics == null) {
                firstStatics = new HashMap<Field, Object>();
                // Class files are listed in the directory that khetMIDlet was loaded from; the
                // name minus ".class" (6 characters) is the class name.
                File dir = new File(khetMIDlet.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI());
                for (String name : dir.list()) {
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    // Class.forName also runs the class's static initializers, so the values
                    // recorded are the initialized ones.
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6));
                    for (Field f : c.getDeclaredFields()) {
                        int m = f.getModifiers();
                        // Final fields cannot be set back, so they are skipped.
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                            f.setAccessible(true);
                            // A copy, so later writes into the game's arrays do not change the
                            // record.
                            firstStatics.put(f, copy(f.get(null)));
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> e : firstStatics.entrySet()) {
                // Copied again, so the recorded value stays untouched for the next reset.
                e.getKey().set(null, copy(e.getValue()));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Arrays are copied at every depth, and other objects are shared. For example, a byte[26][5]
     * gives 26 new byte[5].
     */
    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int n = Array.getLength(value);
        // The component type is kept, so a copy of a byte[][] can still be set on its field.
        Object out = Array.newInstance(value.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(out, i, copy(Array.get(value, i)));
        }
        return out;
    }

    /** Ends the run loop the way the game does (state -1) and waits for destroyApp. */
    static void stop() {
        if (khetMIDlet.myGame == null) {
            return;
        }
        Object midlet = khetMIDlet.myMIDlet;
        // State -1 ends the game's run loop.
        Assets.setState(-1);
        // Both conditions are needed: the canvas is cleared, and the bridge no longer holds this
        // MIDlet, so destroyApp has run.
        waitUntil("destroyApp", () -> khetMIDlet.myGame == null
                && MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * Start, then English and sound off if asked (a saved game skips both), through the loader
     * and the intro to the main menu (state 5).
     */
    static void toMainMenu(boolean keepStore) {
        start(keepStore);
        // The whole walk to the main menu gets 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (Assets.screenState != 5 && System.currentTimeMillis() < end) {
            int state = Assets.screenState;
            waitFrames(1);
            // If the state changed during the frame, it is read again, so no key goes to a screen
            // that has only just opened.
            if (state != Assets.screenState) {
                continue;
            }
            // On state 2, down and fire pick row 1, which turns sound off; on states 1 and 4, fire
            // picks the first row or leaves the intro.
            if (state == 2) {
                press(down);
            }
            if (state == 1 || state == 2 || state == 4) {
                press(fire);
            }
        }
        // Fails after its own 10 s if state 5 was never reached.
        waitForState(5);
    }

    /** One press and release, then waits until a frame has latched it (or the game ended). */
    static void press(int code) {
        // The frame count is read before the key goes in.
        int frame = Assets.frameCount;
        khetMIDlet.myGame.keyPressed(code);
        khetMIDlet.myGame.keyReleased(code);
        // Two more frames mean that at least one whole frame began after the key; a key that quits
        // ends the wait as soon as the canvas is gone.
        waitUntil("a frame after key " + code,
                () -> Assets.frameCount > frame + 1 || khetMIDlet.myGame == null);
    }

    /** The lines of the language's text file, an empty line as null. */
    static String[] textFile(int language) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                GameRunner.class.getResourceAsStream(TextFiles.paths[language]), "UTF-8"));
        List<String> lines = new ArrayList<String>();
        for (String line; (line = in.readLine()) != null; ) {
            // Null stands for an empty line, as in Assets.texts.
            lines.add(line.isEmpty() ? null : line);
        }
        in.close();
        return lines.toArray(new String[0]);
    }

    /** Writes layout board of Board.layouts: {kind, facing, row, col, side} of each piece in turn. */
    static void layout(int board, int... pieces) {
        // Each layout has 26 entries. Entries past the last piece keep only kind -1; for example,
        // 45 values fill entries 0 to 8 and leave 9 to 25 at -1.
        for (int i = 0; i < 26; i++) {
            byte[] entry = Board.layouts[board][i];
            entry[0] = -1;
            for (int f = 0; i * 5 < pieces.length && f < 5; f++) {
                entry[f] = (byte) pieces[i * 5 + f];
            }
        }
    }

    /**
     * Board.pieces as "rowcol:kind facing side" for each piece; exactly adds the side that moved
     * last, each piece's committed facing and which object it is.
     */
    static String position(boolean exactly) {
        StringBuilder s = new StringBuilder(exactly ? "last side " + Board.lastSide : "");
        for (Piece[] row : Board.pieces) {
            for (Piece p : row) {
                if (p != null) {
                    s.append(s.length() > 0 ? " " : "").append(p.row).append(p.col).append(':')
                            .append(p.kind).append(p.facing).append(p.side);
                    if (exactly) {
                        // The identity hash shows whether a piece object was replaced, not only
                        // changed.
                        s.append('/').append(p.savedFacing).append('#')
                                .append(System.identityHashCode(p));
                    }
                }
            }
        }
        return s.toString();
    }

    /** Moves the open menu down to the row and confirms it. */
    static void select(int row) {
        // At most 8 presses, so a row that is never reached does not loop forever; fire is pressed
        // either way.
        for (int i = 0; MenuCarousel.selected != row && i < 8; i++) {
            press(down);
        }
        press(fire);
    }

    /** Waits until n whole frames have been painted. */
    static void waitFrames(int n) {
        int frame = Assets.frameCount;
        waitUntil(n + " frames", () -> Assets.frameCount > frame + n);
    }

    static void waitForState(int state) {
        waitUntil("state " + state, () -> Assets.screenState == state);
        // One more whole frame, so the new state has been drawn once.
        waitFrames(1);
    }

    interface Check {
        boolean ok();
    }

    static void waitUntil(String what, Check check) {
        // Polls every 5 ms for at most 10 s; a timeout reports the screen state and carries the
        // last thread fault as its cause.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState "
                        + Assets.screenState + ")", fault);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The strings that the next frame draws with their left edge at x. */
    static List<String> stringsDrawnAt(int x) {
        Recorder r = new Recorder(x);
        // Screen paints the next requested frame on this recorder instead of the device.
        recorder = r;
        waitUntil("a recorded frame", () -> r.done);
        return r.strings;
    }

    private static volatile Recorder recorder;

    /** A Graphics that keeps the strings and draws nothing. */
    private static final class Recorder extends Graphics {
        final int x;
        final List<String> strings = new ArrayList<String>();
        /**
         * Volatile, and set after painting, so the strings are visible to the waiting thread once
         * it reads true.
         */
        volatile boolean done;

        Recorder(int x) {
            this.x = x;
        }

        public void drawString(String s, int x, int y, int anchor) {
            // Only strings anchored on the left at exactly x are kept.
            if (x == this.x && (anchor & Graphics.LEFT) != 0) {
                strings.add(s);
            }
        }

        // The base class complains about each call it leaves to a device; these draw nothing.
        public void setColor(int rgb) { }
        public void setFont(Font font) { }
        public void setClip(int x, int y, int width, int height) { }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        /**
         * The clip is always the whole screen.
         */
        public int getClipWidth() { return Assets.screenWidth; }
        public int getClipHeight() { return Assets.screenHeight; }
        public void drawRect(int x, int y, int width, int height) { }
        public void drawImage(Image image, int x, int y, int a) { }
        public void drawRegion(Image image, int x, int y, int width,
                int height, int transform, int toX, int toY, int anchor) { }
    }

    /** Headless's display, but a frame asked for by stringsDrawnAt is painted on a Recorder. */
    private static final class Screen extends NoUiDisplayComponent {
        public void repaintRequest(int x, int y, int width, int height) {
            Recorder r = recorder;
            if (r == null) {
                super.repaintRequest(x, y, width, height);
                return;
            }
            // Cleared before painting, so only one frame is recorded.
            recorder = null;
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(r);
            // Set only after the paint has returned.
            r.done = true;
        }
    }

    /** Headless's context, with platformRequest recorded instead of shown. */
    private static final class Context implements EmulatorContext {
        private final DisplayComponent display = new Screen();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return display;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Returning false tells the MIDlet it need not exit before the request is handled.
            requestedUrl = url;
            return false;
        }
    }
}
