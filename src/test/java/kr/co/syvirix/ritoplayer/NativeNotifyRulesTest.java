/*
 * Feeds CODEC_INFO payloads straight into nativeNotify and checks the fields each payload sets. A
 * VIDEO_ or AUDIO_ key counts only after the INFO_DATA line that names its kind. The audio
 * duration is used only when the video gave none, and a duration of 0 or above 100000000 ms means
 * live play. The tests also check when the STC reports an end of stream, that a low timebase
 * denominator leaves the video decoder running, and that a decoder whose codec refuses the format
 * still ends as stopped. Each player gets a Surface before its first payload, and every player
 * made here is stopped after each test.
 */
package kr.co.syvirix.ritoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** The rules that nativeNotify applies to CODEC_INFO payloads, and the STC's end of stream. */
@RunWith(RobolectricTestRunner.class)
public class NativeNotifyRulesTest {
    /**
     * Every player built through player() is kept here so tearDown can stop it, even when an
     * assertion fails.
     */
    private final List<RitoPlayer> players = new ArrayList<>();
    /**
     * Incremented on every notify callback whatever its code, so the end-of-stream test relies on
     * no other notice arriving.
     */
    private final AtomicInteger eos = new AtomicInteger();

    @After
    public void tearDown() {
        players.forEach(RitoPlayer::stop);
    }

    private static void codecInfo(RitoPlayer player, String... lines) {
        // Joins the lines with CRLF into one payload; the first argument passed is always 0.
        player.nativeNotify(0, RitoPlayer.NOTIFY_CODE_CODEC_INFO, String.join("\r\n", lines));
    }

    private RitoPlayer player(String... lines) {
        // 10 plus the count of players made so far gives each player in a test a different index.
        RitoPlayer player = new RitoPlayer((code, data) -> eos.incrementAndGet(), 10 + players.size());
        player.mSurface = new Surface(new SurfaceTexture(0));
        players.add(player);
        codecInfo(player, lines);
        return player;
    }

    private RitoPlayer video(long durationMSec) {
        return player("INFO_DATA=VIDEO", "VIDEO_CODEC=h264", "VIDEO_TIMEBASE_DEN=90000",
                "VIDEO_DURATION_MSEC=" + durationMSec);
    }

    @Test
    public void videoFieldsAreReadOnlyAfterInfoDataVideo() {
        // Width and duration come before INFO_DATA=VIDEO and stay 0, while the height, which comes
        // after it, is read as 240.
        RitoPlayer player = player("VIDEO_WIDTH=320", "VIDEO_DURATION_MSEC=5000", "INFO_DATA=VIDEO",
                "VIDEO_CODEC=h264", "VIDEO_HEIGHT=240", "VIDEO_TIMEBASE_DEN=90000");
        assertEquals(0, player.mVideoDecoder.mWidth);
        assertEquals(240, player.mVideoDecoder.mHeight);
        assertEquals(0, player.mDurationMSec);
    }

    @Test
    public void audioDurationIsUsedOnlyWhenVideoGaveNone() {
        // With a video duration of 3000 the audio's 5000 is ignored; with a video duration of 0
        // the audio's 5000 is used.
        RitoPlayer withVideoDuration = video(3000);
        codecInfo(withVideoDuration, "INFO_DATA=AUDIO", "AUDIO_DURATION_MSEC=5000");
        assertEquals(3000, withVideoDuration.mDurationMSec);

        RitoPlayer withoutVideoDuration = video(0);
        codecInfo(withoutVideoDuration, "INFO_DATA=AUDIO", "AUDIO_DURATION_MSEC=5000");
        assertEquals(5000, withoutVideoDuration.mDurationMSec);
    }

    @Test
    public void aDurationOf0OrAbove100000000MsIsLive() {
        // The limit is inclusive: 100000000 ms is not live, while 0 and 100000001 ms are.
        assertTrue(video(0).mIsLivePlay);
        assertFalse(video(100000000).mIsLivePlay);
        assertTrue(video(100000001).mIsLivePlay);
    }

    @Test
    public void eosIsNotifiedOnceAndOnlyForADurationAbove0() throws Exception {
        // A 0 ms duration gives no notice within 1000 ms of clock. A 300 ms duration gives exactly
        // one, not one per STC tick.
        player("INFO_DATA=AUDIO", "AUDIO_DURATION_MSEC=0");
        Host.play(1000);
        assertEquals(0, eos.get());

        player("INFO_DATA=AUDIO", "AUDIO_DURATION_MSEC=300");
        Host.play(1000);
        assertEquals(1, eos.get());
    }

    @Test
    public void aTimebaseDenominatorBelow1000KeepsTheVideoDecoderRunning() throws Exception {
        RitoPlayer player = player("INFO_DATA=VIDEO", "VIDEO_CODEC=h264", "VIDEO_TIMEBASE_DEN=600");
        Host.play(300);
        assertTrue(player.mVideoDecoder.isAlive());
    }

    @Test
    public void aDecoderThatRefusesTheFormatStillEndsAsStopped() throws Exception {
        // As a device's codec list does for a format it has no decoder for.
        ShadowMediaCodec.addDecoder("mpeg2video", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("no decoder for " + format.getString(MediaFormat.KEY_MIME));
                    }
                }));
        RitoPlayer.VideoDecoder decoder = player("INFO_DATA=VIDEO", "VIDEO_CODEC=mpeg2video").mVideoDecoder;
        decoder.join(1000);
        assertTrue(decoder.isStopped());
    }
}
