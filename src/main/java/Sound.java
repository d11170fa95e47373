/*
 * Plays the game's tracks through MMAPI. Track n is the MIDI resource "s" plus n; the menu track
 * (GameCanvas.menuSound) loops. Without an audio device the player cannot be made, and the game
 * then runs silent.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {
    public static Player player;
    static int track = -1;

    // Prepares the menu track, which is the first one asked for.
    public static void open(GameCanvas canvas) {
        load(GameCanvas.menuSound);
    }

    // Replaces whatever plays with the given track, from its start. A player that closed itself
    // when its tune ended is made again.
    public static void play(int number) {
        if (player == null || track != number || player.getState() == Player.CLOSED) {
            load(number);
        }
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0L);
            player.setLoopCount(number == GameCanvas.menuSound ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public static void release() {
        if (player != null) {
            player.close();
        }
        player = null;
        track = -1;
    }

    private static void load(int number) {
        release();
        try {
            byte[] data = MenuScreen.readResource("s" + number, 0, -1);
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.prefetch();
            track = number;
        } catch (Exception e) {
            release();
        }
    }
}
