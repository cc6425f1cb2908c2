/*
 * Plays short MIDI tracks through the Mobile Media API. The constructor reads every file in
 * trackPaths into memory once, and each playback builds a fresh Player from those bytes.
 * requestTrack() only records one pending index and update() starts it, so a later request
 * replaces an earlier one that has not started yet. A player that ends or fails is released by
 * playerUpdate(), which calls stopPlayer() to step it down and drop it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer
implements PlayerListener {
    private Player player;
    /**
     * Track numbers passed to requestTrack() are indexes into this array.
     */
    private static String[] trackPaths = new String[]{"/audio/ACIERTO.MID", "/audio/ACIERTO_1.mid", "/audio/bip_7.mid", "/audio/CREDITOS.mid", "/audio/EXPLOSION.mid", "/audio/INTRO.MID", "/audio/LASER.mid", "/audio/APARICION_TABLERO_1.mid", "/audio/APARICION_TABLERO_2.mid", "/audio/APARICION_TABLERO_3.mid", "/audio/APARICION_TABLERO_4.mid", "/audio/APARICION_TABLERO_5.mid", "/audio/APARICION_TABLERO_6.mid", "/audio/ACEPTAR.mid", "/audio/ICONO_BUSCADOR.mid"};
    public static byte[][] trackData;
    public static int trackCount;
    /**
     * Together with pendingTrack, forms a one-slot request queue that requestTrack() fills and
     * update() empties.
     */
    private boolean pending = false;
    private int pendingTrack;
    private int currentTrack;
    /**
     * While true, update() drops or defers requests as noted there; update() clears it once
     * Assets.isPlayingHits() returns true.
     */
    public boolean waitingForHits = false;

    public MidiPlayer() {
        trackCount = trackPaths.length;
        this.loadTracks();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // Releasing the player here also lets playTrack() accept new tracks after track 5
            // ends.
            if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) {
                this.stopPlayer();
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    private void loadTracks() {
        // Allocated before loading, so an exception that ends the outer loop leaves later tracks
        // null.
        trackData = new byte[trackCount][];
        try {
            int track = 0;
            while (track < trackCount) {
                InputStream inputStream = this.getClass().getResourceAsStream(trackPaths[track]);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[40];
                int count = 0;
                // Reads in 40-byte chunks until end of stream. A failed read, or a missing
                // resource whose null stream throws, ends the track with the bytes read so far.
                while (count != -1) {
                    // Yields between chunks so other threads keep running during the load.
                    Thread.yield();
                    int index = 0;
                    while (index < 40) {
                        buffer[index] = 0;
                        ++index;
                    }
                    try {
                        count = inputStream.read(buffer, 0, 40);
                    }
                    catch (Exception exception) {
                        count = -1;
                    }
                    if (count == -1) continue;
                    byteArrayOutputStream.write(buffer, 0, count);
                }
                try {
                    inputStream.close();
                }
                catch (Exception exception) {}
                // A missing resource gives an empty array here.
                MidiPlayer.trackData[track] = byteArrayOutputStream.toByteArray();
                ++track;
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void update() {
        // While waitingForHits is set and Assets.isPlayingHits() is false, every queued request
        // except track 4 is dropped.
        if (this.waitingForHits) {
            if (!Assets.isPlayingHits()) {
                if (this.pending && this.pendingTrack != 4) {
                    this.pending = false;
                }
                return;
            }
            // The pending request then plays below.
            this.waitingForHits = false;
        }
        if (this.pending) {
            this.pending = false;
            this.playTrack(this.pendingTrack);
        }
    }

    private void prepareTrack(int track) {
        try {
            // Each playback gets a new Player over the cached bytes, so a track replays without
            // reading resources again.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(trackData[track]);
            this.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            this.player.realize();
            if (this.player.getState() != Player.REALIZED) {
                Thread.yield();
            }
            byteArrayInputStream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void requestTrack(int track) {
        if (track != -1) {
            this.pending = true;
            this.pendingTrack = track;
        }
    }

    private void playTrack(int track) {
        // A sound setting of 1 or an index outside trackPaths makes the request a no-op.
        if (Assets.soundSetting == 1 || track < 0 || track >= trackCount) {
            return;
        }
        // While track 5 holds a player, other requests are ignored until it ends and
        // playerUpdate() releases it.
        if (this.currentTrack == 5 && this.player != null) {
            return;
        }
        try {
            if (this.player != null) {
                // Only one player exists at a time, so the previous one is stopped first.
                this.stopPlayer();
            }
            this.prepareTrack(track);
            if (this.player != null) {
                this.player.addPlayerListener(this);
                // Prefetches only if realize did not already leave the player prefetched.
                if (this.player.getState() != Player.PREFETCHED) {
                    this.player.prefetch();
                }
                this.player.start();
                // Recorded only after start succeeds; the track 5 check reads it.
                this.currentTrack = track;
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void stopPlayer() {
        if (this.player != null) {
            try {
                try {
                    this.player.removePlayerListener(this);
                    // Steps down one state at a time, from started to prefetched to realized to
                    // closed, and each check reads the state left by the step before.
                    if (this.player.getState() == Player.STARTED) {
                        this.player.stop();
                        if (this.player.getState() != Player.PREFETCHED) {
                            Thread.yield();
                        }
                    }
                    if (this.player.getState() == Player.PREFETCHED) {
                        this.player.deallocate();
                        if (this.player.getState() != Player.REALIZED) {
                            Thread.yield();
                        }
                    }
                    if (this.player.getState() == Player.REALIZED) {
                        this.player.close();
                        if (this.player.getState() != Player.CLOSED) {
                            Thread.yield();
                        }
                    }
                }
                catch (Exception exception) {
                    // On a failure the player is closed directly.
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
                // The reference is dropped in every case, so the next playTrack() creates a new
                // player.
                if (this.player != null) {
                    this.player = null;
                }
            }
        }
    }
}
