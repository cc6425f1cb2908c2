import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one MIDI track at a time from byte buffers that are read into memory once at construction.
 * Requests are queued and only started from update().
 */
public final class MidiPlayer
implements PlayerListener {
    private Player player;
    private static String[] trackPaths = new String[]{"/audio/ACIERTO.MID", "/audio/ACIERTO_1.mid", "/audio/bip_7.mid", "/audio/CREDITOS.mid", "/audio/EXPLOSION.mid", "/audio/INTRO.MID", "/audio/LASER.mid", "/audio/APARICION_TABLERO_1.mid", "/audio/APARICION_TABLERO_2.mid", "/audio/APARICION_TABLERO_3.mid", "/audio/APARICION_TABLERO_4.mid", "/audio/APARICION_TABLERO_5.mid", "/audio/APARICION_TABLERO_6.mid", "/audio/ACEPTAR.mid", "/audio/ICONO_BUSCADOR.mid"};
    public static byte[][] trackData;
    public static int trackCount;
    private boolean pending = false;
    private int pendingTrack;
    private int currentTrack;
    public boolean waitingForGame = false;

    static {
        int[] trackDurations = new int[]{1200, 1000, 300, 10000, 5600, 10000, 2000, 4000, 4000, 4000, 4000, 4000, 4000, 2000, 2000};
    }

    public MidiPlayer() {
        trackCount = trackPaths.length;
        this.loadTracks();
    }

    public final void playerUpdate(Player player, String string, Object object) {
        try {
            if (string.equals("endOfMedia") || string.equals("error")) {
                this.stopPlayer();
            } else if (string.equals("closed")) {
                // empty if block
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    private void loadTracks() {
        trackData = new byte[trackCount][];
        try {
            int n = 0;
            while (n < trackCount) {
                InputStream inputStream = this.getClass().getResourceAsStream(trackPaths[n]);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] byArray = new byte[40];
                int n2 = 0;
                // Reads in 40-byte chunks until end of stream. A failed read, or a missing
                // resource whose null stream throws, ends the track with the bytes read so far.
                while (n2 != -1) {
                    Thread.yield();
                    int n3 = 0;
                    while (n3 < 40) {
                        byArray[n3] = 0;
                        ++n3;
                    }
                    try {
                        n2 = inputStream.read(byArray, 0, 40);
                    }
                    catch (Exception exception) {
                        n2 = -1;
                    }
                    if (n2 == -1) continue;
                    byteArrayOutputStream.write(byArray, 0, n2);
                }
                try {
                    inputStream.close();
                }
                catch (Exception exception) {}
                MidiPlayer.trackData[n] = byteArrayOutputStream.toByteArray();
                ++n;
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void update() {
        // While waitingForGame is set and Assets.isBusy() is false, every queued request except
        // track 4 is dropped.
        if (this.waitingForGame) {
            if (!Assets.isBusy()) {
                if (this.pending && this.pendingTrack != 4) {
                    this.pending = false;
                }
                return;
            }
            this.waitingForGame = false;
        }
        if (this.pending) {
            this.pending = false;
            this.playTrack(this.pendingTrack);
        }
    }

    private void prepareTrack(int n) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(trackData[n]);
            this.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            this.player.realize();
            // The state 200 is REALIZED. The yield only gives the player a chance to finish; it
            // does not wait for it.
            if (this.player.getState() != 200) {
                Thread.yield();
            }
            byteArrayInputStream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void requestTrack(int n) {
        if (n != -1) {
            this.pending = true;
            this.pendingTrack = n;
        }
    }

    private void playTrack(int n) {
        // A sound setting of 1 suppresses all playback.
        if (Assets.menuChoice == 1 || n < 0 || n >= trackCount) {
            return;
        }
        // While track 5 holds a live player, it is never interrupted. The listener's stopPlayer at
        // end of media is what clears it.
        if (this.currentTrack == 5 && this.player != null) {
            return;
        }
        try {
            if (this.player != null) {
                this.stopPlayer();
            }
            this.prepareTrack(n);
            if (this.player != null) {
                this.player.addPlayerListener(this);
                if (this.player.getState() != 300) {
                    this.player.prefetch();
                }
                this.player.start();
                this.currentTrack = n;
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Steps the player down through STARTED (400), PREFETCHED (300) and REALIZED (200) to close.
     * On any failure it force-closes, and the player is always set to null at the end.
     */
    public final void stopPlayer() {
        if (this.player != null) {
            try {
                try {
                    this.player.removePlayerListener(this);
                    if (this.player.getState() == 400) {
                        this.player.stop();
                        if (this.player.getState() != 300) {
                            Thread.yield();
                        }
                    }
                    if (this.player.getState() == 300) {
                        this.player.deallocate();
                        if (this.player.getState() != 200) {
                            Thread.yield();
                        }
                    }
                    if (this.player.getState() == 200) {
                        this.player.close();
                        if (this.player.getState() != 0) {
                            Thread.yield();
                        }
                    }
                }
                catch (Exception exception) {
                    if (this.player != null) {
                        this.player.close();
                    }
                    if (this.player != null) {
                        this.player = null;
                    }
                    return;
                }
            }
            finally {
                if (this.player != null) {
                    this.player = null;
                }
            }
        }
    }
}
