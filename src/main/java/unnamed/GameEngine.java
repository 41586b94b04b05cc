/*
 * Plays MIDI music with MMAPI and remembers the last request so it can be replayed. play() records
 * the track and loop count, and unless muted it closes any old player and builds one from
 * "/<index>.mid". It then realizes and prefetches the player, applies the stored volume and starts
 * it. stop() takes the player down through stop, deallocate and close. A volume of 0 mutes, which
 * stops playback, and raising the volume from 0 calls resume(), which replays the remembered
 * track. Player events are received but ignored.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameEngine implements PlayerListener {
    private boolean muted;
    private int volume;
    private static GameEngine instance;
    private int currentTrack;
    private int loopCount;
    private Player player = null;
    private VolumeControl volumeControl = null;
    private static String[] mimeTypes = {
            "audio/midi",
            "audio/midi",
            "audio/midi",
            "audio/midi",
            "audio/midi",
            "audio/midi",
            "audio/midi"
    };

    public GameEngine() {
        // The static instance is replaced on each construction, and play registers that last-built
        // engine as the player listener.
        instance = this;
        volume = 100;
        currentTrack = -1;
        loopCount = -1;
        muted = false;
    }

    /**
     * *
     * 停止正在播放的聲音
     */
    public final void stop() {
        try {
            if (player != null) {
                // Stopping first drops a started player to PREFETCHED, so it is then deallocated
                // before close().
                if (player.getState() == Player.STARTED)
                    player.stop();
                if (player.getState() == Player.PREFETCHED)
                    player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * *
     * 設定音量
     *
     * @param vol 音量
     */
    public final void setVolume(int vol) {
        // Out-of-range levels are clamped, so 150 becomes 100 and -5 becomes 0.
        if (vol > 100) {
            vol = 100;
        }
        if (vol < 0) {
            vol = 0;
        }
        int lastVolume = volume;
        volume = vol;
        System.out.println("vol=" + vol);
        if (player != null && volumeControl != null) {
            volumeControl.setLevel(vol);
        }
        // Mute follows the level, and setMuted(true) stops and drops the player just given the new
        // level.
        if (vol == 0) {
            setMuted(true);
        } else {
            setMuted(false);
        }
        // Going from 0 to, say, 40 unmutes and then replays through resume, because nothing was
        // playing while muted.
        if (vol != 0 && lastVolume == 0) {
            resume();
        }
    }

    /**
     * *
     * 播放聲音
     *
     * @param trackIndex 音軌索引
     * @param loopTimes  循環次數
     */
    public final void play(int trackIndex, int loopTimes) {
        // Track and loop count are stored before the early returns, so a muted or skipped request
        // can still be replayed later by resume.
        currentTrack = trackIndex;
        loopCount = loopTimes;
        if (currentTrack == -1) {
            return;
        }
        if (muted) {
            return;
        }
        stop();
        try {
            // The index also selects the MIME type, so only 0 to 6 are accepted, and any other
            // index ends in the catch below with no player.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + trackIndex + ".mid"), mimeTypes[trackIndex]);
            //緩衝
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            player.addPlayerListener(instance);
            player.setLoopCount(loopTimes);
            volumeControl = null;
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            System.out.println("sound:" + e.toString());
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * *
     * 是否靜音，若是靜音就停止播放
     *
     * @param isMuted 是否靜音
     */
    public final void setMuted(boolean isMuted) {
        muted = isMuted;
        System.out.println("set mute=" + muted);
        if (muted) {
            stop();
        }
    }

    /**
     * *
     * 初始化
     */
    public final void reset() {
        currentTrack = -1;
        loopCount = -1;
        stop();
    }

    /**
     * *
     * 再開
     */
    public final void resume() {
        // Only a track requested with loop count -1, which MMAPI plays without end, is restarted.
        // After reset(), this calls play(-1, -1), which returns at once.
        if (loopCount == -1) {
            play(currentTrack, loopCount);
        }
    }
}
