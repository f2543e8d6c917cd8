/*
 * The app's own effects engine behind com.torridex.voicechanger.JNIInterface: it decodes the
 * source with libsndfile, renders one of the 21 voice effects to mono audio, saves it as 16-bit
 * WAV, and "plays" it by timing playback in real time, since there is no sound device here.
 */
#include <jni.h>
#include <sndfile.h>
#include <pthread.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NFX 21
#define MAXSTEPS 4
#define TWO_PI 6.283185307179586

/* Mono audio held in memory. */
typedef struct { float *x; long n; int sr; } Buf;

/* One processing step: an opcode and up to four parameters. */
typedef struct { char op; float a, b, c, d; } Step;

/*
 * Effect table, one row per code. Opcodes:
 *   R resample(ratio)               E echo(delay_ms, feedback, mix)
 *   V reverb(size, feedback, mix)   C moddelay(base_ms, depth_ms, rate_hz, wet)
 *   M ringmod(freq_hz, mix)         T tremolo(freq_hz, depth)
 *   S softclip(drive)               G gain(factor)
 *   L / H / B  lowpass / highpass / bandpass biquad(freq_hz, q)
 */
static const Step FX[NFX][MAXSTEPS] = {
    /*  0 normal       */ {{0}},
    /*  1 robot        */ {{'M', 50, 1}, {'E', 12, 0.55f, 0.6f}},
    /*  2 monster      */ {{'R', 0.7f}, {'S', 3}, {'L', 3000, 0.7f}},
    /*  3 kid          */ {{'R', 1.25f}},
    /*  4 alien        */ {{'M', 440, 0.7f}, {'C', 5, 3, 4, 0.5f}, {'E', 70, 0.3f, 0.3f}},
    /*  5 bathroom     */ {{'V', 0.6f, 0.78f, 0.4f}},
    /*  6 bee          */ {{'R', 1.2f}, {'C', 2, 1, 28, 1}, {'M', 180, 0.5f}},
    /*  7 chipmunk     */ {{'R', 1.8f}},
    /*  8 chorus       */ {{'C', 18, 6, 1.3f, 0.5f}, {'C', 25, 8, 0.7f, 0.4f}},
    /*  9 death        */ {{'R', 0.55f}, {'E', 220, 0.4f, 0.4f}, {'L', 2000, 0.7f}},
    /* 10 echo         */ {{'E', 300, 0.5f, 0.6f}},
    /* 11 fast         */ {{'R', 1.4f}},
    /* 12 helium       */ {{'R', 1.5f}, {'H', 300, 0.7f}},
    /* 13 hexafluoride */ {{'R', 0.8f}, {'L', 1500, 0.9f}, {'G', 1.2f}},
    /* 14 telephone    */ {{'H', 300, 0.7f}, {'L', 3400, 0.7f}, {'S', 1.5f}},
    /* 15 lazy         */ {{'R', 0.75f}},
    /* 16 tremolo      */ {{'T', 6, 0.8f}},
    /* 17 underwater   */ {{'L', 500, 0.8f}, {'C', 6, 4, 0.8f, 1}, {'G', 1.2f}},
    /* 18 old radio    */ {{'B', 1200, 1.2f}, {'S', 5}, {'G', 0.8f}},
    /* 19 smurf        */ {{'R', 1.65f}, {'C', 10, 3, 2, 0.5f}},
    /* 20 space        */ {{'V', 1.8f, 0.85f, 0.5f}, {'E', 450, 0.3f, 0.35f}},
};

/* ---------- decoding and writing ---------- */

/* Reads any libsndfile-readable file and mixes it to mono float. */
static int load(const char *path, Buf *b)
{
    SF_INFO info;
    memset(&info, 0, sizeof info);
    SNDFILE *f = sf_open(path, SFM_READ, &info);
    if (!f) { fprintf(stderr, "vcmain: cannot read %s: %s\n", path, sf_strerror(NULL)); return -1; }
    int ch = info.channels;
    long cap = 1 << 16, n = 0;
    float *x = malloc(cap * sizeof *x), *tmp = malloc(4096 * ch * sizeof *tmp);
    sf_count_t got;
    while (x && tmp && (got = sf_readf_float(f, tmp, 4096)) > 0) {
        if (n + got > cap) {
            float *nx = realloc(x, (cap = 2 * (n + got)) * sizeof *x);
            if (!nx) { free(x); x = NULL; break; }
            x = nx;
        }
        for (sf_count_t i = 0; i < got; i++) {
            float s = 0;
            for (int c = 0; c < ch; c++) s += tmp[i * ch + c];
            x[n++] = ch == 1 ? s : s / ch;
        }
    }
    free(tmp);
    sf_close(f);
    if (!x || info.samplerate <= 0) { free(x); return -1; }
    b->x = x; b->n = n; b->sr = info.samplerate;
    return 0;
}

/* Writes mono 16-bit PCM WAV, whatever the file name ends in. */
static int save_wav(const char *path, const Buf *b)
{
    SF_INFO info = { .samplerate = b->sr, .channels = 1, .format = SF_FORMAT_WAV | SF_FORMAT_PCM_16 };
    SNDFILE *f = sf_open(path, SFM_WRITE, &info);
    if (!f) { fprintf(stderr, "vcmain: cannot write %s: %s\n", path, sf_strerror(NULL)); return -1; }
    short buf[4096];
    int err = 0;
    for (long i = 0; i < b->n && !err; i += 4096) {
        long k = b->n - i < 4096 ? b->n - i : 4096;
        for (long j = 0; j < k; j++) {
            long v = lrintf(b->x[i + j] * 32768.0f);   /* same scale libsndfile reads with */
            buf[j] = (short)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
        }
        if (sf_write_short(f, buf, k) != k) err = -1;
    }
    if (sf_close(f) != 0) err = -1;
    if (err) fprintf(stderr, "vcmain: write failed for %s\n", path);
    return err;
}

/* ---------- building blocks ---------- */

/* Appends `extra` samples of silence (room for an echo tail). */
static int grow(Buf *b, long extra)
{
    float *nx = realloc(b->x, (b->n + extra) * sizeof *nx);
    if (!nx) return -1;
    memset(nx + b->n, 0, extra * sizeof *nx);
    b->x = nx; b->n += extra;
    return 0;
}

/* RBJ biquad, type 'L' lowpass, 'H' highpass, 'B' bandpass (0 dB peak), applied in place. */
static void biquad(Buf *b, char type, double f0, double q)
{
    if (f0 >= 0.49 * b->sr) f0 = 0.49 * b->sr;
    double w = TWO_PI * f0 / b->sr, cw = cos(w), al = sin(w) / (2 * q);
    double b0, b1, b2, a0 = 1 + al, a1 = -2 * cw, a2 = 1 - al;
    if (type == 'L')      { b0 = (1 - cw) / 2; b1 = 1 - cw;    b2 = b0; }
    else if (type == 'H') { b0 = (1 + cw) / 2; b1 = -(1 + cw); b2 = b0; }
    else                  { b0 = al;           b1 = 0;         b2 = -al; }
    double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
    for (long i = 0; i < b->n; i++) {
        double x0 = b->x[i];
        double y0 = (b0 * x0 + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2) / a0;
        x2 = x1; x1 = x0; y2 = y1; y1 = y0;
        b->x[i] = (float)y0;
    }
}

/* Changes speed and pitch together: ratio > 1 is faster and higher, so shorter. */
static int resample(Buf *b, double ratio)
{
    if (ratio > 1) biquad(b, 'L', 0.45 * b->sr / ratio, 0.7);   /* limit aliasing */
    long m = b->n > 1 ? (long)((b->n - 1) / ratio) + 1 : b->n;
    float *y = malloc((m ? m : 1) * sizeof *y);
    if (!y) return -1;
    for (long i = 0; i < m; i++) {
        double p = i * ratio;
        long k = (long)p;
        double fr = p - k;
        y[i] = k + 1 < b->n ? (float)(b->x[k] * (1 - fr) + b->x[k + 1] * fr) : b->x[k];
    }
    free(b->x);
    b->x = y; b->n = m;
    return 0;
}

/* Time for a feedback loop of `delay` samples to fall by 60 dB, capped at 6 s. */
static long tail_len(long delay, double fb, int sr)
{
    double t = delay * (log(0.001) / log(fb));
    return (long)(t < 6.0 * sr ? t : 6.0 * sr);
}

/* Feedback echo: y = x + mix * delayed(x + fb * delayed). Adds a tail. */
static int echo(Buf *b, double ms, double fb, double mix)
{
    long d = (long)(ms * b->sr / 1000), j = 0;
    if (d < 1) d = 1;
    if (grow(b, tail_len(d, fb, b->sr))) return -1;
    float *line = calloc(d, sizeof *line);
    if (!line) return -1;
    for (long i = 0; i < b->n; i++, j = (j + 1) % d) {
        float w = line[j];
        line[j] = b->x[i] + (float)fb * w;
        b->x[i] += (float)mix * w;
    }
    free(line);
    return 0;
}

/* Schroeder reverb: four parallel combs and two series allpasses, delays scaled by `size`. */
static int reverb(Buf *b, double size, double fb, double mix)
{
    static const double comb_ms[4] = {29.7, 37.1, 41.1, 43.7}, ap_ms[2] = {5.0, 1.7};
    long cd[4], ad[2], ci[4] = {0}, ai[2] = {0}, tot = 0;
    for (int k = 0; k < 4; k++) tot += cd[k] = (long)(comb_ms[k] * size * b->sr / 1000) + 1;
    for (int k = 0; k < 2; k++) tot += ad[k] = (long)(ap_ms[k] * b->sr / 1000) + 1;
    if (grow(b, tail_len(cd[3], fb, b->sr))) return -1;
    float *mem = calloc(tot, sizeof *mem), *cl[4], *al[2], *p = mem;
    if (!mem) return -1;
    for (int k = 0; k < 4; k++) { cl[k] = p; p += cd[k]; }
    for (int k = 0; k < 2; k++) { al[k] = p; p += ad[k]; }
    for (long i = 0; i < b->n; i++) {
        float x = b->x[i], wet = 0;
        for (int k = 0; k < 4; k++) {
            float w = cl[k][ci[k]];
            cl[k][ci[k]] = x + (float)fb * w;
            ci[k] = (ci[k] + 1) % cd[k];
            wet += w * 0.25f;
        }
        for (int k = 0; k < 2; k++) {
            float w = al[k][ai[k]], v = wet + 0.7f * w;
            al[k][ai[k]] = v;
            ai[k] = (ai[k] + 1) % ad[k];
            wet = w - 0.7f * v;
        }
        b->x[i] = (float)((1 - mix) * x + mix * wet);
    }
    free(mem);
    return 0;
}

/* Sine-modulated delay: chorus when wet < 1, vibrato when wet = 1. */
static void moddelay(Buf *b, double base_ms, double depth_ms, double rate, double wet)
{
    /* Runs backwards so reads (always at or before i) still see the input. */
    for (long i = b->n - 1; i >= 0; i--) {
        double d = (base_ms + depth_ms * sin(TWO_PI * rate * i / b->sr)) * b->sr / 1000;
        double p = i - d, v = 0;
        if (p >= 0) {
            long k = (long)p;
            double fr = p - k;
            v = b->x[k] * (1 - fr) + (k + 1 <= i ? b->x[k + 1] * fr : 0);
        }
        b->x[i] = (float)((1 - wet) * b->x[i] + wet * v);
    }
}

/* Ring modulation with a sine carrier, blended with the dry signal. */
static void ringmod(Buf *b, double freq, double mix)
{
    for (long i = 0; i < b->n; i++)
        b->x[i] *= (float)((1 - mix) + mix * sin(TWO_PI * freq * i / b->sr));
}

/* Amplitude modulation between 1 and 1 - depth. */
static void tremolo(Buf *b, double freq, double depth)
{
    for (long i = 0; i < b->n; i++)
        b->x[i] *= (float)(1 - depth * 0.5 * (1 + sin(TWO_PI * freq * i / b->sr)));
}

/* tanh saturation normalised so full scale stays full scale. */
static void softclip(Buf *b, double drive)
{
    double norm = tanh(drive);
    for (long i = 0; i < b->n; i++) b->x[i] = (float)(tanh(drive * b->x[i]) / norm);
}

/* Decodes `path` and applies effect `code`; the result is clipped to [-1, 1]. */
static int render(const char *path, int code, Buf *b)
{
    if (code < 0 || code >= NFX || !path) return -1;
    if (load(path, b)) return -1;
    int err = 0;
    for (int s = 0; s < MAXSTEPS && !err && FX[code][s].op; s++) {
        const Step *t = &FX[code][s];
        switch (t->op) {
        case 'R': err = resample(b, t->a); break;
        case 'E': err = echo(b, t->a, t->b, t->c); break;
        case 'V': err = reverb(b, t->a, t->b, t->c); break;
        case 'C': moddelay(b, t->a, t->b, t->c, t->d); break;
        case 'M': ringmod(b, t->a, t->b); break;
        case 'T': tremolo(b, t->a, t->b); break;
        case 'L': case 'H': case 'B': biquad(b, t->op, t->a, t->b); break;
        case 'S': softclip(b, t->a); break;
        case 'G': for (long i = 0; i < b->n; i++) b->x[i] *= t->a; break;
        }
    }
    if (err) { free(b->x); b->x = NULL; return -1; }
    float peak = 0;
    for (long i = 0; i < b->n; i++) peak = fabsf(b->x[i]) > peak ? fabsf(b->x[i]) : peak;
    float g = code && peak > 1 ? 0.99f / peak : 1;   /* effects that overshoot are scaled down */
    for (long i = 0; i < b->n; i++) {
        float v = b->x[i] * g;
        b->x[i] = v > 1 ? 1 : v < -1 ? -1 : v;
    }
    return 0;
}

/* ---------- real-time playback timing ---------- */

static pthread_mutex_t ctl = PTHREAD_MUTEX_INITIALIZER;  /* serialises start/stop calls */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;   /* guards the fields below */
static pthread_cond_t cv;                                /* wakes the playback thread */
static Buf play;
static double pos, last;        /* position in samples; time of last position update */
static int playing, paused, stop_req, has_thread, saving;
static pthread_t thread;

static double now_s(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec * 1e-9;
}

/* Advances the position by elapsed time unless paused; caller holds mu. */
static void advance(void)
{
    double t = now_s();
    if (!paused) pos += (t - last) * play.sr;
    last = t;
}

/* Consumes the samples at their sample rate, waking every 10 ms or when signalled. */
static void *play_thread(void *arg)
{
    (void)arg;
    pthread_mutex_lock(&mu);
    while (!stop_req) {
        advance();
        if (pos >= play.n) break;
        if (paused) { pthread_cond_wait(&cv, &mu); continue; }
        struct timespec ts;
        clock_gettime(CLOCK_MONOTONIC, &ts);
        ts.tv_nsec += 10000000;
        if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
        pthread_cond_timedwait(&cv, &mu, &ts);
    }
    playing = 0;
    pthread_mutex_unlock(&mu);
    return NULL;
}

/* Stops playback and joins the thread; with free_buf also frees the sound. Caller holds ctl. */
static void halt(int free_buf)
{
    pthread_mutex_lock(&mu);
    stop_req = 1;
    playing = 0;
    int join = has_thread;
    has_thread = 0;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    if (join) pthread_join(thread, NULL);
    if (free_buf) { free(play.x); play.x = NULL; play.n = 0; }
}

static jint stop_play(int free_buf)
{
    pthread_mutex_lock(&ctl);
    halt(free_buf);
    pthread_mutex_unlock(&ctl);
    return 0;
}

/* Reads or writes one flag under the mutex. */
static int get_flag(const int *f)
{
    pthread_mutex_lock(&mu);
    int r = *f;
    pthread_mutex_unlock(&mu);
    return r;
}

static void set_flag(int *f, int v)
{
    pthread_mutex_lock(&mu);
    *f = v;
    pthread_mutex_unlock(&mu);
}

/* Sets the pause state after bringing the position up to date. */
static jint set_paused(int p)
{
    pthread_mutex_lock(&mu);
    int ok = playing;
    if (ok) { advance(); paused = p; pthread_cond_broadcast(&cv); }
    pthread_mutex_unlock(&mu);
    return ok ? 0 : -1;
}

/* ---------- JNI methods ---------- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_torridex_voicechanger_JNIInterface_##name

/* The condition variable times its waits on the monotonic clock. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&cv, &a);
    pthread_condattr_destroy(&a);
    return JNI_VERSION_1_6;
}

/* Copies a Java string to a malloc'd C string (NULL on failure). */
static char *jstr(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (!c) return NULL;
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNI(jint, initFmod)(JNIEnv *env, jobject self) { return 0; }
JNI(jint, releaseFmod)(JNIEnv *env, jobject self) { return stop_play(1); }
JNI(jint, freeAll)(JNIEnv *env, jobject self) { return stop_play(1); }
JNI(jint, stopSound)(JNIEnv *env, jobject self) { return stop_play(0); }
JNI(jint, finishPlay)(JNIEnv *env, jobject self) { return stop_play(1); }
JNI(jint, pauseSound)(JNIEnv *env, jobject self) { return set_paused(1); }
JNI(jint, resumeSound)(JNIEnv *env, jobject self) { return set_paused(0); }
JNI(jboolean, isPlaying)(JNIEnv *env, jobject self) { return get_flag(&playing) ? JNI_TRUE : JNI_FALSE; }
JNI(jboolean, isSaving)(JNIEnv *env, jobject self) { return get_flag(&saving) ? JNI_TRUE : JNI_FALSE; }
JNI(jint, finishSave)(JNIEnv *env, jobject self) { set_flag(&saving, 0); return 0; }

/* Renders the effected sound, then starts a thread that times its playback. */
JNI(jint, playSound)(JNIEnv *env, jobject self, jstring jpath, jint code)
{
    char *path = jstr(env, jpath);
    pthread_mutex_lock(&ctl);
    halt(1);
    Buf b = {0};
    int err = render(path, code, &b);
    free(path);
    if (!err) {
        pthread_mutex_lock(&mu);
        play = b;
        pos = 0;
        last = now_s();
        paused = stop_req = 0;
        playing = 1;
        if (pthread_create(&thread, NULL, play_thread, NULL) == 0) has_thread = 1;
        else { playing = 0; err = -1; }
        pthread_mutex_unlock(&mu);
    }
    pthread_mutex_unlock(&ctl);
    return err;
}

/* Renders the effected sound and writes it as 16-bit mono WAV. */
JNI(jint, saveSound)(JNIEnv *env, jobject self, jstring jsrc, jstring jdst, jint code)
{
    if (code < 0 || code >= NFX) return -1;
    char *src = jstr(env, jsrc), *dst = jstr(env, jdst);
    set_flag(&saving, 1);
    Buf b = {0};
    int err = !dst || render(src, code, &b) || save_wav(dst, &b) ? -1 : 0;
    free(b.x); free(src); free(dst);
    set_flag(&saving, 0);
    return err;
}
