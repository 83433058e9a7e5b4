/*
 * Keeps one MMAPI Player per track in static arrays filled in load order, with currentIndex naming
 * the track that play and stop act on. allocate must run before loadTrack, which reads each MIDI
 * file through Resources, builds a realized and prefetched player and then drops the bytes. A
 * track whose player cannot be built leaves a null slot, which play and stop then skip.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer {

    private static boolean enabled = true;
    private static Player[] players;
    private static int currentIndex = 0;
    private static int count = 0;
    private static String[] paths;
    private static int[] positions;
    private static int[] loopCounts;
    private static byte[][] midiData;

    public static final void allocate(int size) {
        players = new Player[size];
        paths = new String[size];
        positions = new int[size];
        loopCounts = new int[size];
        midiData = new byte[size][0];
    }

    /**
     * Fills the next free slot; calls beyond the size given to allocate run past the arrays.
     */
    public static final void loadTrack(String name, int dummy, int loops) {
        String path = name + ".mid";
        paths[count] = path;
        positions[count] = 0;
        loopCounts[count] = loops;
        midiData[count] = Resources.readBytes(path);
        players[count] = createPlayer(count, 0, loops);
        // The bytes are needed only to build the player, so the slot is cleared once the player
        // exists.
        midiData[count] = null;
        count++;
    }

    private static Player createPlayer(int index, int type, int loops) {
        Player player = null;
        InputStream stream = new ByteArrayInputStream(midiData[index]);
        try {
            // loadTrack passes type 0, so its tracks are created as audio/midi; a type with no
            // case leaves the player null.
            switch (type) {
                case 1:
                case 0:
                    player = Manager.createPlayer(stream, "audio/midi");
                    break;
                case 2:
                    player = Manager.createPlayer(stream, "audio/sp-midi");
                    break;
                case 3:
                    player = Manager.createPlayer(stream, "audio/x-wav");
                    break;
                case 10:
                    player = Manager.createPlayer(stream, "audio/mp3");
                    break;
                case 4:
                    player = Manager.createPlayer(stream, "audio/amr");
                    break;
                default:
                    break;
            }
            if (player != null) {
                // The loop count is set before the player is ever started, which MMAPI requires,
                // and prefetch readies it for start.
                player.realize();
                player.setLoopCount(loops);
                player.prefetch();
            }
        } catch (Exception e) {
            player = null;
        }
        try {
            stream.close();
        } catch (Exception ignored) {
        }
        return player;
    }

    public static final void play(int index) {
        if (!enabled || players == null) {
            return;
        }
        // A track already playing in this slot is not restarted.
        if (index != currentIndex || players[index] == null || players[index].getState() != Player.STARTED) {
            // The current track stops first; the index is range checked only after that.
            stop();
            if (index < 0 || index >= players.length || players[index] == null) {
                return;
            }
            try {
                currentIndex = index;
                players[index].start();
            } catch (Exception ignored) {
            }
        }
    }

    public static final void stop() {
        // Only the player at currentIndex is stopped, and currentIndex keeps its value, so the
        // next play of that index calls start on the stopped player again.
        if (players == null || players.length <= 0 || currentIndex < 0 || players[currentIndex] == null) {
            return;
        }
        try {
            players[currentIndex].stop();
        } catch (Exception ignored) {
        }
    }

    public static final void setEnabled(boolean enabled) {
        SoundPlayer.enabled = enabled;
    }
}
