/* Stands in for the native file player behind com.h264.FilePlay.FilePlayer (libFilePlayer.so).
 * Plays a recording written by RealPlayActivity: records of "TUTKH264", int32 LE length (16 + payload),
 * the 16-byte frame header (codec short 0: 0x4E H.264, 0x4F MJPEG; flags 2: 1 = key frame; timestamp ms
 * uint32 12) and the payload; decodes with libavcodec, converts to RGBA with libswscale and calls
 * FileDisplayOneFrame: nType 1 = length in seconds, 2 = position in seconds (mPixels = RGBA), 3 = end. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define MAXP 16

typedef struct { long off; int len, key, codec; unsigned ts; } Rec;

typedef struct {
	FILE *f;
	Rec *r;
	int n;
	unsigned span;
	pthread_t th;
	pthread_cond_t cv;
	int started, stop, pause, seek, speed, rebase, mute, joining;
	jobject obj;
	jmethodID show;
	jfieldID pix;
	uint8_t *rgba;
	int w, h;
} Player;

static JavaVM *vm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Player *slots[MAXP];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved)
{
	vm = v;
	av_log_set_level(AV_LOG_ERROR);
	return JNI_VERSION_1_6;
}

static Player *get(jint h)
{
	return h > 0 && h <= MAXP ? slots[h - 1] : NULL;
}

static long long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static unsigned u32(const unsigned char *b)
{
	return b[0] | b[1] << 8 | b[2] << 16 | (unsigned)b[3] << 24;
}

static void show(JNIEnv *env, Player *p, int type, int len, int nType, int val)
{
	(*env)->CallVoidMethod(env, p->obj, p->show, 0, type, 0, len, p->w, p->h, nType, val);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Converts a decoded frame to RGBA in p->rgba and hands it to Java in mPixels. */
static void display(JNIEnv *env, Player *p, AVFrame *fr, struct SwsContext **sws, jbyteArray *arr, int *alen, Rec *r)
{
	int w = fr->width, h = fr->height, len = w * h * 4, ls = w * 4;
	*sws = sws_getCachedContext(*sws, w, h, fr->format, w, h, AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
	if (!*sws)
		return;
	pthread_mutex_lock(&mu);
	if (len != p->w * p->h * 4)
		p->rgba = realloc(p->rgba, len);
	p->w = w;
	p->h = h;
	sws_scale(*sws, (const uint8_t *const *)fr->data, fr->linesize, 0, h, &p->rgba, &ls);
	pthread_mutex_unlock(&mu);
	if (len != *alen) {
		jbyteArray a = (*env)->NewByteArray(env, len);
		if (*arr)
			(*env)->DeleteGlobalRef(env, *arr);
		*arr = (*env)->NewGlobalRef(env, a);
		(*env)->DeleteLocalRef(env, a);
		*alen = len;
		(*env)->SetObjectField(env, p->obj, p->pix, *arr);
	}
	(*env)->SetByteArrayRegion(env, *arr, 0, len, (jbyte *)p->rgba);
	show(env, p, r->key ? 1 : 2, len, 2, (r->ts - p->r[0].ts) / 1000);
}

static void *run(void *arg)
{
	Player *p = arg;
	JNIEnv *env;
	AVCodecContext *c = NULL;
	AVPacket *pk = av_packet_alloc();
	AVFrame *fr = av_frame_alloc();
	struct SwsContext *sws = NULL;
	jbyteArray arr = NULL;
	int alen = 0, i = 0, codec = 0, end;
	long long bw = 0, d, due;
	unsigned br = 0, rel;

	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	show(env, p, 0, 0, 1, p->span / 1000);
	pthread_mutex_lock(&mu);
	while (!p->stop && i < p->n) {
		if (p->pause) {
			pthread_cond_wait(&p->cv, &mu);
			p->rebase = 1;
			continue;
		}
		if (p->seek >= 0) {
			i = p->seek;
			p->seek = -1;
			p->rebase = 1;
			if (c)
				avcodec_flush_buffers(c);
		}
		Rec *r = &p->r[i];
		rel = r->ts - p->r[0].ts;
		if (p->rebase) {
			bw = now_ms();
			br = rel;
			p->rebase = 0;
		}
		/* speed 1 plays at the recorded pace, 2 twice as fast, -2 at half speed */
		d = (long long)rel - br;
		due = bw + (p->speed == 2 ? d / 2 : p->speed == -2 ? d * 2 : d);
		if (now_ms() < due) {
			struct timespec t = { due / 1000, due % 1000 * 1000000 };
			pthread_cond_timedwait(&p->cv, &mu, &t);
			continue;
		}
		i++;
		pthread_mutex_unlock(&mu);
		int id = r->codec == 0x4E ? AV_CODEC_ID_H264 : r->codec == 0x4F ? AV_CODEC_ID_MJPEG : 0;
		if (id && id != codec) {
			avcodec_free_context(&c);
			c = avcodec_alloc_context3(avcodec_find_decoder(id));
			codec = c && avcodec_open2(c, NULL, NULL) == 0 ? id : 0;
		}
		if (id && id == codec && av_new_packet(pk, r->len) == 0) {
			fseek(p->f, r->off, SEEK_SET);
			if (fread(pk->data, 1, r->len, p->f) == (size_t)r->len && avcodec_send_packet(c, pk) == 0)
				while (avcodec_receive_frame(c, fr) == 0)
					display(env, p, fr, &sws, &arr, &alen, r);
			av_packet_unref(pk);
		}
		pthread_mutex_lock(&mu);
	}
	end = !p->stop;
	pthread_mutex_unlock(&mu);
	if (end)
		show(env, p, 0, 0, 3, 0);
	avcodec_free_context(&c);
	av_packet_free(&pk);
	av_frame_free(&fr);
	sws_freeContext(sws);
	if (arr)
		(*env)->DeleteGlobalRef(env, arr);
	(*env)->DeleteGlobalRef(env, p->obj);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* Stops the thread and waits for it; called and returns with mu held. */
static void halt(Player *p)
{
	if (p->started) {
		pthread_t t = p->th;
		p->stop = 1;
		p->started = 0;
		p->joining++;
		pthread_cond_broadcast(&p->cv);
		pthread_mutex_unlock(&mu);
		pthread_join(t, NULL);
		pthread_mutex_lock(&mu);
		p->joining--;
		pthread_cond_broadcast(&p->cv);
	}
	while (p->joining)
		pthread_cond_wait(&p->cv, &mu);
}

JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVOpenFileDecoder(JNIEnv *env, jobject thiz, jbyteArray data)
{
	int len = (*env)->GetArrayLength(env, data), cap = 0, i;
	char *path = calloc(len + 1, 1);
	unsigned char b[28];
	long size;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)path);
	FILE *f = fopen(path, "rb");
	free(path);
	if (!f)
		return 0;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	rewind(f);
	Player *p = calloc(1, sizeof *p);
	while (fread(b, 1, 28, f) == 28 && !memcmp(b, "TUTKH264", 8)) {
		long off = ftell(f), n = (long)u32(b + 8) - 16;
		if (n < 0 || off + n > size)
			break;
		if (p->n == cap)
			p->r = realloc(p->r, (cap = cap ? cap * 2 : 256) * sizeof(Rec));
		p->r[p->n++] = (Rec){ off, n, b[14] == 1, b[12] | b[13] << 8, u32(b + 24) };
		fseek(f, off + n, SEEK_SET);
	}
	pthread_mutex_lock(&mu);
	for (i = 0; i < MAXP && slots[i]; i++)
		;
	if (p->n == 0 || i == MAXP) {
		pthread_mutex_unlock(&mu);
		fclose(f);
		free(p->r);
		free(p);
		return 0;
	}
	pthread_condattr_t ca;
	pthread_condattr_init(&ca);
	pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
	pthread_cond_init(&p->cv, &ca);
	pthread_condattr_destroy(&ca);
	p->f = f;
	p->span = p->r[p->n - 1].ts - p->r[0].ts;
	p->seek = -1;
	p->speed = 1;
	slots[i] = p;
	pthread_mutex_unlock(&mu);
	return i + 1;
}

JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVCloseFileDecoder(JNIEnv *env, jobject thiz, jint h)
{
	pthread_mutex_lock(&mu);
	Player *p = get(h);
	if (p) {
		slots[h - 1] = NULL;
		halt(p);
	}
	pthread_mutex_unlock(&mu);
	if (!p)
		return -1;
	fclose(p->f);
	free(p->r);
	free(p->rgba);
	pthread_cond_destroy(&p->cv);
	free(p);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVStartFilePlay(JNIEnv *env, jobject thiz, jint h)
{
	int ret = -1;
	pthread_mutex_lock(&mu);
	Player *p = get(h);
	if (p && !p->started) {
		jclass k = (*env)->GetObjectClass(env, thiz);
		p->show = (*env)->GetMethodID(env, k, "FileDisplayOneFrame", "(IIIIIIII)V");
		p->pix = (*env)->GetFieldID(env, k, "mPixels", "[B");
		p->obj = (*env)->NewGlobalRef(env, thiz);
		p->stop = 0;
		p->rebase = 1;
		p->started = pthread_create(&p->th, NULL, run, p) == 0;
		if (!p->started)
			(*env)->DeleteGlobalRef(env, p->obj);
		ret = p->started ? 0 : -2;
	}
	pthread_mutex_unlock(&mu);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVStopFilePlay(JNIEnv *env, jobject thiz, jint h)
{
	pthread_mutex_lock(&mu);
	Player *p = get(h);
	if (p)
		halt(p);
	pthread_mutex_unlock(&mu);
	return p ? 0 : -1;
}

/* Jumps to the last key frame at or before nTimes percent of the length. */
JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVFileSeekPos(JNIEnv *env, jobject thiz, jint h, jint nTimes)
{
	pthread_mutex_lock(&mu);
	Player *p = get(h);
	if (p) {
		unsigned target = (unsigned)((unsigned long long)p->span * nTimes / 100);
		int i, k = 0;
		for (i = 0; i < p->n && p->r[i].ts - p->r[0].ts <= target; i++)
			if (p->r[i].key)
				k = i;
		p->seek = k;
		pthread_cond_broadcast(&p->cv);
	}
	pthread_mutex_unlock(&mu);
	return p ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVFileSetMute(JNIEnv *env, jobject thiz, jint h, jint nSet)
{
	pthread_mutex_lock(&mu);
	Player *p = get(h);
	if (p)
		p->mute = nSet;
	pthread_mutex_unlock(&mu);
	return p ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVFileSetSpeed(JNIEnv *env, jobject thiz, jint h, jint nTimes)
{
	pthread_mutex_lock(&mu);
	Player *p = get(h);
	if (p) {
		p->speed = nTimes;
		p->rebase = 1;
		pthread_cond_broadcast(&p->cv);
	}
	pthread_mutex_unlock(&mu);
	return p ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVFilePause(JNIEnv *env, jobject thiz, jint h, jint nTimes)
{
	pthread_mutex_lock(&mu);
	Player *p = get(h);
	if (p) {
		p->pause = nTimes != 0;
		pthread_cond_broadcast(&p->cv);
	}
	pthread_mutex_unlock(&mu);
	return p ? 0 : -1;
}

/* Writes RGBA w*h as a JPEG: YUVJ420P through libswscale, then libavcodec's MJPEG encoder. */
static int jpeg(const uint8_t *rgba, int w, int h, const char *fn)
{
	const AVCodec *cd = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
	AVCodecContext *c = avcodec_alloc_context3(cd);
	AVFrame *f = av_frame_alloc();
	AVPacket *pk = av_packet_alloc();
	struct SwsContext *s;
	FILE *o;
	int ret = -1, ls = w * 4;
	c->width = f->width = w;
	c->height = f->height = h;
	c->pix_fmt = f->format = AV_PIX_FMT_YUVJ420P;
	c->time_base = (AVRational){ 1, 25 };
	c->flags |= AV_CODEC_FLAG_QSCALE;
	c->global_quality = f->quality = FF_QP2LAMBDA * 3;
	if (avcodec_open2(c, cd, NULL) == 0 && av_frame_get_buffer(f, 0) == 0
			&& (s = sws_getContext(w, h, AV_PIX_FMT_RGBA, w, h, AV_PIX_FMT_YUVJ420P, SWS_BILINEAR, NULL, NULL, NULL))) {
		sws_scale(s, &rgba, &ls, 0, h, f->data, f->linesize);
		sws_freeContext(s);
		if (avcodec_send_frame(c, f) == 0 && avcodec_receive_packet(c, pk) == 0 && (o = fopen(fn, "wb"))) {
			ret = fwrite(pk->data, 1, pk->size, o) == (size_t)pk->size ? 0 : -1;
			fclose(o);
		}
	}
	av_packet_free(&pk);
	av_frame_free(&f);
	avcodec_free_context(&c);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_h264_FilePlay_FilePlayer_AVFileCapture(JNIEnv *env, jobject thiz, jint h, jstring sPath)
{
	const char *fn = (*env)->GetStringUTFChars(env, sPath, NULL);
	int ret = -1;
	pthread_mutex_lock(&mu);
	Player *p = get(h);
	if (p && p->rgba)
		ret = jpeg(p->rgba, p->w, p->h, fn);
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseStringUTFChars(env, sPath, fn);
	return ret;
}
