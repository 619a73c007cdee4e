/*
 * Stand-in for libitx, the app's video decoder behind ITXNative (the calls ITXDecoder2 makes): one
 * decoder per channel, H.264 for codec types 1 and 2 and JPEG for 3, decoding with FFmpeg's
 * libavcodec and scaling with libswscale into the android.graphics.Bitmap given, which it fills
 * through Bitmap.setPixels (no AndroidBitmap_* outside Android). Return codes: >0 a picture was
 * drawn, 0 nothing to draw (parameter sets only, or not asked to draw), <0 error.
 * The fish-eye calls scale the whole picture into the fish-eye bitmap: there is no dewarp here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define MAX_CHANNELS 64

struct decoder {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	uint32_t *argb;
	int argb_size;
};

static struct decoder *decoders[MAX_CHANNELS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Size of the fish-eye output picture. */
static const jint fisheye_width = 1280, fisheye_height = 720;

static void decoder_free(struct decoder *d)
{
	if (!d)
		return;
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frame);
	sws_freeContext(d->sws);
	free(d->argb);
	free(d);
}

JNIEXPORT jint JNICALL Java_com_melsalix_decoder_ITXNative_itxDecodeInit2(JNIEnv *env, jclass cls, jbyte codectype, jint chan)
{
	enum AVCodecID id = codectype == 1 || codectype == 2 ? AV_CODEC_ID_H264 : codectype == 3 ? AV_CODEC_ID_MJPEG : AV_CODEC_ID_NONE;
	const AVCodec *codec = id == AV_CODEC_ID_NONE ? NULL : avcodec_find_decoder(id);
	struct decoder *d;

	if (chan < 0 || chan >= MAX_CHANNELS || !codec)
		return -1;
	d = calloc(1, sizeof(*d));
	if (!d)
		return -1;
	d->ctx = avcodec_alloc_context3(codec);
	d->pkt = av_packet_alloc();
	d->frame = av_frame_alloc();
	if (!d->ctx || !d->pkt || !d->frame) {
		decoder_free(d);
		return -1;
	}
	d->ctx->thread_count = 1;			/* one picture out for each frame in */
	d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (avcodec_open2(d->ctx, codec, NULL) < 0) {
		decoder_free(d);
		return -1;
	}
	pthread_mutex_lock(&lock);
	decoder_free(decoders[chan]);
	decoders[chan] = d;
	pthread_mutex_unlock(&lock);
	return chan;
}

JNIEXPORT jint JNICALL Java_com_melsalix_decoder_ITXNative_itxDecodeDelete2(JNIEnv *env, jclass cls, jint chan)
{
	if (chan < 0 || chan >= MAX_CHANNELS)
		return -1;
	pthread_mutex_lock(&lock);
	decoder_free(decoders[chan]);
	decoders[chan] = NULL;
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Whether an H.264 frame (Annex B) holds a picture: a slice NAL unit (types 1 to 5). */
static int has_slice(const uint8_t *p, int len)
{
	for (int i = 0; i + 3 < len; i++)
		if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1 && (p[i + 3] & 0x1f) >= 1 && (p[i + 3] & 0x1f) <= 5)
			return 1;
	return 0;
}

/* Feeds one frame to the channel's decoder (lock held): 1 a picture is in d->frame, 0 none, <0 error. */
static int decode(JNIEnv *env, struct decoder *d, jbyteArray data, jbyte fourcc)
{
	jsize len = data ? (*env)->GetArrayLength(env, data) : 0;
	int ret, picture;

	if (len <= 0 || av_new_packet(d->pkt, len) < 0)
		return -2;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) d->pkt->data);
	picture = d->ctx->codec_id != AV_CODEC_ID_H264 || has_slice(d->pkt->data, len);
	if (fourcc == 1)
		d->pkt->flags |= AV_PKT_FLAG_KEY;
	d->ctx->skip_frame = picture ? AVDISCARD_DEFAULT : AVDISCARD_NONREF;	/* no picture is asked of parameter sets */
	ret = avcodec_send_packet(d->ctx, d->pkt);
	av_packet_unref(d->pkt);
	if (!picture)
		return 0;
	if (ret < 0)
		return -3;
	ret = avcodec_receive_frame(d->ctx, d->frame);
	if (ret == AVERROR(EAGAIN))
		return 0;
	if (ret < 0)
		return -4;
	if (d->frame->decode_error_flags || (d->frame->flags & AV_FRAME_FLAG_CORRUPT)) {
		av_frame_unref(d->frame);
		return -5;
	}
	return 1;
}

/* Scales the decoded picture into the bitmap (lock held): 1 drawn, <0 error. */
static int draw(JNIEnv *env, struct decoder *d, jobject bitmap)
{
	jclass bc;
	jmethodID setPixels;
	jintArray pixels;
	jint bw, bh;
	uint8_t *dst[4] = {NULL};
	int stride[4] = {0};

	if (!bitmap)
		return -6;
	bc = (*env)->GetObjectClass(env, bitmap);
	bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	setPixels = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
	if (bw <= 0 || bh <= 0)
		return -6;
	if (d->argb_size != bw * bh) {
		free(d->argb);
		d->argb = malloc((size_t) bw * bh * 4);
		d->argb_size = d->argb ? bw * bh : 0;
		if (!d->argb)
			return -7;
	}
	d->sws = sws_getCachedContext(d->sws, d->frame->width, d->frame->height, d->frame->format,
			bw, bh, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (!d->sws)
		return -7;
	dst[0] = (uint8_t *) d->argb;			/* RGB32 is 0xAARRGGBB in a native int, as setPixels takes */
	stride[0] = bw * 4;
	sws_scale(d->sws, (const uint8_t *const *) d->frame->data, d->frame->linesize, 0, d->frame->height, dst, stride);
	pixels = (*env)->NewIntArray(env, bw * bh);
	if (!pixels)
		return -7;
	(*env)->SetIntArrayRegion(env, pixels, 0, bw * bh, (const jint *) d->argb);
	(*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, bw, 0, 0, bw, bh);
	(*env)->DeleteLocalRef(env, pixels);
	return (*env)->ExceptionCheck(env) ? -8 : 1;
}

static jint decode_to_bitmap(JNIEnv *env, jobject bitmap, jbyteArray data, jbyte fourcc, jint chan, jboolean rgb)
{
	struct decoder *d;
	int ret;

	if (chan < 0 || chan >= MAX_CHANNELS)
		return -1;
	pthread_mutex_lock(&lock);
	d = decoders[chan];
	ret = d ? decode(env, d, data, fourcc) : -1;
	if (ret > 0) {
		ret = rgb ? draw(env, d, bitmap) : 0;
		av_frame_unref(d->frame);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_melsalix_decoder_ITXNative_itxDecodeToBitmap(JNIEnv *env, jclass cls, jobject bitmap,
		jbyteArray data, jint width, jint height, jbyte fourcc, jbyte codectype, jint chan, jboolean rgb)
{
	return decode_to_bitmap(env, bitmap, data, fourcc, chan, rgb);
}

JNIEXPORT jint JNICALL Java_com_melsalix_decoder_ITXNative_itxDecodeToFishEyeBitmap(JNIEnv *env, jclass cls, jobject bitmap,
		jbyteArray data, jint width, jint height, jbyte fourcc, jbyte codectype, jint chan, jboolean rgb)
{
	return decode_to_bitmap(env, bitmap, data, fourcc, chan, rgb);
}

/* Decodes into the direct buffer as planar YUV 4:2:0 of width x height. */
JNIEXPORT jint JNICALL Java_com_melsalix_decoder_ITXNative_itxDecodeToByteBuffer(JNIEnv *env, jclass cls, jobject buffer,
		jbyteArray data, jint width, jint height, jbyte fourcc, jbyte codectype, jint chan)
{
	uint8_t *out = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	jlong cap = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
	struct decoder *d;
	int ret;

	if (chan < 0 || chan >= MAX_CHANNELS || !out || width <= 0 || height <= 0 || cap < (jlong) width * height * 3 / 2)
		return -1;
	pthread_mutex_lock(&lock);
	d = decoders[chan];
	ret = d ? decode(env, d, data, fourcc) : -1;
	if (ret > 0) {
		uint8_t *dst[4] = {out, out + width * height, out + width * height + (width / 2) * (height / 2), NULL};
		int stride[4] = {width, width / 2, width / 2, 0};
		d->sws = sws_getCachedContext(d->sws, d->frame->width, d->frame->height, d->frame->format,
				width, height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
		if (d->sws)
			sws_scale(d->sws, (const uint8_t *const *) d->frame->data, d->frame->linesize, 0, d->frame->height, dst, stride);
		else
			ret = -7;
		av_frame_unref(d->frame);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* The dewarp view position: nothing to move without a dewarp. */
JNIEXPORT void JNICALL Java_com_melsalix_decoder_ITXNative_itxSetFishEyeSetPosition(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat zoom)
{
}

JNIEXPORT jint JNICALL Java_com_melsalix_decoder_ITXNative_getFishEyeOutWidth(JNIEnv *env, jclass cls)
{
	return fisheye_width;
}

JNIEXPORT jint JNICALL Java_com_melsalix_decoder_ITXNative_getFishEyeOutHeight(JNIEnv *env, jclass cls)
{
	return fisheye_height;
}
