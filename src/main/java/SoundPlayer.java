/*
 * Wraps one MIDI resource in a javax.microedition.media Player, which the constructor creates,
 * realizes and prefetches once, and which play and stop then start or halt. When createPlayer
 * throws, player stays null, so play and stop return at once. Any failure from start or stop is
 * logged and then dropped.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * SoundPlayer — 音乐 / Plays one MIDI resource through javax.microedition.media. Without sound
 * support the game goes on in silence.
 */
public class SoundPlayer {
    Player player = null;

    public SoundPlayer(String resource) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            Define.log("sound:" + resource + " is load failed.");
        }
    }

    public void play(boolean loop) {
        if (player == null) {
            return;
        }
        try {
            // In this API a loop count of -1 repeats without end, and 1 plays the resource once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            Define.log("sound: play failed.");
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            Define.log("sound: stop failed.");
        }
    }
}
