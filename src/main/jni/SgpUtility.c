/*
 * Native side of com.solrodex.sgp.SgpUtility: the local store, the user agent and the device check.
 *
 * Store layout (text kept as given, in modified UTF-8 as JNI hands it over):
 *   internal: <Context.getFilesDir()>/sgp<svno>/<name>
 *   external: <Environment.getExternalStorageDirectory()>/<package name>/sgp<svno>/<name>
 * where <name> is the file name given, or "record" for the main record (null name).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

#define S(x) ((x) ? (x) : "")

/* Clears a pending exception; returns non-zero when there was one. */
static int failed(JNIEnv *env) {
	if (!(*env)->ExceptionCheck(env)) return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

/* Calls an object-returning instance method; NULL when obj is NULL or the call fails. */
static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
	jclass c;
	jmethodID m;
	jobject r = NULL;
	va_list a;
	if (!obj) return NULL;
	c = (*env)->GetObjectClass(env, obj);
	m = (*env)->GetMethodID(env, c, name, sig);
	if (m) {
		va_start(a, sig);
		r = (*env)->CallObjectMethodV(env, obj, m, a);
		va_end(a);
	}
	(*env)->DeleteLocalRef(env, c);
	return failed(env) ? NULL : r;
}

/* malloc'd copy of a Java string, or NULL. */
static char *cstr(JNIEnv *env, jstring s) {
	const char *u;
	char *r;
	if (!s) return NULL;
	u = (*env)->GetStringUTFChars(env, s, NULL);
	if (!u) { failed(env); return NULL; }
	r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

/* A String field of class cn: of obj, or the static one when obj is NULL. malloc'd, or NULL. */
static char *str_field(JNIEnv *env, const char *cn, jobject obj, const char *name) {
	jclass c = (*env)->FindClass(env, cn);
	jfieldID f = NULL;
	jobject v = NULL;
	if (c) f = obj ? (*env)->GetFieldID(env, c, name, "Ljava/lang/String;")
	               : (*env)->GetStaticFieldID(env, c, name, "Ljava/lang/String;");
	if (f) v = obj ? (*env)->GetObjectField(env, obj, f) : (*env)->GetStaticObjectField(env, c, f);
	return failed(env) ? NULL : cstr(env, v);
}

/* malloc'd path of a stored file (see top), or NULL; with mk its folders are created. */
static char *store_path(JNIEnv *env, jobject ctx, jstring name, jboolean ext, jint svno, int mk) {
	jobject dir = NULL;
	char *base, *pkg = NULL, *n, *p = NULL, *q;
	if (ext) {
		jclass c = (*env)->FindClass(env, "android/os/Environment");
		jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "getExternalStorageDirectory", "()Ljava/io/File;") : NULL;
		if (m) dir = (*env)->CallStaticObjectMethod(env, c, m);
		if (failed(env)) dir = NULL;
		pkg = cstr(env, call(env, ctx, "getPackageName", "()Ljava/lang/String;"));
	} else {
		dir = call(env, ctx, "getFilesDir", "()Ljava/io/File;");
	}
	base = cstr(env, call(env, dir, "getAbsolutePath", "()Ljava/lang/String;"));
	n = name ? cstr(env, name) : strdup("record");
	if (base && n && (!ext || pkg) && (p = malloc(strlen(base) + strlen(S(pkg)) + strlen(n) + 24))) {
		sprintf(p, "%s%s%s/sgp%d/%s", base, ext ? "/" : "", S(pkg), (int)svno, n);
		for (q = p + 1; mk && (q = strchr(q, '/')); q++) {
			*q = 0;
			mkdir(p, 0700);
			*q = '/';
		}
	}
	free(base);
	free(pkg);
	free(n);
	return p;
}

JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass cls,
		jobject ctx, jstring name, jboolean ext, jint svno) {
	char *p = store_path(env, ctx, name, ext, svno, 0), *buf = NULL;
	FILE *f;
	long n;
	jstring r = NULL;
	if (p && (f = fopen(p, "rb"))) {
		if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
				&& (buf = malloc(n + 1)) && fread(buf, 1, n, f) == (size_t)n) {
			buf[n] = 0;
			r = (*env)->NewStringUTF(env, buf);
		}
		free(buf);
		fclose(f);
	}
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass cls,
		jobject ctx, jstring name, jboolean ext, jint svno, jstring text) {
	char *p = store_path(env, ctx, name, ext, svno, 1), *s = cstr(env, text);
	FILE *f;
	int rc = -1;
	if (p && s && (f = fopen(p, "wb"))) {
		rc = fwrite(s, 1, strlen(s), f) != strlen(s);
		if (fclose(f) != 0) rc = -1;
	}
	free(p);
	free(s);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass cls,
		jobject ctx, jstring name, jboolean ext, jint svno) {
	char *p = store_path(env, ctx, name, ext, svno, 0);
	int rc = (p && remove(p) == 0) ? 0 : -1;
	free(p);
	return rc;
}

/* "<application label> / <versionName>; Android <release>; <model>" */
JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass cls, jobject ctx) {
	jobject pm = call(env, ctx, "getPackageManager", "()Landroid/content/pm/PackageManager;");
	jobject ai = call(env, ctx, "getApplicationInfo", "()Landroid/content/pm/ApplicationInfo;");
	jobject pkg = call(env, ctx, "getPackageName", "()Ljava/lang/String;");
	jobject lbl = pm ? call(env, ai, "loadLabel", "(Landroid/content/pm/PackageManager;)Ljava/lang/CharSequence;", pm) : NULL;
	jobject pi = pkg ? call(env, pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", pkg, 0) : NULL;
	char *label = cstr(env, call(env, lbl, "toString", "()Ljava/lang/String;"));
	char *ver = pi ? str_field(env, "android/content/pm/PackageInfo", pi, "versionName") : NULL;
	char *rel = str_field(env, "android/os/Build$VERSION", NULL, "RELEASE");
	char *model = str_field(env, "android/os/Build", NULL, "MODEL");
	char ua[1024];
	snprintf(ua, sizeof ua, "%s / %s; Android %s; %s", S(label), S(ver), S(rel), S(model));
	free(label);
	free(ver);
	free(rel);
	free(model);
	return (*env)->NewStringUTF(env, ua);
}

/* Non-zero when an su binary sits in one of Android's usual places. */
JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass cls, jobject ctx) {
	static const char *const su[] = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
		"/data/local/su", "/data/local/xbin/su", "/data/local/bin/su"
	};
	size_t i;
	for (i = 0; i < sizeof su / sizeof *su; i++)
		if (access(su[i], F_OK) == 0) return 1;
	return 0;
}
