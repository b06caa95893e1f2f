/*
 * Stand-in for the game's native engine (libmain1), which is not part of this repository.
 * Every native method that the Java side declares has a function here that writes one line to
 * stderr naming the call and its arguments, and returns a neutral value: SE volume 1.0, no
 * previous title, keys not taken. The per-frame draw stays silent. Nothing more is emulated.
 */
#include <jni.h>
#include <stdio.h>

#define MAIN_ACTIVITY(name) Java_jp_co_renrero_orgarhythm_MainActivity_##name
#define MUSIC_SELECTOR(name) Java_jp_co_renrero_orgarhythm_MusicSelector_##name
#define GLES2_APPLICATION(name) Java_pa_graphics_GLES2Application_##name

static void say(const char *call)
{
	fprintf(stderr, "engine: %s\n", call);
	fflush(stderr);
}

static void print_string(JNIEnv *env, jstring s)
{
	const char *chars;

	if (s == NULL) {
		fputs("null", stderr);
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	fprintf(stderr, "\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static jint int_field(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static jfloat float_field(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"));
}

static void touch(JNIEnv *env, jobject te, const char *caller, const char *point_signature)
{
	jclass cls = (*env)->GetObjectClass(env, te);
	jobject pos = (*env)->GetObjectField(env, te,
			(*env)->GetFieldID(env, cls, "pos", point_signature));

	fprintf(stderr, "engine: %s.TouchesCallback(phase=%d, x=%.1f, y=%.1f)\n", caller,
			int_field(env, te, "phase"), float_field(env, pos, "x"), float_field(env, pos, "y"));
	fflush(stderr);
}

static jboolean key(JNIEnv *env, jobject ev, const char *caller)
{
	fprintf(stderr, "engine: %s.KeyEventCallback(action=%d, code=%d)\n", caller,
			int_field(env, ev, "action"), int_field(env, ev, "code"));
	fflush(stderr);
	return JNI_FALSE;
}

/* MainActivity */

JNIEXPORT void JNICALL MAIN_ACTIVITY(onBackButtonPress)(JNIEnv *env, jobject self)
{
	say("MainActivity.onBackButtonPress()");
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(pushSelectButtonNative)(JNIEnv *env, jobject self,
		jint selectNo)
{
	fprintf(stderr, "engine: MainActivity.pushSelectButtonNative(%d)\n", selectNo);
	fflush(stderr);
}

JNIEXPORT jfloat JNICALL MAIN_ACTIVITY(getSEVolumeNative)(JNIEnv *env, jobject self)
{
	say("MainActivity.getSEVolumeNative() = 1.0");
	return 1.0f;
}

JNIEXPORT void JNICALL MAIN_ACTIVITY(returnFromGooglePlayNative)(JNIEnv *env, jobject self)
{
	say("MainActivity.returnFromGooglePlayNative()");
}

/* MusicSelector */

JNIEXPORT jstring JNICALL MUSIC_SELECTOR(getInitDataNative)(JNIEnv *env, jobject self)
{
	say("MusicSelector.getInitDataNative() = null");
	return NULL;
}

JNIEXPORT void JNICALL MUSIC_SELECTOR(onListItemClickNative)(JNIEnv *env, jobject self,
		jstring dataStream, jstring title, jstring artist)
{
	fputs("engine: MusicSelector.onListItemClickNative(", stderr);
	print_string(env, dataStream);
	fputs(", ", stderr);
	print_string(env, title);
	fputs(", ", stderr);
	print_string(env, artist);
	fputs(")\n", stderr);
	fflush(stderr);
}

JNIEXPORT void JNICALL MUSIC_SELECTOR(resetSelectedTitleNative)(JNIEnv *env, jobject self)
{
	say("MusicSelector.resetSelectedTitleNative()");
}

/* Touches and keys, in both copies of the io layer */

JNIEXPORT void JNICALL Java_pa_io_Gesture_TouchesCallback(JNIEnv *env, jclass cls, jobject te)
{
	touch(env, te, "pa.io.Gesture", "Lpa/io/Gesture$TouchPoint;");
}

JNIEXPORT void JNICALL Java_com_norvaren_io_Gesture_TouchesCallback(JNIEnv *env, jclass cls,
		jobject te)
{
	touch(env, te, "com.norvaren.io.Gesture", "Lcom/norvaren/io/Gesture$TouchPoint;");
}

JNIEXPORT jboolean JNICALL Java_pa_io_KeyInput_KeyEventCallback(JNIEnv *env, jclass cls,
		jobject ev)
{
	return key(env, ev, "pa.io.KeyInput");
}

JNIEXPORT jboolean JNICALL Java_com_norvaren_io_KeyInput_KeyEventCallback(JNIEnv *env,
		jclass cls, jobject ev)
{
	return key(env, ev, "com.norvaren.io.KeyInput");
}

/* GLES2Application */

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeCreate)(JNIEnv *env, jobject self, jstring arg)
{
	fputs("engine: GLES2Application.nativeCreate(", stderr);
	print_string(env, arg);
	fputs(")\n", stderr);
	fflush(stderr);
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeStart)(JNIEnv *env, jobject self)
{
	say("GLES2Application.nativeStart()");
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeRestart)(JNIEnv *env, jobject self)
{
	say("GLES2Application.nativeRestart()");
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeResume)(JNIEnv *env, jobject self)
{
	say("GLES2Application.nativeResume()");
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeWindowFocusChanged)(JNIEnv *env, jobject self,
		jboolean hasFocus)
{
	say(hasFocus ? "GLES2Application.nativeWindowFocusChanged(true)"
			: "GLES2Application.nativeWindowFocusChanged(false)");
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativePause)(JNIEnv *env, jobject self)
{
	say("GLES2Application.nativePause()");
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeStop)(JNIEnv *env, jobject self)
{
	say("GLES2Application.nativeStop()");
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeDestroy)(JNIEnv *env, jobject self)
{
	say("GLES2Application.nativeDestroy()");
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeSurfaceCreated)(JNIEnv *env, jobject self)
{
	say("GLES2Application.nativeSurfaceCreated()");
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeSurfaceChanged)(JNIEnv *env, jobject self,
		jint width, jint height)
{
	fprintf(stderr, "engine: GLES2Application.nativeSurfaceChanged(%d, %d)\n", width, height);
	fflush(stderr);
}

JNIEXPORT void JNICALL GLES2_APPLICATION(nativeDrawFrame)(JNIEnv *env, jobject self)
{
}
