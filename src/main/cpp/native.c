/*
 * native.c: the "native" library behind com.dranolio.quicksongeditor.JNI.
 *
 * setAudioSources decodes each file (libavformat/libavcodec) and resamples it (libswresample) to
 * interleaved 16-bit PCM in memory, at one rate and channel count (those of the first file loaded),
 * placed at its start offset. The unedited audio is the sum of the sources. The edited timeline is
 * the unedited audio with the trims (source frame ranges) cut out; the filters (timeline frame
 * ranges, the math of the app.audio.segment classes) and the global volume are applied when
 * samples are read. getRawSamplesJni and getFrameGainsJni write big-endian values, as Java reads
 * them from direct buffers. renderAudio encodes the timeline to mp3 (libmp3lame) or, for any other
 * name, AAC in an m4a (ipod) container.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/audio_fifo.h>

#define FRAME_SIZE 1024   /* RawAudioInfo.frameSize */
#define PITCH_FADE 22050  /* PitchSegment.sampleRate and outputRate: its fade lengths in frames */
#define BLOCK 8192        /* frames read per step while rendering */
#define MAX_CH 2          /* sources are kept mono or stereo */
#define STOPPED (-100)

typedef struct { char *path; short *pcm; int frames, start; } Source;
typedef struct { int type, start, end; float p1, p2; } Filter;

/* Engine state, guarded by mtx. rate and channels are 0 while no source is loaded. */
static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static Source *sources;
static int nsources, rate, channels;
static int *trims, ntrims;   /* ntrims (start, end) pairs of source frames, ascending */
static Filter *filters;
static int nfilters;
static float volume = 1.0f;
static int cursor;           /* timeline frame set by seekAudioSample; renderAudio starts there */
static volatile int stop_flag;

static void free_source(int i) {
    free(sources[i].path);
    free(sources[i].pcm);
    sources[i] = sources[--nsources];
    if (nsources == 0) rate = channels = 0;
}

static int find_source(const char *path) {
    for (int i = 0; i < nsources; i++)
        if (strcmp(sources[i].path, path) == 0) return i;
    return -1;
}

/* Frames of the unedited audio: the end of the last source. */
static int total_frames(void) {
    int total = 0;
    for (int i = 0; i < nsources; i++)
        if (sources[i].start + sources[i].frames > total) total = sources[i].start + sources[i].frames;
    return total;
}

static int timeline_frames(void) {
    int len = total_frames();
    for (int k = 0; k < ntrims; k++) len -= trims[2 * k + 1] - trims[2 * k];
    return len;
}

/* Runs swr on n input frames (NULL: flush) and appends the output to *pcm (n frames, cap room). */
static int append(SwrContext *swr, const uint8_t **in, int n, short **pcm, int *frames, int *cap, int ch) {
    int room = swr_get_out_samples(swr, n) + 32;
    if (*frames + room > *cap) {
        *cap = 2 * (*frames + room);
        short *grown = realloc(*pcm, (size_t) *cap * ch * sizeof(short));
        if (!grown) return -1;
        *pcm = grown;
    }
    uint8_t *out = (uint8_t *) (*pcm + (size_t) *frames * ch);
    int got = swr_convert(swr, &out, room, in, n);
    if (got > 0) *frames += got;
    return got;
}

/*
 * Decodes a whole file to interleaved s16 at *out_rate Hz and *out_ch channels. When *out_rate is
 * 0 the file's own rate and channel count (at most 2) are used and stored there. Returns NULL when
 * the file cannot be read or holds no audio.
 */
static short *decode_file(const char *path, int *out_rate, int *out_ch, int *out_frames) {
    AVFormatContext *fmt = NULL;
    AVCodecContext *dec = NULL;
    SwrContext *swr = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frm = av_frame_alloc();
    const AVCodec *codec = NULL;
    short *pcm = NULL;
    int frames = 0, cap = 0, st, eof = 0, ok = 0;

    if (avformat_open_input(&fmt, path, NULL, NULL) < 0) goto end;
    if (avformat_find_stream_info(fmt, NULL) < 0) goto end;
    st = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (st < 0) goto end;
    dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(dec, fmt->streams[st]->codecpar);
    if (avcodec_open2(dec, codec, NULL) < 0 || dec->sample_rate <= 0) goto end;
    if (dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&dec->ch_layout, dec->ch_layout.nb_channels);
    if (*out_rate == 0) {
        *out_rate = dec->sample_rate;
        *out_ch = dec->ch_layout.nb_channels > 1 ? MAX_CH : 1;
    }
    /* mp4 pads the last AAC frame, but its track duration is exact: decoding stops there. */
    AVStream *as = fmt->streams[st];
    int64_t limit = strstr(fmt->iformat->name, "mp4") && as->duration > 0
                    ? av_rescale_q(as->duration, as->time_base, (AVRational) {1, *out_rate}) : 0;
    AVChannelLayout layout;
    av_channel_layout_default(&layout, *out_ch);
    if (swr_alloc_set_opts2(&swr, &layout, AV_SAMPLE_FMT_S16, *out_rate, &dec->ch_layout,
                            dec->sample_fmt, dec->sample_rate, 0, NULL) < 0 || swr_init(swr) < 0)
        goto end;

    while (!eof) {
        if (av_read_frame(fmt, pkt) < 0) {
            eof = 1;
            avcodec_send_packet(dec, NULL);
        } else if (pkt->stream_index == st) {
            avcodec_send_packet(dec, pkt);
        }
        av_packet_unref(pkt);
        while (avcodec_receive_frame(dec, frm) == 0) {
            int got = append(swr, (const uint8_t **) frm->extended_data, frm->nb_samples, &pcm, &frames, &cap, *out_ch);
            av_frame_unref(frm);
            if (got < 0) goto end;
        }
    }
    while (append(swr, NULL, 0, &pcm, &frames, &cap, *out_ch) > 0);
    if (limit > 0 && frames > limit) frames = (int) limit;
    ok = frames > 0;
end:
    if (!ok) {
        free(pcm);
        pcm = NULL;
    }
    *out_frames = frames;
    swr_free(&swr);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    av_packet_free(&pkt);
    av_frame_free(&frm);
    return pcm;
}

/* Adds n frames of the unedited audio, from source frame pos, into acc. */
static void mix(int *acc, int pos, int n) {
    for (int i = 0; i < nsources; i++) {
        Source *s = &sources[i];
        int a = pos > s->start ? pos : s->start;
        int b = pos + n < s->start + s->frames ? pos + n : s->start + s->frames;
        if (a >= b) continue;
        int *dst = acc + (size_t) (a - pos) * channels;
        short *src = s->pcm + (size_t) (a - s->start) * channels;
        for (int j = 0; j < (b - a) * channels; j++) dst[j] += src[j];
    }
}

static float smoothstep(float k) {
    if (k < 0.0f) k = 0.0f;
    else if (k > 1.0f) k = 1.0f;
    return k * k * (3.0f - 2.0f * k);
}

/* Gain of filter f at timeline frame t, inside [f->start, f->end). */
static float filter_gain(const Filter *f, int t) {
    int len = f->end - f->start, i = t - f->start;
    switch (f->type) {
    case 1: /* GainSegment */
        return f->p1;
    case 0: /* SmoothRampSegment */
    case 2: /* SmoothDecaySegment */
        return f->p1 + smoothstep(len > 1 ? i / (1.0f * (len - 1)) : 0.0f) * (f->p2 - f->p1);
    case 3: { /* PitchSegment: from p2 to p1, p1 held, back to p2 */
        int fade = PITCH_FADE;
        if (2 * fade > len) fade = len / 2;
        if (i < fade) return f->p2 + smoothstep(i / (float) fade) * (f->p1 - f->p2);
        if (i >= len - fade) return f->p1 + smoothstep((i - (len - fade)) / (float) fade) * (f->p2 - f->p1);
        return f->p1;
    }
    }
    return 1.0f;
}

/*
 * Fills acc with n frames of the edited timeline from frame t0: trims cut out, filters and global
 * volume applied, clipped to 16 bits, zeros past the end. Returns the frames before the end.
 */
static int read_timeline(int *acc, int t0, int n) {
    int real = timeline_frames() - t0, src = t0, k = 0, done = 0;
    if (real > n) real = n;
    if (real < 0) real = 0;
    memset(acc, 0, (size_t) n * channels * sizeof(int));

    while (k < ntrims && src >= trims[2 * k]) {
        src += trims[2 * k + 1] - trims[2 * k];
        k++;
    }
    while (done < real) {
        int run = real - done;
        if (k < ntrims && trims[2 * k] - src < run) run = trims[2 * k] - src;
        mix(acc + (size_t) done * channels, src, run);
        done += run;
        src += run;
        while (k < ntrims && src >= trims[2 * k]) {
            src += trims[2 * k + 1] - trims[2 * k];
            k++;
        }
    }

    /* Each gain truncates toward zero, as the int casts of Segment.apply do. */
    for (int f = 0; f < nfilters; f++) {
        int a = filters[f].start > t0 ? filters[f].start : t0;
        int b = filters[f].end < t0 + real ? filters[f].end : t0 + real;
        for (int t = a; t < b; t++) {
            float g = filter_gain(&filters[f], t);
            int *p = acc + (size_t) (t - t0) * channels;
            for (int c = 0; c < channels; c++) p[c] = (int) (p[c] * g);
        }
    }
    for (int j = 0; j < real * channels; j++) {
        int v = volume != 1.0f ? (int) (acc[j] * volume) : acc[j];
        acc[j] = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
    }
    return real;
}

/* Calls JNI.updateJniWorkProgress(percent); true when the task must stop (or the call threw). */
static int report(JNIEnv *env, jobject thiz, jmethodID progress, int percent) {
    return (*env)->CallBooleanMethod(env, thiz, progress, percent) || stop_flag || (*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL Java_com_dranolio_quicksongeditor_JNI_initialize(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mtx);
    while (nsources) free_source(0);
    free(trims);
    free(filters);
    trims = NULL;
    filters = NULL;
    ntrims = nfilters = cursor = 0;
    volume = 1.0f;
    stop_flag = 0;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT jint JNICALL Java_com_dranolio_quicksongeditor_JNI_setAudioSources(JNIEnv *env, jclass cls, jobjectArray paths, jintArray startMillis) {
    int n = (*env)->GetArrayLength(env, paths), loaded = 0;
    jint *ms = (*env)->GetIntArrayElements(env, startMillis, NULL);
    char **names = calloc(n, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, paths, i);
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        names[i] = strdup(s);
        (*env)->ReleaseStringUTFChars(env, js, s);
    }

    /* The listed files make up the audio: any other loaded source is dropped. */
    pthread_mutex_lock(&mtx);
    for (int i = nsources - 1; i >= 0; i--) {
        int listed = 0;
        for (int j = 0; j < n; j++) listed |= strcmp(sources[i].path, names[j]) == 0;
        if (!listed) free_source(i);
    }
    pthread_mutex_unlock(&mtx);

    for (int i = 0; i < n; i++) {
        pthread_mutex_lock(&mtx);
        int idx = find_source(names[i]), r = rate, ch = channels, frames;
        if (idx >= 0) sources[idx].start = (int) ((long long) ms[i] * rate / 1000);
        pthread_mutex_unlock(&mtx);
        if (idx >= 0) {
            loaded++;
            continue;
        }
        short *pcm = decode_file(names[i], &r, &ch, &frames);
        if (!pcm) continue;
        pthread_mutex_lock(&mtx);
        if (rate == 0) {
            rate = r;
            channels = ch;
        }
        sources = realloc(sources, (nsources + 1) * sizeof(Source));
        sources[nsources++] = (Source) {strdup(names[i]), pcm, frames, (int) ((long long) ms[i] * rate / 1000)};
        pthread_mutex_unlock(&mtx);
        loaded++;
    }

    for (int i = 0; i < n; i++) free(names[i]);
    free(names);
    (*env)->ReleaseIntArrayElements(env, startMillis, ms, JNI_ABORT);
    return loaded;
}

JNIEXPORT jboolean JNICALL Java_com_dranolio_quicksongeditor_JNI_isSourceLoaded(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&mtx);
    int idx = find_source(path);
    pthread_mutex_unlock(&mtx);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return idx >= 0;
}

JNIEXPORT void JNICALL Java_com_dranolio_quicksongeditor_JNI_releaseResource(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&mtx);
    int idx = find_source(path);
    if (idx >= 0) free_source(idx);
    pthread_mutex_unlock(&mtx);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

/* Releases every source, with the trims and filters made for them. */
JNIEXPORT jint JNICALL Java_com_dranolio_quicksongeditor_JNI_releaseAudioVideoSources(JNIEnv *env, jclass cls, jint seconds, jboolean videoMode) {
    pthread_mutex_lock(&mtx);
    while (nsources) free_source(0);
    ntrims = nfilters = cursor = 0;
    pthread_mutex_unlock(&mtx);
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_dranolio_quicksongeditor_JNI_getRawAudioInfo(JNIEnv *env, jobject thiz, jint edition) {
    pthread_mutex_lock(&mtx);
    int frames = total_frames(), ch = channels, r = rate;
    pthread_mutex_unlock(&mtx);
    if (ch == 0) return NULL;
    jclass cls = (*env)->FindClass(env, "com/dranolio/audio/RawAudioInfo");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "estimatedNumSamples", "I"), frames);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "nChannels", "I"), ch);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "sampleRate", "I"), r);
    return info;
}

/*
 * One big-endian int per step * FRAME_SIZE frames of the unedited audio: the peak absolute sample
 * of that block, for as many ints as the buffer holds. Returns the ints written, or -100.
 */
JNIEXPORT jint JNICALL Java_com_dranolio_quicksongeditor_JNI_getFrameGainsJni(JNIEnv *env, jobject thiz, jobject buffer, jint step, jint edition) {
    uint8_t *out = (*env)->GetDirectBufferAddress(env, buffer);
    int count = (int) ((*env)->GetDirectBufferCapacity(env, buffer) / 4), span = step * FRAME_SIZE, last = -1;
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "updateJniWorkProgress", "(I)Z");
    int *acc = malloc((size_t) span * MAX_CH * sizeof(int));

    for (int i = 0; i < count; i++) {
        int peak = 0;
        pthread_mutex_lock(&mtx);
        memset(acc, 0, (size_t) span * channels * sizeof(int));
        mix(acc, i * span, span);
        for (int j = 0; j < span * channels; j++) {
            int v = abs(acc[j]);
            if (v > peak) peak = v;
        }
        pthread_mutex_unlock(&mtx);
        if (peak > 32767) peak = 32767;
        out[4 * i] = out[4 * i + 1] = 0;
        out[4 * i + 2] = (uint8_t) (peak >> 8);
        out[4 * i + 3] = (uint8_t) peak;
        int percent = (i + 1) * 100 / count;
        if (percent != last) {
            last = percent;
            if (report(env, thiz, progress, percent)) {
                free(acc);
                return STOPPED;
            }
        }
    }
    free(acc);
    return count;
}

/*
 * Writes frames interleaved big-endian 16-bit frames of the edited timeline from timeline frame
 * start into buffer (at most what it holds). Returns the frames before the end of the timeline.
 */
JNIEXPORT jint JNICALL Java_com_dranolio_quicksongeditor_JNI_getRawSamplesJni(JNIEnv *env, jobject thiz, jobject buffer, jint start, jint frames) {
    uint8_t *out = (*env)->GetDirectBufferAddress(env, buffer);
    long cap = (long) (*env)->GetDirectBufferCapacity(env, buffer);
    pthread_mutex_lock(&mtx);
    int ch = channels, real = 0;
    if (ch && frames > cap / (2 * ch)) frames = (int) (cap / (2 * ch));
    int *acc = ch && frames > 0 ? malloc((size_t) frames * ch * sizeof(int)) : NULL;
    if (acc) real = read_timeline(acc, start, frames);
    pthread_mutex_unlock(&mtx);
    if (!acc) return 0;
    for (int j = 0; j < frames * ch; j++) {
        out[2 * j] = (uint8_t) (acc[j] >> 8);
        out[2 * j + 1] = (uint8_t) acc[j];
    }
    free(acc);
    return real;
}

JNIEXPORT jboolean JNICALL Java_com_dranolio_quicksongeditor_JNI_seekAudioSample(JNIEnv *env, jclass cls, jint location, jint mode, jintArray locations) {
    pthread_mutex_lock(&mtx);
    cursor = location;
    pthread_mutex_unlock(&mtx);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dranolio_quicksongeditor_JNI_updateTrimsArray(JNIEnv *env, jclass cls, jintArray pairs, jint count, jint edition) {
    jint *p = (*env)->GetIntArrayElements(env, pairs, NULL);
    pthread_mutex_lock(&mtx);
    int total = total_frames();
    trims = realloc(trims, (count + 1) * 2 * sizeof(int));
    ntrims = 0;
    for (int k = 0; k < count; k++) {
        int a = p[2 * k] < 0 ? 0 : p[2 * k] > total ? total : p[2 * k];
        int b = p[2 * k + 1] > total ? total : p[2 * k + 1];
        if (b <= a) continue;
        trims[2 * ntrims] = a;
        trims[2 * ntrims + 1] = b;
        ntrims++;
    }
    pthread_mutex_unlock(&mtx);
    (*env)->ReleaseIntArrayElements(env, pairs, p, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_dranolio_quicksongeditor_JNI_updateFiltersArray(JNIEnv *env, jclass cls, jfloatArray records, jint count, jint edition) {
    jfloat *r = (*env)->GetFloatArrayElements(env, records, NULL);
    pthread_mutex_lock(&mtx);
    filters = realloc(filters, (count + 1) * sizeof(Filter));
    for (int k = 0; k < count; k++)
        filters[k] = (Filter) {(int) r[5 * k], (int) r[5 * k + 1], (int) r[5 * k + 2], r[5 * k + 3], r[5 * k + 4]};
    nfilters = count;
    pthread_mutex_unlock(&mtx);
    (*env)->ReleaseFloatArrayElements(env, records, r, JNI_ABORT);
}

/* globalVol[0] is the linear gain of playback and render (1.0 leaves the audio as it is). */
JNIEXPORT void JNICALL Java_com_dranolio_quicksongeditor_JNI_updateGlobalVolume(JNIEnv *env, jclass cls, jfloatArray globalVol, jint displacement) {
    jfloat v;
    (*env)->GetFloatArrayRegion(env, globalVol, 0, 1, &v);
    pthread_mutex_lock(&mtx);
    volume = v;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void JNICALL Java_com_dranolio_quicksongeditor_JNI_stopItJni(JNIEnv *env, jclass cls, jboolean stop) {
    stop_flag = stop;
}

/* Sends one frame (NULL: flush) to the encoder and writes the packets it gives. */
static int encode(AVFormatContext *oc, AVCodecContext *enc, AVFrame *frm, AVPacket *pkt) {
    int r = avcodec_send_frame(enc, frm);
    while (r >= 0) {
        r = avcodec_receive_packet(enc, pkt);
        if (r == AVERROR(EAGAIN) || r == AVERROR_EOF) return 0;
        if (r < 0) break;
        av_packet_rescale_ts(pkt, enc->time_base, oc->streams[0]->time_base);
        pkt->stream_index = 0;
        r = av_interleaved_write_frame(oc, pkt);
    }
    return r;
}

/*
 * Encodes the edited timeline, from the seek cursor to its end, into outPath: mp3 through
 * libmp3lame when the name ends in ".mp3", otherwise AAC in an m4a container. Returns 0, -100 when
 * stopped (the partial file is deleted), or -1 on an error.
 */
JNIEXPORT jint JNICALL Java_com_dranolio_quicksongeditor_JNI_renderAudio(JNIEnv *env, jobject thiz, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    size_t plen = strlen(path);
    int mp3 = plen > 4 && strcmp(path + plen - 4, ".mp3") == 0;
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "updateJniWorkProgress", "(I)Z");
    AVFormatContext *oc = NULL;
    AVCodecContext *enc = NULL;
    SwrContext *swr = NULL;
    AVAudioFifo *fifo = NULL;
    AVFrame *frm = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    uint8_t **conv = NULL;
    int *acc = NULL;
    short *pcm = NULL;
    int ret = -1, opened = 0, last = -1;

    pthread_mutex_lock(&mtx);
    int ch = channels, in_rate = rate, t = cursor, len = timeline_frames();
    pthread_mutex_unlock(&mtx);
    int first = t, total = len - t;
    const AVCodec *codec = avcodec_find_encoder_by_name(mp3 ? "libmp3lame" : "aac");
    if (ch == 0 || !codec || avformat_alloc_output_context2(&oc, NULL, mp3 ? "mp3" : "ipod", path) < 0)
        goto end;

    enc = avcodec_alloc_context3(codec);
    enc->sample_fmt = codec->sample_fmts[0];
    enc->sample_rate = codec->supported_samplerates ? 44100 : in_rate;
    for (const int *sr = codec->supported_samplerates; sr && *sr; sr++)
        if (*sr == in_rate) enc->sample_rate = in_rate;
    av_channel_layout_default(&enc->ch_layout, ch);
    enc->bit_rate = 64000 * ch;
    enc->time_base = (AVRational) {1, enc->sample_rate};
    if (oc->oformat->flags & AVFMT_GLOBALHEADER) enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(enc, codec, NULL) < 0) goto end;
    AVStream *st = avformat_new_stream(oc, NULL);
    avcodec_parameters_from_context(st->codecpar, enc);
    st->time_base = enc->time_base;
    if (avio_open(&oc->pb, path, AVIO_FLAG_WRITE) < 0) goto end;
    opened = 1;
    if (avformat_write_header(oc, NULL) < 0) goto end;

    AVChannelLayout layout;
    av_channel_layout_default(&layout, ch);
    if (swr_alloc_set_opts2(&swr, &enc->ch_layout, enc->sample_fmt, enc->sample_rate, &layout,
                            AV_SAMPLE_FMT_S16, in_rate, 0, NULL) < 0 || swr_init(swr) < 0)
        goto end;
    int frame_size = enc->frame_size > 0 ? enc->frame_size : FRAME_SIZE;
    int room = (int) av_rescale_rnd(BLOCK, enc->sample_rate, in_rate, AV_ROUND_UP) + 256;
    fifo = av_audio_fifo_alloc(enc->sample_fmt, ch, room);
    acc = malloc((size_t) BLOCK * MAX_CH * sizeof(int));
    pcm = malloc((size_t) BLOCK * MAX_CH * sizeof(short));
    if (!fifo || !acc || !pcm || av_samples_alloc_array_and_samples(&conv, NULL, ch, room, enc->sample_fmt, 0) < 0)
        goto end;

    int64_t pts = 0;
    for (;;) {
        int n = len - t < BLOCK ? len - t : BLOCK;
        if (n < 0) n = 0;
        if (n > 0) {
            pthread_mutex_lock(&mtx);
            read_timeline(acc, t, n);
            pthread_mutex_unlock(&mtx);
            for (int j = 0; j < n * ch; j++) pcm[j] = (short) acc[j];
            t += n;
        }
        const uint8_t *in = (const uint8_t *) pcm;
        int got = swr_convert(swr, conv, room, n ? &in : NULL, n);
        if (got < 0 || (got > 0 && av_audio_fifo_write(fifo, (void **) conv, got) < got)) goto end;
        int flush = n == 0 && got == 0;
        while (av_audio_fifo_size(fifo) >= frame_size || (flush && av_audio_fifo_size(fifo) > 0)) {
            av_frame_unref(frm);
            frm->nb_samples = av_audio_fifo_size(fifo) < frame_size ? av_audio_fifo_size(fifo) : frame_size;
            frm->format = enc->sample_fmt;
            frm->sample_rate = enc->sample_rate;
            av_channel_layout_copy(&frm->ch_layout, &enc->ch_layout);
            if (av_frame_get_buffer(frm, 0) < 0) goto end;
            av_audio_fifo_read(fifo, (void **) frm->data, frm->nb_samples);
            frm->pts = pts;
            pts += frm->nb_samples;
            if (encode(oc, enc, frm, pkt) < 0) goto end;
        }
        if (flush) break;
        int percent = total > 0 ? (int) ((long long) (t - first) * 100 / total) : 100;
        if (percent != last) {
            last = percent;
            if (report(env, thiz, progress, percent)) {
                ret = STOPPED;
                goto end;
            }
        }
    }
    if (encode(oc, enc, NULL, pkt) < 0 || av_write_trailer(oc) < 0) goto end;
    ret = 0;
end:
    if (opened) avio_closep(&oc->pb);
    if (opened && ret != 0) remove(path);
    avformat_free_context(oc);
    avcodec_free_context(&enc);
    swr_free(&swr);
    if (fifo) av_audio_fifo_free(fifo);
    if (conv) av_freep(&conv[0]);
    av_freep(&conv);
    av_frame_free(&frm);
    av_packet_free(&pkt);
    free(acc);
    free(pcm);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ret;
}
