/*
 * Launches MainActivity with two sample URLs and checks how it moves from the first stream to the
 * second. After the first stream's end notice, the second stream's 96-wide video decodes new
 * frames for 1500 ms of clock without a second notice, and that notice comes only when the second
 * stream ends too.
 */
package kr.co.syvirix.ritoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EndOfStreamTest {
    /**
     * Counts the messages under the RitoMain tag that end with ": 1"; the test reads each of them
     * as one end-of-stream notice.
     */
    private static long eosCount() {
        return ShadowLog.getLogsForTag("RitoMain").stream().filter(log -> log.msg.endsWith(": 1")).count();
    }

    @Test
    public void theSecondUrlPlaysToItsOwnEndAfterTheFirstEnds() throws Exception {
        Host.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("first_url", Host.SAMPLES + "a.mp4")
                .putExtra("second_url", Host.SAMPLES + "b.ts");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Waits for up to 5000 ms of clock at five times real time.
        assertTrue(Host.playUntil(() -> eosCount() == 1, 5000, 5));
        int firstFrames = Host.frames.get();
        Host.play(1500);
        assertEquals(1, eosCount());
        // A width of 96 matches b.ts, while a.mp4 decodes as 64 wide, so the decoder now carries
        // the second stream.
        assertEquals(96, activity.mPlayer.mVideoDecoder.mWidth);
        assertTrue(Host.frames.get() >= firstFrames + 10);
        assertTrue(Host.playUntil(() -> eosCount() == 2, 5000, 5));
        activity.mPlayer.stop();
    }
}
