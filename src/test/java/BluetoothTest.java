/*
 * Starts the Bluetooth emulator and a second phone once for the whole class, then plays real games
 * between them: phone A through key presses in this JVM, phone B through one-line commands that B
 * answers with its state as a space-separated snapshot. Tests wait on snapshots instead of
 * sleeping for fixed times. awaitB polls B until its snapshot has a prefix, and awaitBoth then
 * waits for A to reach the same prefix and board. A snapshot's last field is the board, and fields
 * 4 to 6 are the Bluetooth game counts. The child processes and their streams are statics shared
 * by every test and are torn down in stopAll, with the emulator last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * Issue 5, a game between two phones over Bluetooth: BlueCove's EmuServer runs in a child JVM on
 * a free loopback port, phone A (the host, side 0) is khetMIDlet in this JVM, phone B (side 1)
 * in another child JVM, PhoneB, driven through its stdin. Each game starts from the main menus,
 * on PhoneB's layout 1.
 */
public class BluetoothTest {
    private static Process emuServer;
    private static Process phoneB;
    /**
     * Phone B's stdout. answer skips every line until one that starts with "@ ".
     */
    private static BufferedReader fromB;
    /**
     * Phone B's stdin. Each command is one line, flushed at once so B never waits on a buffer.
     */
    private static Writer toB;
    private static File config;

    @BeforeClass
    public static void startEmuServerAndPhones() throws Exception {
        // Binding port 0 lets the system pick a free loopback port. The socket is closed at once
        // so that EmuServer can bind the same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The emulated inquiry takes 11 s and a random delay unless told otherwise.
        config = File.createTempFile("bluecove-emu", ".properties");
        Files.write(config.toPath(), "deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n"
                .getBytes("UTF-8"));
        // The same four properties go to both child JVMs as -D options and, after the wait below,
        // into this JVM, so all three processes reach the emulator's RMI registry on the chosen
        // port.
        String[] stack = {"bluecove.stack=emulator", "bluecove.emu.rmiRegistryHost=localhost",
            "bluecove.emu.rmiRegistryPort=" + port, "java.rmi.server.hostname=127.0.0.1"};
        emuServer = java(stack, "-Dbluecove.emulator.properties=" + config,
                "com.intel.bluetooth.emu.EmuServer", "--port", "" + port).inheritIO().start();
        // Tries to connect every 100 ms for up to 20 s. The loop has no condition, so it ends only
        // by the break or by the AssertionError.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException notYet) {
                // A dead child fails the setup at once instead of waiting out the 20 s.
                if (System.currentTimeMillis() > end || !emuServer.isAlive()) {
                    throw new AssertionError("EmuServer does not listen on " + port, notYet);
                }
            }
        }
        // These are set only after EmuServer listens, so phone A's BlueCove uses the emulator too.
        // Each property holds a single '=', so split yields exactly a key and a value.
        for (String property : stack) {
            String[] pair = property.split("=");
            System.setProperty(pair[0], pair[1]);
        }
        // Stdout stays a pipe for the command protocol, while stderr goes to the test's console.
        phoneB = java(stack, "-Djava.awt.headless=true", "PhoneB")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        fromB = new BufferedReader(new InputStreamReader(phoneB.getInputStream(), "UTF-8"));
        toB = new OutputStreamWriter(phoneB.getOutputStream(), "UTF-8");
        // The menu command goes out before A moves to its own menu, so both phones reach their
        // main menus in parallel; answer then collects B's reply.
        send("menu");
        PhoneB.menu();
        answer();
    }

    /**
     * Builds a child command from this JVM's own java binary and classpath, then the properties as
     * -D options, then args, which may hold more JVM options ahead of the main class.
     */
    private static ProcessBuilder java(String[] properties, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command);
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Phone A stops before BlueCove shuts down and before the emulator is killed. Phone B gets
        // up to 10 s to act on quit before it is destroyed.
        GameRunner.stop();
        if (phoneB != null) {
            send("quit");
            if (!phoneB.waitFor(10, TimeUnit.SECONDS)) {
                phoneB.destroyForcibly();
            }
        }
        BlueCoveImpl.shutdown();
        if (emuServer != null) {
            emuServer.destroyForcibly().waitFor();
        }
        if (config != null) {
            config.delete();
        }
    }

    @Test(timeout = 90000)
    public void twoPhonesPlayOneMoveEachWayAndAKingHitEndsTheGameOnBoth() throws Exception {
        // The counts are read before the game, so the final checks hold whatever earlier tests
        // left. A gains a game and a loss (fields 4 and 6); B gains a game and a win (fields 4 and
        // 5).
        int[] statsA = stats(a());
        int[] statsB = stats(b("show"));
        host(1);
        join();
        // Field 3 of B's snapshot is its side. It is joined with A's side into one string so that
        // a single assertion covers both.
        assertEquals("side 0 hosts, side 1 joins", "0 1",
                Board.localSide + " " + b("show").split(" ")[3]);
        assertEquals("the joiner plays the host's layout", board(a()), board(b("show")));
        // A turns its pyramid on (5, 5) a quarter left, "MOVE555531"; B's phone plays the turn.
        GameRunner.press(GameRunner.right);
        GameRunner.press(GameRunner.fire);
        GameRunner.press('1');
        GameRunner.press(GameRunner.fire);
        // Checked on A straight after the fourth key, before waiting on B.
        assertEquals(3, Board.pieces[5][5].facing);
        // Both phones reaching "6 0 0" with equal boards shows that B has applied A's move.
        awaitBoth("B's turn", "6 0 0");
        // B steps its pyramid from (1, 0) to (1, 1); its laser, on both phones, hits A's king.
        b("keys UUUULLLLFRF");
        // Prefix "6 6" on both phones marks the game's end.
        awaitBoth("the game's end", "6 6");
        // The hit king is no longer the object on its own square, which is how its removal shows.
        assertNotSame("A's king is hit", Board.king0,
                Board.pieces[Board.king0.row][Board.king0.col]);
        statsA[0]++;
        statsA[2]++;
        assertArrayEquals("A: one more Bluetooth game, lost", statsA, stats(a()));
        statsB[0]++;
        statsB[1]++;
        assertArrayEquals("B: one more Bluetooth game, won", statsB, stats(b("show")));
    }

    /** What A sends in place of its move; B must refuse it and end the game on error screens. */
    @Test(timeout = 90000)
    public void aMoveOfTheReceiversSideOrAGarbledMoveIsRefused() throws Exception {
        // Side 1's pyramid (1, 0) to (1, 1) is a legal move, but not A's to send; "MOVE554520"
        // steps A's pyramid (5, 5) and turns it half round, which no local move does.
        for (String message : new String[] {"MOVE101120", "HELLO", "MOVE554520"}) {
            // Each message gets a fresh game, because the refusal ends the one before.
            host(1);
            join();
            // Queued on the host's server so that it goes out in place of a move.
            BluetoothServer.setPendingMessage(message);
            awaitB(message + " refused", "36");
            GameRunner.waitUntil("A's error screen", () -> Assets.screenState == 28);
        }
    }

    @Test(timeout = 90000)
    public void theOtherPhoneLeavingShowsTheErrorScreenAndNoHostShowsNoServer() throws Exception {
        host(1);
        join();
        // B's keys BDDF leave the game, and A then shows screen 33.
        b("keys BDDF");
        GameRunner.waitUntil("A's screen 33", () -> Assets.screenState == 33);
        // With no host, B's join ends on screen 34.
        b("join");
        awaitB("no server", "34");
        // A leaves the next game; a game after it starts with no leftover shutdown notice.
        host(1);
        join();
        // A leaves by BACK and the menu's row 2.
        GameRunner.press(GameRunner.BACK);
        GameRunner.select(2);
        awaitB("B's screen 33", "33");
        host(1);
        join();
    }

    @Test
    public void aLinkStoppedAndStartedRunsOneThreadAndKeepsEveryMessage() throws Exception {
        // A on its main menu: no game's link shares the server's static state.
        PhoneB.menu();
        // Start, stop, start. After a second, exactly one thread may have a frame in
        // BluetoothServer.run.
        BluetoothServer server = new BluetoothServer();
        server.start();
        server.stop();
        server.start();
        Thread.sleep(1000);
        // Class and method names are joined, so the filter matches frames of BluetoothServer.run.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays
                .stream(stack).anyMatch(f -> (f.getClassName() + f.getMethodName())
                .equals("BluetoothServerrun"))).count());
        server.stop();
        // server.thread turning null marks the server's end.
        GameRunner.waitUntil("the server to end", () -> server.thread == null);

        BluetoothClient client = new BluetoothClient();
        client.messages = new Vector();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The first byte written queues MOVE2 while MOVE1 is still being sent, so the wire must
        // hold both, in order.
        client.output = new DataOutputStream(new FilterOutputStream(sent) {
            @Override
            public void write(int b) throws IOException {
                if (sent.size() == 0) {
                    BluetoothClient.setPendingMessage("MOVE2");
                }
                super.write(b);
            }
        });
        // The input holds a single writeUTF message, SERVER_IDLE.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        new DataOutputStream(received).writeUTF("SERVER_IDLE");
        client.input = new DataInputStream(new ByteArrayInputStream(received.toByteArray()));
        BluetoothClient.setPendingMessage("MOVE1");
        // state and running are set by hand so that run starts as a connected client. run is
        // called on this thread, not started on a new one.
        BluetoothClient.state = 1;
        client.running = true;
        client.run();
        // readUTF reads back the length-prefixed frames that writeUTF wrote.
        DataInputStream wire = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        assertEquals("MOVE1", wire.readUTF());
        assertEquals("MOVE2", wire.readUTF());

        // The first size() call counts the elements and only then adds MOVE3, like a message
        // arriving during pollMessage. The count it returns still leaves MOVE3 out.
        client.messages = new Vector() {
            private boolean arrived;

            @Override
            public synchronized int size() {
                int count = super.size();
                if (!arrived) {
                    arrived = true;
                    addElement("MOVE3");
                }
                return count;
            }
        };
        client.messages.addElement("READY");
        assertEquals("READY", client.pollMessage());
        assertEquals("MOVE3", client.pollMessage());
    }

    /** Phone A: main menu, Bluetooth, create game, the layout, fire; waits for the other phone. */
    private static void host(int layout) {
        // PhoneB.menu() runs in this JVM, so it brings A to its main menu. Row 1 leads to state 22
        // and row 0 to state 14, the layout choice.
        PhoneB.menu();
        GameRunner.select(1);
        GameRunner.waitForState(22);
        GameRunner.select(0);
        GameRunner.waitForState(14);
        // Each right press moves on one layout, so layout 1 takes one press.
        for (int i = 0; i < layout; i++) {
            GameRunner.press(GameRunner.right);
        }
        GameRunner.press(GameRunner.fire);
        GameRunner.waitForState(25);
    }

    private static void join() throws Exception {
        b("join");
        // "6 0 1" on both phones marks both of them as in the game.
        awaitBoth("both phones in the game", "6 0 1");
    }

    /** Waits until both snapshots start with the prefix and show the same board. */
    private static void awaitBoth(String what, String prefix) throws Exception {
        // B's snapshot is taken first, and A must then match its board, so an older board still
        // shown on A does not pass.
        String b = awaitB(what, prefix);
        GameRunner.waitUntil(what + " on A", () -> a().startsWith(prefix + " ")
                && board(a()).equals(board(b)));
    }

    private static String awaitB(String what, String prefix) throws Exception {
        // Polls B every 100 ms for up to 30 s. The timeout message carries B's last snapshot.
        long end = System.currentTimeMillis() + 30000;
        String b = b("show");
        while (!b.startsWith(prefix + " ")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on B: " + b);
            }
            Thread.sleep(100);
            b = b("show");
        }
        return b;
    }

    private static String a() {
        // PhoneB.snapshot() runs in this JVM, so it describes phone A in the same format that B
        // returns.
        return PhoneB.snapshot();
    }

    private static String board(String snapshot) {
        return snapshot.substring(snapshot.lastIndexOf(' ') + 1);
    }

    /** Bluetooth games, wins, losses. */
    private static int[] stats(String snapshot) {
        String[] fields = snapshot.split(" ");
        // A snapshot whose fields 4 to 6 are 3, 1 and 2 gives {3, 1, 2}.
        return new int[] {Integer.parseInt(fields[4]), Integer.parseInt(fields[5]),
            Integer.parseInt(fields[6])};
    }

    /** One command to phone B; its answer, B's snapshot. */
    private static String b(String command) throws IOException {
        send(command);
        return answer();
    }

    private static void send(String command) throws IOException {
        toB.write(command + "\n");
        toB.flush();
    }

    private static String answer() throws IOException {
        // Lines without the "@ " mark are skipped. "@ fault" fails the test with B's line, and end
        // of stream means B has exited.
        for (String line; (line = fromB.readLine()) != null; ) {
            if (line.startsWith("@ fault")) {
                throw new AssertionError("phone B: " + line);
            }
            if (line.startsWith("@ ")) {
                return line.substring(2);
            }
        }
        throw new AssertionError("phone B has ended");
    }
}
