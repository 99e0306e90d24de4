/*
 * rplayer-lib: RitoPlayer's native side, over FFmpeg.
 * openUrl starts a thread per player index that opens the URL, sends one CODEC_INFO payload per
 * stream through nativeNotify, then reads compressed video packets (pts in 1/90000) and decoded
 * audio (44100 Hz stereo 16-bit PCM, pts in seconds) into bounded queues for the Java decoders.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavcodec/bsf.h>
#include <libswresample/swresample.h>

#ifdef __ANDROID__
#include <android/log.h>
#define LOG(...) __android_log_print(ANDROID_LOG_INFO, "rplayer-lib", __VA_ARGS__)
#else
#include <stdio.h>
#define LOG(fmt, ...) fprintf(stderr, "rplayer-lib: " fmt "\n", __VA_ARGS__)
#endif

#define MAX_PLAYERS 16
#define QUEUE_MAX 128
#define OUT_RATE 44100
#define VIDEO 0
#define AUDIO 1

typedef struct Chunk {
    struct Chunk *next;
    double pts;                 /* seconds from the start of the stream */
    int size;
    uint8_t data[];
} Chunk;

typedef struct {
    Chunk *head, *tail;
    int count, present;
    double pts;                 /* pts of the chunk last handed out */
} Queue;

typedef struct {
    pthread_t thread;
    int busy, stop;
    char *url;
    jobject obj;
    Queue queue[2];
    int64_t start;              /* AV_TIME_BASE units; AV_NOPTS_VALUE until known */
} Player;

static JavaVM *vm;
static Player players[MAX_PLAYERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;

static Player *player(jint idx)
{
    if (idx >= 0 && idx < MAX_PLAYERS)
        return &players[idx];
    LOG("player index %d out of range", idx);
    return NULL;
}

static Chunk *take(Queue *q)
{
    Chunk *c = q->head;
    if (c) {
        q->head = c->next;
        if (!q->head)
            q->tail = NULL;
        q->count--;
    }
    return c;
}

/* Queues a copy of data; while the queue is full it waits, unless the other stream's consumer
 * has run dry (no video decoder, say), when the oldest chunk makes room. */
static void push(Player *p, int kind, double pts, const uint8_t *data, int size)
{
    Chunk *c = malloc(sizeof(Chunk) + size);
    Queue *q = &p->queue[kind], *other = &p->queue[!kind];
    c->next = NULL;
    c->pts = pts;
    c->size = size;
    memcpy(c->data, data, size);
    pthread_mutex_lock(&lock);
    while (q->count >= QUEUE_MAX && !p->stop) {
        if (other->present && !other->head)
            free(take(q));
        else
            pthread_cond_wait(&cond, &lock);
    }
    if (q->tail)
        q->tail->next = c;
    else
        q->head = c;
    q->tail = c;
    q->count++;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
}

static int pop(JNIEnv *env, jint idx, jobject buf, int kind)
{
    Player *p = player(idx);
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, buf);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buf);
    struct timespec until;
    Chunk *c;
    int len;
    if (!p || !dst)
        return 0;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_nsec += 10000000;
    if (until.tv_nsec >= 1000000000) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000;
    }
    pthread_mutex_lock(&lock);
    while (!p->queue[kind].head && pthread_cond_timedwait(&cond, &lock, &until) == 0)
        ;
    c = take(&p->queue[kind]);
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
    if (!c)
        return 0;
    len = c->size < capacity ? c->size : (int)capacity;
    memcpy(dst, c->data, len);
    p->queue[kind].pts = c->pts;
    free(c);
    return len;
}

static double seconds(Player *p, int64_t ts, AVRational tb)
{
    int64_t us;
    if (ts == AV_NOPTS_VALUE)
        return -1;
    us = av_rescale_q(ts, tb, AV_TIME_BASE_Q);
    if (p->start == AV_NOPTS_VALUE)
        p->start = us;
    return (us - p->start) / 1e6;
}

static void notify(JNIEnv *env, Player *p, int idx, const char *payload)
{
    jclass cls = (*env)->GetObjectClass(env, p->obj);
    jmethodID method = (*env)->GetMethodID(env, cls, "nativeNotify", "(IILjava/lang/String;)V");
    jstring data = (*env)->NewStringUTF(env, payload);
    (*env)->CallVoidMethod(env, p->obj, method, idx, 1, data);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, cls);
}

/* Resamples frame (NULL flushes) and queues the PCM; next_pts carries on where the last chunk ended. */
static void queue_pcm(Player *p, SwrContext *swr, AVFrame *frame, AVRational tb, double *next_pts)
{
    uint8_t *out;
    int max = swr_get_out_samples(swr, frame ? frame->nb_samples : 0), n;
    double pts = frame ? seconds(p, frame->best_effort_timestamp, tb) : -1;
    if (max <= 0)
        return;
    av_samples_alloc(&out, NULL, 2, max, AV_SAMPLE_FMT_S16, 0);
    n = swr_convert(swr, &out, max, frame ? (const uint8_t **)frame->extended_data : NULL,
                    frame ? frame->nb_samples : 0);
    if (pts < 0)
        pts = *next_pts;
    if (n > 0) {
        push(p, AUDIO, pts, out, n * 4);
        *next_pts = pts + (double)n / OUT_RATE;
    }
    av_freep(&out);
}

static void decode_audio(Player *p, AVCodecContext *dec, SwrContext *swr, AVPacket *pkt, AVRational tb,
                         AVFrame *frame, double *next_pts)
{
    if (avcodec_send_packet(dec, pkt) < 0)
        return;
    while (avcodec_receive_frame(dec, frame) == 0)
        queue_pcm(p, swr, frame, tb, next_pts);
}

static int interrupted(void *opaque)
{
    return ((Player *)opaque)->stop;
}

static void *play(void *arg)
{
    Player *p = arg;
    int idx = (int)(p - players), vi, ai;
    long long msec;
    JNIEnv *env;
    AVFormatContext *fmt = avformat_alloc_context();
    AVBSFContext *bsf = NULL;
    AVCodecContext *dec = NULL;
    SwrContext *swr = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    double next_pts = 0, video_pts = 0, pts;
    char info[512];

    (*vm)->AttachCurrentThread(vm, (void *)&env, NULL);
    fmt->interrupt_callback.callback = interrupted;
    fmt->interrupt_callback.opaque = p;
    if (avformat_open_input(&fmt, p->url, NULL, NULL) < 0 || avformat_find_stream_info(fmt, NULL) < 0) {
        LOG("cannot open %s", p->url);
        goto done;
    }
    p->start = fmt->start_time;
    /* The end on the STC's time line, which starts with the earliest stream; 0 when live. */
    msec = fmt->duration > 0 ? fmt->duration / 1000 : 0;
    vi = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    ai = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (vi >= 0) {
        AVStream *st = fmt->streams[vi];
        const char *filter = st->codecpar->codec_id == AV_CODEC_ID_H264 ? "h264_mp4toannexb"
                           : st->codecpar->codec_id == AV_CODEC_ID_HEVC ? "hevc_mp4toannexb" : "null";
        av_bsf_alloc(av_bsf_get_by_name(filter), &bsf);
        avcodec_parameters_copy(bsf->par_in, st->codecpar);
        bsf->time_base_in = st->time_base;
        av_bsf_init(bsf);
        snprintf(info, sizeof info, "INFO_DATA=VIDEO\r\nVIDEO_CODEC=%s\r\nVIDEO_WIDTH=%d\r\nVIDEO_HEIGHT=%d\r\n"
                 "VIDEO_TIMEBASE_NUM=1\r\nVIDEO_TIMEBASE_DEN=90000\r\nVIDEO_DURATION_MSEC=%lld",
                 avcodec_get_name(st->codecpar->codec_id), st->codecpar->width, st->codecpar->height,
                 msec);
        p->queue[VIDEO].present = 1;
        notify(env, p, idx, info);
    }
    if (ai >= 0) {
        AVStream *st = fmt->streams[ai];
        AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
        dec = avcodec_alloc_context3(avcodec_find_decoder(st->codecpar->codec_id));
        avcodec_parameters_to_context(dec, st->codecpar);
        if (avcodec_open2(dec, NULL, NULL) < 0
            || swr_alloc_set_opts2(&swr, &stereo, AV_SAMPLE_FMT_S16, OUT_RATE, &dec->ch_layout,
                                   dec->sample_fmt, dec->sample_rate, 0, NULL) < 0
            || swr_init(swr) < 0) {
            LOG("cannot decode audio of %s", p->url);
            ai = -1;
        }
        else {
            snprintf(info, sizeof info, "INFO_DATA=AUDIO\r\nAUDIO_DURATION_MSEC=%lld", msec);
            p->queue[AUDIO].present = 1;
            notify(env, p, idx, info);
        }
    }

    while (!p->stop && av_read_frame(fmt, pkt) >= 0) {
        if (pkt->stream_index == vi && av_bsf_send_packet(bsf, pkt) == 0) {
            while (av_bsf_receive_packet(bsf, pkt) == 0) {
                pts = seconds(p, pkt->pts, fmt->streams[vi]->time_base);
                if (pts >= 0)
                    video_pts = pts;
                push(p, VIDEO, video_pts, pkt->data, pkt->size);
                av_packet_unref(pkt);
            }
        }
        else if (pkt->stream_index == ai) {
            decode_audio(p, dec, swr, pkt, fmt->streams[ai]->time_base, frame, &next_pts);
        }
        av_packet_unref(pkt);
    }
    if (ai >= 0 && !p->stop) {
        decode_audio(p, dec, swr, NULL, fmt->streams[ai]->time_base, frame, &next_pts);
        queue_pcm(p, swr, NULL, fmt->streams[ai]->time_base, &next_pts);
    }

done:
    swr_free(&swr);
    avcodec_free_context(&dec);
    av_bsf_free(&bsf);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avformat_close_input(&fmt);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_kr_co_syvirix_ritoplayer_RitoPlayer_init(JNIEnv *env, jobject obj)
{
    avformat_network_init();
}

JNIEXPORT void JNICALL Java_kr_co_syvirix_ritoplayer_RitoPlayer_stopPlayback(JNIEnv *env, jobject obj, jint idx)
{
    Player *p = player(idx);
    if (!p || !p->busy)
        return;
    pthread_mutex_lock(&lock);
    p->stop = 1;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
    pthread_join(p->thread, NULL);
    for (int kind = VIDEO; kind <= AUDIO; kind++) {
        while (p->queue[kind].head)
            free(take(&p->queue[kind]));
    }
    (*env)->DeleteGlobalRef(env, p->obj);
    free(p->url);
    memset(p, 0, sizeof *p);
}

JNIEXPORT void JNICALL Java_kr_co_syvirix_ritoplayer_RitoPlayer_openUrl(JNIEnv *env, jobject obj, jint idx, jstring url)
{
    Player *p = player(idx);
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    if (p) {
        Java_kr_co_syvirix_ritoplayer_RitoPlayer_stopPlayback(env, obj, idx);
        (*env)->GetJavaVM(env, &vm);
        p->url = strdup(chars);
        p->obj = (*env)->NewGlobalRef(env, obj);
        p->busy = 1;
        pthread_create(&p->thread, NULL, play, p);
    }
    (*env)->ReleaseStringUTFChars(env, url, chars);
}

JNIEXPORT jint JNICALL Java_kr_co_syvirix_ritoplayer_RitoPlayer_getVideoStreamData(JNIEnv *env, jobject obj, jint idx, jobject buf)
{
    return pop(env, idx, buf, VIDEO);
}

JNIEXPORT jlong JNICALL Java_kr_co_syvirix_ritoplayer_RitoPlayer_getVideoStreamPts(JNIEnv *env, jobject obj, jint idx)
{
    Player *p = player(idx);
    return p ? (jlong)(p->queue[VIDEO].pts * 90000 + 0.5) : 0;
}

JNIEXPORT jint JNICALL Java_kr_co_syvirix_ritoplayer_RitoPlayer_getAudioStreamData(JNIEnv *env, jobject obj, jint idx, jobject buf)
{
    return pop(env, idx, buf, AUDIO);
}

JNIEXPORT jdouble JNICALL Java_kr_co_syvirix_ritoplayer_RitoPlayer_getAudioStreamPts(JNIEnv *env, jobject obj, jint idx)
{
    Player *p = player(idx);
    return p ? p->queue[AUDIO].pts : 0;
}
