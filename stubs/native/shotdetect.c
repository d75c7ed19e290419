/* Stand-in for the native shot-detection library: compares RGB24 pictures and decodes videos through FFmpeg. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

#define DEFAULT_THRESHOLD 20

typedef struct { int32_t width, height; uint8_t rgb[]; } Picture;

typedef struct {
    char *input, *output, *alphaId, *title;
    jint threshold, maxShotMs, year;
    jboolean drawShot, drawFirst, drawMiddle, drawLast, drawThumb, rgbGraph, hsvGraph, yuvGraph, videoXML, audioXML, timecode;
    int shots;
    char shotsDirectory[4096];
} Film;

static jfieldID filmPointer;

static Film *film(JNIEnv *env, jobject self) { return (Film *) (intptr_t) (*env)->GetLongField(env, self, filmPointer); }

#define JNI(type, name) JNIEXPORT type JNICALL Java_cattura_processing_shotdetect_ShotDetect_##name
#define SET(name, type, field) JNI(void, name)(JNIEnv *env, jobject self, type value) { film(env, self)->field = value; }
#define SET_STRING(name, field) JNI(void, name)(JNIEnv *env, jobject self, jstring value) { \
        Film *f = film(env, self); \
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL); \
        free(f->field); \
        f->field = strdup(chars); \
        (*env)->ReleaseStringUTFChars(env, value, chars); }

SET_STRING(setInputPath, input)
SET_STRING(setOutputPath, output)
SET_STRING(setAlphaId, alphaId)
SET_STRING(setTitle, title)
SET(setThreshold, jint, threshold)
SET(setMaxShotMsDuration, jint, maxShotMs)
SET(setYear, jint, year)
SET(setDrawShot, jboolean, drawShot)
SET(setDrawFirstImage, jboolean, drawFirst)
SET(setDrawMiddleImage, jboolean, drawMiddle)
SET(setDrawLastImage, jboolean, drawLast)
SET(setDrawThumb, jboolean, drawThumb)
SET(setDrawRgbGraph, jboolean, rgbGraph)
SET(setDrawHsvGraph, jboolean, hsvGraph)
SET(setDrawYuvGraph, jboolean, yuvGraph)
SET(setGenerateVideoXML, jboolean, videoXML)
SET(setGenerateAudioXML, jboolean, audioXML)
SET(setShowTimecode, jboolean, timecode)

JNI(jint, getDefaultThreshold)(JNIEnv *env, jclass type) { return DEFAULT_THRESHOLD; }

JNI(jint, getDefaultMaxShotMsDuration)(JNIEnv *env, jclass type) { return 0; }

JNI(void, initialize)(JNIEnv *env, jclass type) { filmPointer = (*env)->GetFieldID(env, type, "_filmPointer", "J"); }

JNI(jlong, createNativeObject)(JNIEnv *env, jclass type) {
    Film *f = calloc(1, sizeof(Film));
    f->threshold = DEFAULT_THRESHOLD;
    return (jlong) (intptr_t) f;
}

static void createMainDirectory(Film *f) {
    char *path = f->shotsDirectory;
    snprintf(path, sizeof f->shotsDirectory, "%s/%s%sshots", f->output ? f->output : ".", f->alphaId ? f->alphaId : "", f->alphaId ? "/" : "");
    for(char *slash = path + 1; *slash; slash++) if(*slash == '/') *slash = 0, mkdir(path, 0755), *slash = '/';
    mkdir(path, 0755);
}

JNI(void, createMainDirectory)(JNIEnv *env, jobject self) { createMainDirectory(film(env, self)); }

static void newShot(Film *f, const Picture *p) {
    char name[4200];
    f->shots++;
    if(!f->drawShot || !f->drawFirst) return;
    snprintf(name, sizeof name, "%s/shot_%04d.ppm", f->shotsDirectory, f->shots);
    FILE *file = fopen(name, "wb");
    if(!file) return perror(name);
    fprintf(file, "P6\n%d %d\n255\n", p->width, p->height);
    fwrite(p->rgb, 3, (size_t) p->width * p->height, file);
    fclose(file);
}

/* The mean absolute difference of the samples, as a percent of 255 */
static int differs(const Film *f, const Picture *a, const Picture *b) {
    const size_t samples = (size_t) a->width * a->height * 3;
    uint64_t sum = 0;
    for(size_t i = 0; i < samples; i++) sum += abs(a->rgb[i] - b->rgb[i]);
    return samples && sum * 100.0 / (samples * 255.0) >= f->threshold;
}

JNI(void, saveFirstShotNative)(JNIEnv *env, jobject self, jlong picture) { newShot(film(env, self), (Picture *) (intptr_t) picture); }

JNI(jboolean, compareFrameNative)(JNIEnv *env, jobject self, jlong picture, jlong previous) {
    Film *f = film(env, self);
    if(!differs(f, (Picture *) (intptr_t) picture, (Picture *) (intptr_t) previous)) return JNI_FALSE;
    newShot(f, (Picture *) (intptr_t) picture);
    return JNI_TRUE;
}

typedef struct {
    Film *film;
    AVCodecContext *codec;
    AVRational timeBase;
    struct SwsContext *scale;
    Picture *current, *previous;
    int64_t frames, shotStartMs;
} Decoder;

static int receive(Decoder *d, AVFrame *frame) {
    int result;
    while((result = avcodec_receive_frame(d->codec, frame)) >= 0) {
        if(!d->current) {
            const size_t size = sizeof(Picture) + (size_t) frame->width * frame->height * 3;
            d->current = malloc(size);
            d->previous = malloc(size);
            d->current->width = d->previous->width = frame->width;
            d->current->height = d->previous->height = frame->height;
        }
        Picture *p = d->current;
        d->scale = sws_getCachedContext(d->scale, frame->width, frame->height, frame->format, p->width, p->height, AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
        uint8_t *planes[] = { p->rgb };
        const int strides[] = { 3 * p->width };
        sws_scale(d->scale, (const uint8_t * const *) frame->data, frame->linesize, 0, frame->height, planes, strides);
        const int64_t ms = av_rescale_q(frame->best_effort_timestamp, d->timeBase, (AVRational) { 1, 1000 });
        const jint maxShotMs = d->film->maxShotMs;
        if(d->frames++ == 0 || differs(d->film, p, d->previous) || (maxShotMs > 0 && ms - d->shotStartMs >= maxShotMs)) {
            newShot(d->film, p);
            d->shotStartMs = ms;
        }
        d->current = d->previous;
        d->previous = p;
    }
    return result == AVERROR(EAGAIN) || result == AVERROR_EOF ? 0 : result;
}

JNI(jint, process)(JNIEnv *env, jobject self) {
    Decoder d = { film(env, self) };
    AVFormatContext *format = NULL;
    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    const AVCodec *decoder = NULL;
    int stream = 0, result;
    createMainDirectory(d.film);
    if((result = avformat_open_input(&format, d.film->input, NULL, NULL)) >= 0
            && (result = avformat_find_stream_info(format, NULL)) >= 0
            && (result = stream = av_find_best_stream(format, AVMEDIA_TYPE_VIDEO, -1, -1, &decoder, 0)) >= 0
            && (result = (d.codec = avcodec_alloc_context3(decoder)) ? 0 : AVERROR(ENOMEM)) >= 0
            && (result = avcodec_parameters_to_context(d.codec, format->streams[stream]->codecpar)) >= 0
            && (result = avcodec_open2(d.codec, decoder, NULL)) >= 0) {
        d.timeBase = format->streams[stream]->time_base;
        while((result = av_read_frame(format, packet)) >= 0) {
            if(packet->stream_index == stream && (result = avcodec_send_packet(d.codec, packet)) >= 0) result = receive(&d, frame);
            av_packet_unref(packet);
            if(result < 0) break;
        }
        if(result == AVERROR_EOF && (result = avcodec_send_packet(d.codec, NULL)) >= 0) result = receive(&d, frame);
    }
    if(result < 0) fprintf(stderr, "shotdetect: cannot read %s: %s\n", d.film->input, av_err2str(result));
    sws_freeContext(d.scale);
    avcodec_free_context(&d.codec);
    avformat_close_input(&format);
    av_packet_free(&packet);
    av_frame_free(&frame);
    free(d.current);
    free(d.previous);
    return result < 0;
}
