/*
 * Plays a media stream by pairing a native library, which opens the URL and hands out stream
 * chunks with timestamps, with Java threads that decode and render them. The native side reports
 * codec info per media kind through nativeNotify. That call creates and starts an AudioDecoder or
 * VideoDecoder thread and, on first use, an STCManager thread that advances a shared millisecond
 * clock. Both decoders pull data through the native getters keyed by the player index and hold
 * each chunk until the clock reaches its timestamp. stop() signals the threads, waits for them,
 * ends the clock and then stops native playback; the clock thread calls stop() and the EOS notify
 * itself once it passes a known duration.
 */
package kr.co.syvirix.ritoplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RitoPlayer {
    static {
        // The static block loads the native library before any native method of the class can be
        // called.
        System.loadLibrary("rplayer-lib");
    }

    
    public native void init();
    public native void openUrl(int playerIndex, String url);
    public native void stopPlayback(int playerIndex);

    /**
     * Each data getter fills the given buffer for the player index and returns its length; the
     * matching PTS getter is called right after it, so a chunk and its timestamp are read as a
     * pair.
     */
    public native int getVideoStreamData(int playerIndex, ByteBuffer data);
    public native long getVideoStreamPts(int playerIndex);

    public native int getAudioStreamData(int playerIndex, ByteBuffer data);
    /**
     * The audio loop compares this value with the clock divided by 1000, so it is treated as
     * seconds.
     */
    public native double getAudioStreamPts(int playerIndex);

    /**
     * nativeNotify acts only on this code.
     */
    public static int NOTIFY_CODE_CODEC_INFO = 1;
    public static int PLAYER_NOTIFY_EOS = 1;
    /**
     * TRACK plays through an AudioTrack that the audio thread owns; AOUT hands byte copies to the
     * AudioOut given to setAudioOut.
     */
    public static int AUDIO_OUT_DIRECTION_TRACK = 1;
    public static int AUDIO_OUT_DIRECTION_AOUT = 2;

    /**
     * The one call in this class passes PLAYER_NOTIFY_EOS with null data.
     */
    public interface playerNotify {
        void notify(int code, String data);
    }

    public interface AudioOut
    {
        /**
         * Gets the count of bytes in data as nTrueSamples.
         */
        void writeSamples(byte[] data, int nTrueSamples);
    }

    
    public static final String TAG = "RitoPlayer";
    private playerNotify mPlayerNotify = null;
    /**
     * Set through setAttribute; when true, the video loop logs each displayed PTS with the current
     * clock.
     */
    private boolean mDebugPTS = false;

    public AudioDecoder mAudioDecoder;
    public VideoDecoder mVideoDecoder;
    public STCManager mSTCManager;
    /**
     * Taken from the video info, or from the audio info when the video gave no positive value; 0
     * or less means unknown. It is zeroed after EOS so the end fires only once.
     */
    public long mDurationMSec;
    /**
     * Set when a video decoder is created; live mode lets the video thread pull the clock forward.
     */
    public boolean mIsLivePlay;

    /**
     * nativeNotify picks mSurface first, then mSurfaceView, then mTextureView.
     */
    public TextureView mTextureView;
    public SurfaceView mSurfaceView;
    public Surface mSurface;
    private AudioOut mAudioOut;
    private int mAudioDirection = AUDIO_OUT_DIRECTION_TRACK;

    private int mPlayerIndex;
    /**
     * Static counter that gives each player built with the one-argument constructor the next index
     * from 0; the two-argument constructor leaves it unchanged.
     */
    private static int PLAYER_INDEX_BASE = 0;

    public RitoPlayer(playerNotify notify)
    {
        mPlayerNotify = notify;
        mPlayerIndex = PLAYER_INDEX_BASE;
        PLAYER_INDEX_BASE++;
    }

    /**
     * The decoders fetch data under mPlayerIndex, so openUrl should be given this same index.
     */
    public RitoPlayer(playerNotify notify, int nPlayerIdx)
    {
        mPlayerNotify = notify;
        mPlayerIndex = nPlayerIdx;
    }
    
    /**
     * The parsing fills only the name, size and timebase; the other fields stay at their defaults.
     */
    class CodecInfo {
        String codec_name;
        int width;
        int height;
        String pixel_format;
        float frame_rate;
        int timebase_num;
        int timebase_den;
        String[] extra_data;
    }


    /**
     * Only "pts-debug" is recognised: "1" in any case turns PTS logging on, and any other value
     * turns it off.
     */
    public void setAttribute(String attribute, String value)
    {
        if (attribute.equalsIgnoreCase("pts-debug")) {
            if (value.equalsIgnoreCase("1")) {
                mDebugPTS = true;
            }
            else {
                mDebugPTS = false;
            }
        }

    }

    /**
     * The data is CRLF-separated key=value lines, for example
     * "INFO_DATA=VIDEO\r\nVIDEO_CODEC=h264\r\nVIDEO_WIDTH=1280...". media_kind changes as lines
     * are read, so VIDEO keys count only after the INFO_DATA line, and a call sets up only the
     * last kind named.
     */
    public void nativeNotify(int playerIdx, int notifyCode, String notifyData)
    {
        String[] token = notifyData.split("\r\n");

        // Parse errors and failed setup steps are caught and printed, and objects created before
        // the error are kept.
        try {
            if (notifyCode == NOTIFY_CODE_CODEC_INFO) {
                CodecInfo info = new CodecInfo();
                String media_kind = "";
                for (String str : token) {
                    Log.i(TAG,"INFO = " + str);
                    String[] subToken = str.split("=");
                    if (subToken[0].equalsIgnoreCase("INFO_DATA")) {
                        media_kind = subToken[1];
                    }

                    if (media_kind.equalsIgnoreCase("VIDEO")) {
                        if (subToken[0].equalsIgnoreCase("VIDEO_WIDTH")) {
                            info.width = Integer.parseInt(subToken[1]);
                        }
                        else if (subToken[0].equalsIgnoreCase("VIDEO_HEIGHT")) {
                            info.height = Integer.parseInt(subToken[1]);
                        }
                        else if (subToken[0].equalsIgnoreCase("VIDEO_CODEC")) {
                            info.codec_name = subToken[1];
                        }
                        else if (subToken[0].equalsIgnoreCase("VIDEO_TIMEBASE_NUM")) {
                            info.timebase_num = Integer.parseInt(subToken[1]);
                        }
                        else if (subToken[0].equalsIgnoreCase("VIDEO_TIMEBASE_DEN")) {
                            info.timebase_den = Integer.parseInt(subToken[1]);
                        }
                        else if (subToken[0].equalsIgnoreCase("VIDEO_DURATION_MSEC")) {
                            mDurationMSec = Long.parseLong(subToken[1]);
                        }

                    }
                }

                // 오디오 디코더 초기화
                if (media_kind.equalsIgnoreCase("AUDIO")) {
                    // A second pass reads the audio duration, used only when the video has not
                    // already set a positive one.
                    for (String str : token) {
                        String[] subToken = str.split("=");
                        if (subToken[0].equalsIgnoreCase("AUDIO_DURATION_MSEC")) {
                            if (mDurationMSec <= 0) {
                                mDurationMSec = Long.parseLong(subToken[1]);
                            }
                        }
                    }

                    // Created but not started here, so it cannot read the clock before the clock
                    // exists.
                    mAudioDecoder = new AudioDecoder();
                    mAudioDecoder.setPriority(Thread.MAX_PRIORITY);
                }
      
                // 비디오 디코더 초기화
                if (media_kind.equalsIgnoreCase("VIDEO")) {
                    // With no surface, SurfaceView or TextureView set, the decoder is dropped and
                    // no video thread starts.
                    mVideoDecoder = new VideoDecoder(info.codec_name, info.width, info.height, info.timebase_den);
                    if (mSurface != null) {
                        mVideoDecoder.setSurface(mSurface);
                    }
                    else if (mSurfaceView != null) {
                        mVideoDecoder.setSurfaceView(mSurfaceView);
                    }
                    else if (mTextureView != null) {
                        mVideoDecoder.setTextureView(mTextureView);
                    }
                    else {
                        mVideoDecoder = null;
                    }
                    if (null != mVideoDecoder) {
                        // A duration of 3600000 ms (one hour) counts as a file; 0, unknown or
                        // above 100000000 counts as live.
                        if (mDurationMSec > 0 && mDurationMSec <= 100000000) {
                            mIsLivePlay = false;
                        }
                        else {
                            mIsLivePlay = true;
                        }
                    }
                }

    
                // Start STC manager
                if ((mAudioDecoder != null || mVideoDecoder != null) && mSTCManager == null) {
                    // One clock per player, started at 0 before either decoder, because both
                    // decoder loops read it from their first chunk.
                    mSTCManager = new STCManager();
                    mSTCManager.setCurrentSTC(0);
                    mSTCManager.start();
                }

                // The decoder threads read the STC, so they start once it runs.
                if (media_kind.equalsIgnoreCase("AUDIO")) {
                    mAudioDecoder.start();
                }
                else if (media_kind.equalsIgnoreCase("VIDEO") && null != mVideoDecoder) {
                    mVideoDecoder.start();
                }

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized, and also called from the clock thread at EOS. Each decoder gets up to about
     * 1000 waits of 1 ms to report stopped, then its reference is dropped anyway. Order: video,
     * audio, clock, native.
     */
    synchronized public void stop() 
    {
        Log.i(TAG,"stop() Start");

        // 비디오 출력 중지
        if (mVideoDecoder != null) {
            int timeoutCount = 1000;
            mVideoDecoder.stopDecoder();   
            while (mVideoDecoder.isStopped() == false) {
                timeoutCount--;
                if (timeoutCount < 0) {
                    break;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mVideoDecoder = null;
        }

        // 오디오 출력 중지
        if (mAudioDecoder != null) {
            int timeoutCount = 1000;
            mAudioDecoder.stopDecoder();   
            while (mAudioDecoder.isStopped() == false) {
                timeoutCount--;
                if (timeoutCount < 0) {
                    break;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mAudioDecoder = null;
        }

        // terminate only clears the loop flag; the clock thread resets the STC to 0 as it exits.
        if (mSTCManager != null) {
            mSTCManager.terminate();
            mSTCManager = null;
        }

        Log.i(TAG,"stop() phase 2");
        // The native stop comes after the decoder threads have been told to stop reading from it.
        stopPlayback(mPlayerIndex);

        Log.i(TAG,"stop() End");
    }

    /**
     * Feeds native video chunks into a MediaCodec decoder that renders to a surface, releasing
     * each frame when the shared clock reaches it.
     */
    class VideoDecoder extends Thread {
        MediaCodec mMediaCodec;
        String mCodecName;
        int mWidth;
        int mHeight;
        String mMimeType;
        Surface mSurface;
        Surface mTextureSurface;
        volatile boolean mIsProcessing = false;
        volatile boolean mIsStopped = false;
        double mTimebaseDen;

       /**
        * h264, hevc and mpeg4 map to their MIME types, and any other name is used as the MIME type
        * as it is. A timebase denominator of 90000 gives 90 units per millisecond.
        */
       public VideoDecoder(String codec_name, int width, int height, int timebase_den) {
            mCodecName = codec_name;
            mWidth = width;
            mHeight = height;
            // Stored in units per millisecond, with its fraction so a denominator below 1000 works.
            mTimebaseDen = timebase_den / 1000.0;

            if (codec_name.equalsIgnoreCase("h264")) {
                mMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            }
            else if (codec_name.equalsIgnoreCase("hevc")) {
                mMimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
            }
            else if (codec_name.equalsIgnoreCase("mpeg4")) {
                mMimeType = MediaFormat.MIMETYPE_VIDEO_MPEG4;                    
            }
            else {
                mMimeType = codec_name;
            }
       }

       public void setSurfaceView(SurfaceView svPlayer) {
            try {
                mSurface = svPlayer.getHolder().getSurface();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
       }

       public void setTextureView(TextureView tvPlayer) {
            try {
                // This Surface is created here and released when run ends.
                mTextureSurface = new Surface(tvPlayer.getSurfaceTexture());
                mSurface = mTextureSurface;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        public void setSurface(Surface surface) {
            mSurface = surface;
        }

        /**
         * Only clears the flag; the run loop sees it, releases the codec, then sets mIsStopped.
         */
        public void stopDecoder() {
            mIsProcessing = false;
        }

        public boolean isStopped() {
            return mIsStopped;
        }

        public void run() {
            mIsProcessing = true;
            mIsStopped = false;
            Log.i(TAG,"Start Video Decoder...");

            try {
                Log.i(TAG,"Video Surface : " + mSurface);
                MediaFormat format = MediaFormat.createVideoFormat(mMimeType, mWidth, mHeight);
                // Asks the codec to push blank buffers to the surface on shutdown.
                format.setInteger("push-blank-buffers-on-shutdown", 1);
                mMediaCodec = MediaCodec.createDecoderByType(mMimeType);
                mMediaCodec.configure(format, mSurface, null, 0);
                mMediaCodec.start();
            }
            catch (IOException | RuntimeException e) {
                // A setup failure skips the decode loop and goes to cleanup.
                mIsProcessing = false;
                e.printStackTrace();
            }

            int inputBufferId = -1;
            int outputBufferId = -1;
            int timeoutUs = 10000;
            if (mIsProcessing) {
                mMediaCodec.getOutputFormat();
            }

            try {
                while (mIsProcessing) {
                    // The timeout of 10000 µs waits up to 10 ms for a free input buffer.
                    inputBufferId = mMediaCodec.dequeueInputBuffer(timeoutUs);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                        int dataLen = getVideoStreamData(mPlayerIndex, inputBuffer);
                        // The native PTS is queued in stream timebase units; dividing by
                        // mTimebaseDen later gives ms, so a PTS of 900000 with den 90000 is 10000
                        // ms.
                        long pts = getVideoStreamPts(mPlayerIndex);

                        mMediaCodec.queueInputBuffer(inputBufferId, 0, dataLen, pts, 0);
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();


                    outputBufferId = mMediaCodec.dequeueOutputBuffer(info, timeoutUs);

                    if (outputBufferId >= 0) {
                        // outputBufferId buffer에 디코딩된 결과가 담겨있음
                        mMediaCodec.getOutputBuffer(outputBufferId);
                        mMediaCodec.getOutputFormat(outputBufferId);

                        // Live streams: jump the STC forward when the video runs too far ahead of it
                        if (mIsLivePlay) {
                            // If a frame is over 1000 ms ahead of the clock, the clock jumps to
                            // 100 ms before it: a frame at 10000 ms with the STC at 8500 sets it
                            // to 9900, so the wait below lasts about 100 ms.
                            if ((info.presentationTimeUs / mTimebaseDen) - mSTCManager.getCurrentSTC() > 1000) {
                                mSTCManager.setCurrentSTC((long) (info.presentationTimeUs / mTimebaseDen) - 100);
                            }
                        }

                        if (mDebugPTS) {
                            Log.i(TAG, "DisplayPTS : " + (long) (info.presentationTimeUs / mTimebaseDen) + ", STC : " + mSTCManager.getCurrentSTC());
                        }
                        // The frame is held until the clock reaches it, or until stop; late frames
                        // go out at once.
                        while ((info.presentationTimeUs / mTimebaseDen) > mSTCManager.getCurrentSTC()) {
                            try {
                                sleep(1);
                            } catch (InterruptedException e) {
                            }
                            if (!mIsProcessing)
                                break;
                        }
                        // Passing true renders the buffer to the configured surface.
                        mMediaCodec.releaseOutputBuffer(outputBufferId, true);
                    }
                    else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Subsequent data will conform to new format.
                        try {
                            sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } 
                    else {
                        try {
                            sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!mIsProcessing)
                        break;


                    try {
                        // A 1 ms pause ends every pass of the loop.
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } 
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }

            // Codec release comes before mIsStopped is set, so stop() sees the thread as finished
            // only after cleanup.
            if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
                mSurface = null;
            }
            if (mTextureSurface != null) {
                mTextureSurface.release();
            }

            Log.i(TAG,"End Video Decoder...");
            mIsStopped = true;
        }
    }    


    /**
     * Audio in AOUT direction writes to this object, so it should be set before audio starts.
     */
    public void setAudioOut(AudioOut audioOut)
    {
        mAudioOut = audioOut;
    }

    /**
     * Read once when the audio thread starts and again for each chunk.
     */
    public void setAudioDirection(int direction) 
    {
        mAudioDirection = direction;
    }

    /**
     * Pulls PCM chunks from the native side and plays them through an AudioTrack or the AudioOut,
     * each one timed against the shared clock.
     */
    class AudioDecoder extends Thread {
        volatile boolean mIsProcessing = false;
        volatile boolean mIsStopped = false;
        private AudioTrack mAudioTrack;
        /**
         * Fixed at 44100 Hz for both the track and the chunk length used in the timing test.
         */
        private int AUDIO_RESAMPLE_RATE = 44100;
        private int AUDIO_BUF_SIZE;
        private int AUDIO_BUF_SIZE_MONO;

        private int AUDIO_BUF_DELAY_MSEC = 300;

        private int mSampleRate = AUDIO_RESAMPLE_RATE;
 
 
        public AudioDecoder() {
            // The smallest stereo 16-bit buffer at 44100 Hz, used as the AudioTrack buffer size.
            AUDIO_BUF_SIZE 
                    = AudioTrack.getMinBufferSize(AUDIO_RESAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            AUDIO_BUF_SIZE_MONO
                    = AudioTrack.getMinBufferSize(AUDIO_RESAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
 

        public void stopDecoder() {
            mIsProcessing = false;
        }

        public boolean isStopped() {
            return mIsStopped;
        }

        public void run() {
            mIsProcessing = true;
            mIsStopped = false;

            Log.i(TAG, "Start Audio Renderer...");
            // An AudioTrack is built only for the TRACK direction: stereo, 16-bit, streaming mode.
            if (mAudioDirection == AUDIO_OUT_DIRECTION_TRACK) {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, 
                                                    AudioFormat.ENCODING_PCM_16BIT, AUDIO_BUF_SIZE, AudioTrack.MODE_STREAM);
                if (mAudioTrack == null) {
                    Log.e("AudioTrack", "Audio Track Init Failed!!");
                }

                mAudioTrack.play();
            }

            // One 64 KiB direct buffer is reused; rewind puts it back at position 0 before each
            // fill, so writes and copies start at the chunk's first byte.
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(65536);

            while (mIsProcessing) {
                inputBuffer.rewind();
    
                int dataLen = getAudioStreamData(mPlayerIndex, inputBuffer);
                // A chunk waits while pts exceeds clock seconds plus dataLen*8/44100/2 minus 0.1.
                // For 4096 bytes at STC 10000 that limit is 10.0+0.3715-0.1 = 10.2715, so a chunk
                // at 10.2 plays now and one at 10.5 waits.
                double pts = getAudioStreamPts(mPlayerIndex);

                // Wait until the STC catches up with this chunk's presentation time
                while (pts > (mSTCManager.getCurrentSTC() / 1000.0) + (dataLen * 8.0 / AUDIO_RESAMPLE_RATE / 2) - 0.1) {
                    try {
                        // Sleeps 0 ms plus 100000 ns, which is 0.1 ms.
                        sleep(0, 100000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mIsProcessing == false) 
                        break;
                }

                // An empty chunk is skipped, but the loop goes on.
                if (dataLen > 0) {
                    if (mAudioDirection == AUDIO_OUT_DIRECTION_TRACK) {
                        // The blocking write also paces this thread to the track's playback.
                        mAudioTrack.write(inputBuffer, dataLen, AudioTrack.WRITE_BLOCKING);  
                    }
                    else if (mAudioDirection == AUDIO_OUT_DIRECTION_AOUT) {
                        // The copy reads dataLen bytes from position 0, and that byte count is
                        // passed as the sample count.
                        byte[] samples = new byte[dataLen];
                        inputBuffer.get(samples);
                        mAudioOut.writeSamples(samples, dataLen);
                    }
                }
            }

            if (mAudioDirection == AUDIO_OUT_DIRECTION_TRACK) {
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.flush();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }

            // Set last, so stop() sees the thread as finished only after the track is released.
            mIsStopped = true;
        }
    }


    /**
     * A millisecond clock that goes forward with elapsed real time and also takes jumps set from
     * outside.
     */
    class STCManager extends Thread {
        long mCurrentSTC;
        volatile boolean mIsProcessing = false;

        /**
         * Guards mCurrentSTC, which the clock and video threads write and both decoders read.
         */
        Object mLock = new Object();

        public void setCurrentSTC(long stcUpdate) {
            synchronized (mLock) {
                mCurrentSTC = stcUpdate;
            }
        }


        public long getCurrentSTC() {
            synchronized (mLock) {
                return mCurrentSTC;
            }  
        } 

        /**
         * Runs on the clock thread. When the clock passes a positive duration, it stops the
         * player, which ends this clock's loop, then reports EOS. With 60000 ms, a tick to 60001
         * fires it.
         */
        private void handleEvent(long currentSTC) {
            if (currentSTC > mDurationMSec && mDurationMSec > 0) {
                RitoPlayer.this.stop();
                RitoPlayer.this.mPlayerNotify.notify(PLAYER_NOTIFY_EOS, null);
                mDurationMSec = 0;
            }
         }

         public void terminate() {
             mIsProcessing = false;
         }

        public void run() {
            long prevSysTime = 0;
            long currentSysTime = 0;
            long stcTime = 0;
            mIsProcessing = true;

            while (mIsProcessing) {
                stcTime = getCurrentSTC();
                currentSysTime = SystemClock.elapsedRealtime();
                if (prevSysTime == 0)
                    prevSysTime = currentSysTime;
                // The clock is read fresh each tick, so a jump set by the video thread is kept;
                // the first tick adds 0.
                stcTime += (currentSysTime - prevSysTime);
                prevSysTime = currentSysTime;
                setCurrentSTC(stcTime);

                handleEvent(stcTime);
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                }
            }

            // The clock resets to 0 on exit.
            setCurrentSTC(0);    
        }
    }
}
