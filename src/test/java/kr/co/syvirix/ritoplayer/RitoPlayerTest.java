/*
 * Drives RitoPlayer end to end on small sample files under Robolectric, with Host counting decoded
 * frames and AudioTrack bytes. Each test sets the output targets, opens a URL and advances the
 * clock. It then checks the video size, the frames, the audio bytes or logs, and stops the player.
 * The tests cover the output targets and their order, a URL that cannot be opened, what stop ends,
 * the pts-debug log, sending PCM to an audio-out callback, several players with their own indexes,
 * and live play from a named pipe.
 */
package kr.co.syvirix.ritoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library's jobs, each through RitoPlayer and rplayer-lib on a small sample. */
@RunWith(RobolectricTestRunner.class)
public class RitoPlayerTest {
    /**
     * Discards every notice, for tests that check no callbacks.
     */
    private static final RitoPlayer.playerNotify NO_NOTIFY = (code, data) -> { };

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * init() runs before the Surface is set; each test passes its own index and opens its URL with
     * the same index.
     */
    private static RitoPlayer playerOntoSurface(int index) {
        RitoPlayer player = new RitoPlayer(NO_NOTIFY, index);
        player.init();
        player.mSurface = new Surface(new SurfaceTexture(0));
        return player;
    }

    @Test
    public void openUrlOntoASurfaceDecodesVideoAndPlaysAudio() throws Exception {
        RitoPlayer player = playerOntoSurface(1);
        // Both a Surface and a TextureView are set, and the assertSame below shows that the
        // Surface is the one used.
        player.mTextureView = new TextureView(RuntimeEnvironment.getApplication());
        player.openUrl(1, Host.SAMPLES + "b.ts");
        Host.play(1000);
        assertEquals(96, player.mVideoDecoder.mWidth);
        assertEquals(64, player.mVideoDecoder.mHeight);
        assertSame(player.mSurface, player.mVideoDecoder.mSurface);
        assertNotNull(player.mAudioDecoder);
        assertTrue(Host.frames.get() >= 5);
        assertTrue(Host.audioBytes.get() > 0);
        player.stop();
    }

    @Test
    public void anUnopenableUrlStartsNoDecoder() throws Exception {
        RitoPlayer player = playerOntoSurface(2);
        player.openUrl(2, Host.SAMPLES + "missing.mp4");
        Host.play(300);
        assertNull(player.mVideoDecoder);
        assertNull(player.mAudioDecoder);
        assertNull(player.mSTCManager);
    }

    @Test
    public void outputTargets() throws Exception {
        // No target: no video decoder is kept, and the audio plays to the end of a stream whose
        // unread video would fill its queue.
        RitoPlayer player = new RitoPlayer(NO_NOTIFY, 3);
        player.openUrl(3, Host.SAMPLES + "c.ts");
        Host.play(4500);
        assertNull(player.mVideoDecoder);
        assertEquals(0, Host.frames.get());
        // More than 3.5 × 44100 × 4 = 617400 bytes must reach AudioTrack within 4500 ms of clock.
        assertTrue(Host.audioBytes.get() > 3.5 * 44100 * 4);
        player.stop();

        // A TextureView is used when no Surface or SurfaceView is given.
        TextureView textureView = new TextureView(RuntimeEnvironment.getApplication());
        // The view is given a SurfaceTexture so it already has one when the player opens the URL.
        textureView.setSurfaceTexture(new SurfaceTexture(0));
        player.mTextureView = textureView;
        // The same player is reused after stop, with a new URL.
        player.openUrl(3, Host.SAMPLES + "a.mp4");
        Host.play(500);
        assertNotNull(player.mVideoDecoder.mSurface);
        assertTrue(Host.frames.get() > 0);
        player.stop();
    }

    @Test
    public void stopEndsTheDecodersTheStcAndNativePlayback() throws Exception {
        RitoPlayer player = playerOntoSurface(4);
        player.openUrl(4, Host.SAMPLES + "b.ts");
        // Waits until both video frames and audio bytes flow, so the threads taken below are all
        // running.
        assertTrue(Host.playUntil(() -> Host.frames.get() > 0 && Host.audioBytes.get() > 0, 1500, 5));
        Thread[] threads = {player.mVideoDecoder, player.mAudioDecoder, player.mSTCManager};
        player.stop();
        Host.assertEnded(threads);
        // Counts are captured after stop; 1000 more ms of clock must leave both unchanged.
        int frames = Host.frames.get();
        long audioBytes = Host.audioBytes.get();
        Host.play(1000);
        assertEquals(frames, Host.frames.get());
        assertEquals(audioBytes, Host.audioBytes.get());
        assertEquals(0, player.getVideoStreamData(4, ByteBuffer.allocateDirect(4096)));
    }

    /**
     * Collects the signed number after "DisplayPTS : " in each such RitoPlayer log message, in
     * logged order.
     */
    private static List<Long> displayedPts() {
        return ShadowLog.getLogsForTag(RitoPlayer.TAG).stream().filter(log -> log.msg.startsWith("DisplayPTS : "))
                .map(log -> Long.parseLong(log.msg.replaceAll("DisplayPTS : (-?\\d+),.*", "$1")))
                .collect(Collectors.toList());
    }

    @Test
    public void ptsDebugLogsEachDisplayedFrameInPtsOrder() throws Exception {
        RitoPlayer player = playerOntoSurface(5);
        player.setAttribute("pts-debug", "1");
        player.openUrl(5, Host.SAMPLES + "a.mp4");
        Host.play(1000);
        player.stop();
        List<Long> pts = displayedPts();
        assertTrue(pts.size() >= 5);
        for (int i = 1; i < pts.size(); i++) {
            assertTrue(pts.get(i) >= pts.get(i - 1));
        }

        // With pts-debug set to "0" the second run adds no DisplayPTS lines, so the count stays as
        // before.
        player.setAttribute("pts-debug", "0");
        player.openUrl(5, Host.SAMPLES + "a.mp4");
        Host.play(500);
        player.stop();
        assertEquals(pts.size(), displayedPts().size());
    }

    @Test
    public void audioOutGetsThePcmInsteadOfAnAudioTrack() throws Exception {
        AtomicLong received = new AtomicLong();
        RitoPlayer player = playerOntoSurface(6);
        player.setAudioDirection(RitoPlayer.AUDIO_OUT_DIRECTION_AOUT);
        // Counts the smaller of the array length and the reported length for each call.
        player.setAudioOut((data, length) -> received.addAndGet(Math.min(data.length, length)));
        player.openUrl(6, Host.SAMPLES + "a.mp4");
        Host.play(1000);
        player.stop();
        assertTrue(received.get() > 44100 * 4);
        // Nothing reaches AudioTrack while the audio goes to the callback.
        assertEquals(0, Host.audioBytes.get());
    }

    @Test
    public void severalPlayersPlayTheirOwnUrls() throws Exception {
        // This player is built without an index and opened with index 0, next to one with index 7.
        RitoPlayer first = new RitoPlayer(NO_NOTIFY);
        RitoPlayer second = new RitoPlayer(NO_NOTIFY, 7);
        first.mSurface = new Surface(new SurfaceTexture(0));
        second.mSurface = new Surface(new SurfaceTexture(0));
        first.openUrl(0, Host.SAMPLES + "a.mp4");
        second.openUrl(7, Host.SAMPLES + "b.ts");
        Host.play(1000);
        assertEquals(64, first.mVideoDecoder.mWidth);
        assertEquals(96, second.mVideoDecoder.mWidth);
        // Each index reports its own video PTS.
        assertTrue(first.getVideoStreamPts(0) > 0);
        assertTrue(second.getVideoStreamPts(7) > 0);
        first.stop();
        second.stop();
    }

    @Test
    public void aLiveStreamJumpsTheStcToItsVideo() throws Exception {
        // A pipe has no duration; its video starts 1.5 s after its audio, and the clock stands still.
        Path pipe = Paths.get("target/live.ts");
        Files.deleteIfExists(pipe);
        // mkfifo creates a named pipe. The writer thread's FileOutputStream open blocks until the
        // player opens the pipe for reading.
        new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
        new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe.toFile())) {
                Files.copy(Paths.get(Host.SAMPLES + "c.ts"), out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        RitoPlayer player = playerOntoSurface(8);
        player.openUrl(8, pipe.toString());
        // Waits in real time without advancing the clock, so the STC can only have reached its
        // value by jumping.
        Thread.sleep(1500);
        assertTrue(player.mIsLivePlay);
        // An STC of at least 1400 ms puts the jump close to the 1.5 s offset of the stream's
        // video.
        assertTrue(player.mSTCManager.getCurrentSTC() >= 1400);
        player.stop();
    }
}
