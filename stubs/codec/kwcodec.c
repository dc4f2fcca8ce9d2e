/*
 * Stand-in for the product's native codec libraries (kwaac, kwaacV7, kwape, kwflac, kwwma, kwmp3),
 * which can't be had. One JNI shim provides the native methods of all five
 * cn.zenrevik.service.kwplayer.codec.Native*Decoder classes and hands decoding to FFmpeg's
 * libavformat/libavcodec/libswresample. build.sh builds it once and installs it under each library
 * name.
 *
 * Contract as the Java wrappers use it: openFile returns a handle >= 0 (APE and WMA as
 * (handle + 1) * 10, which their load() decodes), or a negative value; readSamples fills interleaved
 * 16-bit (or float) PCM, mono or stereo, and returns the count written, 0 at end of stream;
 * getDuration is in seconds, getCurrentPosition and seekTo in milliseconds.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

#define MAX_HANDLES 64

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *frame;
    int stream;
    int channels;              /* output channels, 1 or 2 */
    int rate;                  /* output sample rate */
    int64_t start_ms;          /* stream start time, subtracted from timestamps */
    int16_t *pcm;              /* converted samples of the last frame, interleaved */
    int pcm_cap, pcm_len, pcm_off; /* in shorts */
    int64_t pcm_ms;            /* time of pcm[0] */
    int64_t next_ms;           /* time after the last decoded frame */
    int64_t skip_to_ms;        /* after a seek: drop samples before this time */
    int eof;                   /* demuxer and decoder are drained */
} Decoder;

static Decoder *handles[MAX_HANDLES];
static int next_slot;
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static Decoder *get(jint h) {
    if (h < 0 || h >= MAX_HANDLES) return NULL;
    return handles[h];
}

static void free_decoder(Decoder *d) {
    if (!d) return;
    swr_free(&d->swr);
    av_frame_free(&d->frame);
    av_packet_free(&d->pkt);
    avcodec_free_context(&d->dec);
    avformat_close_input(&d->fmt);
    free(d->pcm);
    free(d);
}

static int open_decoder(const char *path) {
    av_log_set_level(AV_LOG_FATAL); /* the app has no use for FFmpeg's notes on stderr */
    Decoder *d = calloc(1, sizeof(Decoder));
    if (!d) return -1;
    if (avformat_open_input(&d->fmt, path, NULL, NULL) < 0) goto fail;
    if (avformat_find_stream_info(d->fmt, NULL) < 0) goto fail;
    const AVCodec *codec = NULL;
    d->stream = av_find_best_stream(d->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (d->stream < 0 || !codec) goto fail;
    AVStream *st = d->fmt->streams[d->stream];
    d->dec = avcodec_alloc_context3(codec);
    if (!d->dec || avcodec_parameters_to_context(d->dec, st->codecpar) < 0) goto fail;
    d->dec->pkt_timebase = st->time_base;
    if (avcodec_open2(d->dec, codec, NULL) < 0) goto fail;
    if (d->dec->sample_rate <= 0 || d->dec->ch_layout.nb_channels <= 0) goto fail;
    d->channels = d->dec->ch_layout.nb_channels > 1 ? 2 : 1;
    d->rate = d->dec->sample_rate;
    d->start_ms = st->start_time == AV_NOPTS_VALUE ? 0
            : av_rescale_q(st->start_time, st->time_base, (AVRational){1, 1000});
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    if (!d->pkt || !d->frame) goto fail;

    pthread_mutex_lock(&table_lock);
    int h = -1;
    /* slots are handed out round-robin, so a stale handle rarely meets a new file */
    for (int i = 0; i < MAX_HANDLES; i++) {
        int s = (next_slot + i) % MAX_HANDLES;
        if (!handles[s]) { h = s; break; }
    }
    if (h >= 0) {
        handles[h] = d;
        next_slot = (h + 1) % MAX_HANDLES;
    }
    pthread_mutex_unlock(&table_lock);
    if (h < 0) goto fail;
    return h;
fail:
    free_decoder(d);
    return -1;
}

static void close_decoder(jint h) {
    pthread_mutex_lock(&table_lock);
    Decoder *d = get(h);
    if (d) handles[h] = NULL;
    pthread_mutex_unlock(&table_lock);
    free_decoder(d);
}

/* (Re)builds the converter for this frame's layout and format. */
static int ensure_swr(Decoder *d, AVFrame *f) {
    if (d->swr) return 0;
    AVChannelLayout in = {0}, out = {0};
    if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&in, f->ch_layout.nb_channels);
    else if (av_channel_layout_copy(&in, &f->ch_layout) < 0)
        return -1;
    av_channel_layout_default(&out, d->channels);
    int r = swr_alloc_set_opts2(&d->swr, &out, AV_SAMPLE_FMT_S16, d->rate,
            &in, f->format, f->sample_rate, 0, NULL);
    av_channel_layout_uninit(&in);
    av_channel_layout_uninit(&out);
    if (r < 0 || swr_init(d->swr) < 0) {
        swr_free(&d->swr);
        return -1;
    }
    return 0;
}

/* Decodes the next frame into d->pcm. Returns 0 when samples are ready, -1 at end of stream. */
static int decode_next(Decoder *d) {
    for (;;) {
        int r = avcodec_receive_frame(d->dec, d->frame);
        if (r == 0) {
            AVFrame *f = d->frame;
            int64_t ts = f->best_effort_timestamp;
            int64_t ms = ts == AV_NOPTS_VALUE ? d->next_ms
                    : av_rescale_q(ts, d->fmt->streams[d->stream]->time_base, (AVRational){1, 1000})
                      - d->start_ms;
            if (ensure_swr(d, f) < 0) { av_frame_unref(f); return -1; }
            int max_out = swr_get_out_samples(d->swr, f->nb_samples);
            if (max_out < 0) max_out = f->nb_samples;
            if (max_out * d->channels > d->pcm_cap) {
                int cap = max_out * d->channels;
                int16_t *p = realloc(d->pcm, cap * sizeof(int16_t));
                if (!p) { av_frame_unref(f); return -1; }
                d->pcm = p;
                d->pcm_cap = cap;
            }
            uint8_t *outp = (uint8_t *) d->pcm;
            int n = swr_convert(d->swr, &outp, max_out, (const uint8_t **) f->extended_data,
                    f->nb_samples);
            av_frame_unref(f);
            if (n < 0) return -1;
            d->pcm_ms = ms;
            d->pcm_len = n * d->channels;
            d->pcm_off = 0;
            d->next_ms = ms + (int64_t) n * 1000 / d->rate;
            if (d->skip_to_ms > 0) {
                if (d->next_ms <= d->skip_to_ms) { d->pcm_len = 0; continue; }
                if (ms < d->skip_to_ms) {
                    int64_t skip = (d->skip_to_ms - ms) * d->rate / 1000;
                    d->pcm_off = (int) skip * d->channels;
                    d->pcm_ms = d->skip_to_ms;
                }
                d->skip_to_ms = 0;
            }
            if (d->pcm_off < d->pcm_len) return 0;
            continue;
        }
        if (r == AVERROR_EOF) { d->eof = 1; return -1; }
        if (r != AVERROR(EAGAIN)) { d->eof = 1; return -1; }
        /* the decoder wants input */
        for (;;) {
            r = av_read_frame(d->fmt, d->pkt);
            if (r < 0) {
                avcodec_send_packet(d->dec, NULL); /* drain */
                break;
            }
            if (d->pkt->stream_index != d->stream) { av_packet_unref(d->pkt); continue; }
            r = avcodec_send_packet(d->dec, d->pkt);
            av_packet_unref(d->pkt);
            /* broken packets are skipped */
            if (r == 0 || r == AVERROR(EAGAIN) || r == AVERROR_INVALIDDATA) break;
            if (r == AVERROR_EOF) break;
        }
    }
}

/* Copies up to max interleaved shorts into out. */
static int read_pcm(Decoder *d, int16_t *out, int max) {
    int done = 0;
    while (done < max) {
        if (d->pcm_off >= d->pcm_len) {
            if (d->eof || decode_next(d) < 0) break;
        }
        int n = d->pcm_len - d->pcm_off;
        if (n > max - done) n = max - done;
        memcpy(out + done, d->pcm + d->pcm_off, n * sizeof(int16_t));
        d->pcm_off += n;
        done += n;
    }
    return done;
}

static int64_t position_ms(Decoder *d) {
    if (d->pcm_off < d->pcm_len)
        return d->pcm_ms + (int64_t) (d->pcm_off / d->channels) * 1000 / d->rate;
    return d->next_ms;
}

static int seek_ms(Decoder *d, int ms) {
    if (ms < 0) ms = 0;
    int64_t ts = (int64_t) ms * AV_TIME_BASE / 1000;
    if (d->start_ms) ts += d->start_ms * (AV_TIME_BASE / 1000);
    int r = avformat_seek_file(d->fmt, -1, INT64_MIN, ts, ts, 0);
    if (r < 0) r = av_seek_frame(d->fmt, -1, ts, AVSEEK_FLAG_BACKWARD);
    if (r < 0) return r;
    avcodec_flush_buffers(d->dec);
    swr_free(&d->swr);
    d->pcm_len = d->pcm_off = 0;
    d->eof = 0;
    d->next_ms = ms;
    d->skip_to_ms = ms;
    return 0;
}

/* Byte offset of the first audio packet (after tags and headers), or -1. */
static int first_frame_position(const char *path) {
    AVFormatContext *fmt = NULL;
    AVPacket *pkt = NULL;
    int pos = -1;
    if (avformat_open_input(&fmt, path, NULL, NULL) < 0) return -1;
    if (avformat_find_stream_info(fmt, NULL) >= 0) {
        int s = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
        pkt = av_packet_alloc();
        if (s >= 0 && pkt && avformat_seek_file(fmt, s, INT64_MIN, 0, 0, 0) >= 0) {
            while (av_read_frame(fmt, pkt) >= 0) {
                int hit = pkt->stream_index == s;
                if (hit) pos = (int) pkt->pos;
                av_packet_unref(pkt);
                if (hit) break;
            }
        }
    }
    av_packet_free(&pkt);
    avformat_close_input(&fmt);
    return pos;
}

static jint open_path(JNIEnv *env, jstring path) {
    if (!path) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return -1;
    int h = open_decoder(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return h;
}

static jint read_shorts(JNIEnv *env, jint h, jshortArray arr, jint size) {
    Decoder *d = get(h);
    if (!d || !arr) return 0;
    jsize len = (*env)->GetArrayLength(env, arr);
    if (size > len) size = len;
    if (size <= 0) return 0;
    int16_t *tmp = malloc(size * sizeof(int16_t));
    if (!tmp) return 0;
    int n = read_pcm(d, tmp, size);
    if (n > 0) (*env)->SetShortArrayRegion(env, arr, 0, n, tmp);
    free(tmp);
    return n;
}

static jint read_short_buffer(JNIEnv *env, jint h, jobject buf, jint size) {
    Decoder *d = get(h);
    if (!d || !buf) return 0;
    int16_t *p = (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    if (!p || cap < 0) return -1; /* only direct buffers */
    if (size > cap) size = (jint) cap;
    return read_pcm(d, p, size);
}

static jint read_float_buffer(JNIEnv *env, jint h, jobject buf, jint size) {
    Decoder *d = get(h);
    if (!d || !buf) return 0;
    float *p = (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    if (!p || cap < 0) return -1; /* only direct buffers */
    if (size > cap) size = (jint) cap;
    if (size <= 0) return 0;
    int16_t *tmp = malloc(size * sizeof(int16_t));
    if (!tmp) return 0;
    int n = read_pcm(d, tmp, size);
    for (int i = 0; i < n; i++) p[i] = tmp[i] / 32768.0f;
    /* the Java side hands the whole array on, so a short read at the end is padded with silence */
    for (int i = n; i < size; i++) p[i] = 0.0f;
    free(tmp);
    return n;
}

static jint duration_s(jint h) {
    Decoder *d = get(h);
    if (!d) return 0;
    if (d->fmt->duration != AV_NOPTS_VALUE && d->fmt->duration > 0)
        return (jint) (d->fmt->duration / AV_TIME_BASE);
    AVStream *st = d->fmt->streams[d->stream];
    if (st->duration != AV_NOPTS_VALUE && st->duration > 0)
        return (jint) av_rescale_q(st->duration, st->time_base, (AVRational){1, 1});
    return 0;
}

static jint bitrate_kbps(jint h) {
    Decoder *d = get(h);
    if (!d) return 0;
    int64_t br = d->fmt->streams[d->stream]->codecpar->bit_rate;
    if (br <= 0) br = d->fmt->bit_rate;
    return br > 0 ? (jint) (br / 1000) : 0;
}

/* Per class: the JNI entry points. OPEN_RESULT maps a handle to what that class's load() expects. */
#define PKG(cls, name) Java_cn_zenrevik_service_kwplayer_codec_##cls##_##name

#define DECODER_NATIVES(cls, OPEN_RESULT) \
JNIEXPORT void JNICALL PKG(cls, closeFile)(JNIEnv *env, jobject self, jint h) { \
    close_decoder(h); } \
JNIEXPORT jint JNICALL PKG(cls, downsampling)(JNIEnv *env, jobject self, jint h, jstring s) { \
    /* no caller in the app uses this, so it only reports failure */ \
    return -1; } \
JNIEXPORT jint JNICALL PKG(cls, getBitrate)(JNIEnv *env, jobject self, jint h) { \
    return bitrate_kbps(h); } \
JNIEXPORT jint JNICALL PKG(cls, getChannelNum)(JNIEnv *env, jobject self, jint h) { \
    Decoder *d = get(h); return d ? d->channels : 0; } \
JNIEXPORT jint JNICALL PKG(cls, getCurrentPosition)(JNIEnv *env, jobject self, jint h) { \
    Decoder *d = get(h); return d ? (jint) position_ms(d) : 0; } \
JNIEXPORT jint JNICALL PKG(cls, getDuration)(JNIEnv *env, jobject self, jint h) { \
    return duration_s(h); } \
JNIEXPORT jint JNICALL PKG(cls, getSamplePerFrame)(JNIEnv *env, jobject self, jint h) { \
    Decoder *d = get(h); return d ? d->fmt->streams[d->stream]->codecpar->frame_size : 0; } \
JNIEXPORT jint JNICALL PKG(cls, getSamplerate)(JNIEnv *env, jobject self, jint h) { \
    Decoder *d = get(h); return d ? d->rate : 0; } \
JNIEXPORT jint JNICALL PKG(cls, isReadFinished)(JNIEnv *env, jobject self, jint h) { \
    Decoder *d = get(h); return (!d || (d->eof && d->pcm_off >= d->pcm_len)) ? 1 : 0; } \
JNIEXPORT jint JNICALL PKG(cls, openFile)(JNIEnv *env, jobject self, jstring path) { \
    jint h = open_path(env, path); return h < 0 ? h : OPEN_RESULT(h); } \
JNIEXPORT jint JNICALL PKG(cls, seekTo)(JNIEnv *env, jobject self, jint h, jint ms) { \
    Decoder *d = get(h); return d ? seek_ms(d, ms) : -1; } \
JNIEXPORT jint JNICALL PKG(cls, readSamples__ILjava_nio_FloatBuffer_2I)(JNIEnv *env, jobject self, \
        jint h, jobject buf, jint size) { \
    return read_float_buffer(env, h, buf, size); } \
JNIEXPORT jint JNICALL PKG(cls, readSamples__ILjava_nio_ShortBuffer_2I)(JNIEnv *env, jobject self, \
        jint h, jobject buf, jint size) { \
    return read_short_buffer(env, h, buf, size); } \
JNIEXPORT jint JNICALL PKG(cls, readSamples__I_3SI)(JNIEnv *env, jobject self, jint h, \
        jshortArray arr, jint size) { \
    return read_shorts(env, h, arr, size); }

#define RAW_HANDLE(h) (h)
#define TENS_HANDLE(h) (((h) + 1) * 10)

DECODER_NATIVES(NativeAACDecoder, RAW_HANDLE)
DECODER_NATIVES(NativeMP3Decoder, RAW_HANDLE)
DECODER_NATIVES(NativeFLACDecoder, RAW_HANDLE)
DECODER_NATIVES(NativeAPEDecoder, TENS_HANDLE)
DECODER_NATIVES(NativeWMADecoder, TENS_HANDLE)

JNIEXPORT jint JNICALL
Java_cn_zenrevik_service_kwplayer_codec_NativeAACDecoder_native_1get_1valid_1frame_1position(
        JNIEnv *env, jclass cls, jstring path) {
    if (!path) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return -1;
    int pos = first_frame_position(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return pos;
}
