package kr.co.syvirix.ritoplayer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

/** The host's part under Robolectric: decoders that count the frames they get, a count of the bytes
 *  that reach AudioTrack, and a clock that moves. */
class Host {
    static final String SAMPLES = "src/test/resources/samples/";
    static final AtomicInteger frames = new AtomicInteger();
    static final AtomicLong audioBytes = new AtomicLong();

    static void install() {
        // The counters are static, so each test starts them again at zero.
        frames.set(0);
        audioBytes.set(0);
        // Robolectric's MediaCodec hands out 512-byte input buffers unless a decoder is registered.
        ShadowMediaCodec.CodecConfig counting = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            // An empty input buffer adds no frame.
            if (in.hasRemaining()) {
                frames.incrementAndGet();
            }
            out.put(in);
        });
        // Only video types are registered, so frames counts video input alone.
        for (String type : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
                MediaFormat.MIMETYPE_VIDEO_MPEG4}) {
            ShadowMediaCodec.addDecoder(type, counting);
        }
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
    }

    /** Moves the clock, which the STC reads, at speed times real time, idling the main looper, until
     *  done or millis have passed; tells whether done. */
    static boolean playUntil(BooleanSupplier done, long millis, int speed) throws InterruptedException {
        long start = System.nanoTime();
        for (long moved = 0; moved < millis && !done.getAsBoolean(); ) {
            Thread.sleep(2);
            // The target is real elapsed ms times speed, capped at millis. For example, at speed 5
            // after 40 ms the target is 200 ms, and with 180 already moved the step is 20.
            long step = Math.min(millis, (System.nanoTime() - start) / 1000000 * speed) - moved;
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            moved += step;
            // Runs what was posted to the main looper up to the new clock time.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asked again so that a condition met by the last step still counts.
        return done.getAsBoolean();
    }

    static void play(long millis) throws InterruptedException {
        playUntil(() -> false, millis, 5);
    }

    /** Asserts that each thread, a player's decoders and STC, ends within a second. */
    static void assertEnded(Thread... threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Waits at most 1000 ms per thread, so the limits add up across threads.
            thread.join(1000);
            assertFalse(thread.isAlive());
        }
    }
}
