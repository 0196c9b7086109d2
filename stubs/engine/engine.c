/*
 * Stand-in for the native JavaScript engine, which is not part of this project. Every native
 * method that the project declares is implemented in natives.c, generated at build time from
 * the headers that javac -h writes (see natives.py): each one records its call with its
 * arguments through io.prirevo.engine.EngineLog and returns a neutral value (0, false, null,
 * or a fresh handle where a long is returned). It creates no pages or controls of its own.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jlong next_handle = 0x1000;

jlong engine_handle(void)
{
	return __sync_add_and_fetch(&next_handle, 1);
}

/* Appends the text of one argument to buf. */
void engine_arg(JNIEnv *env, char *buf, size_t size, char type, const void *value)
{
	size_t len = strlen(buf);
	char *out = buf + len;
	size_t room = size - len;
	if (len > 0 && buf[len - 1] != '(' && room > 2) {
		strcpy(out, ", ");
		out += 2;
		room -= 2;
	}
	switch (type) {
	case 'Z': snprintf(out, room, "%s", *(const jboolean *)value ? "true" : "false"); break;
	case 'B': snprintf(out, room, "%d", *(const jbyte *)value); break;
	case 'C': snprintf(out, room, "%u", *(const jchar *)value); break;
	case 'S': snprintf(out, room, "%d", *(const jshort *)value); break;
	case 'I': snprintf(out, room, "%d", *(const jint *)value); break;
	case 'J': snprintf(out, room, "%lld", (long long)*(const jlong *)value); break;
	case 'F': snprintf(out, room, "%g", *(const jfloat *)value); break;
	case 'D': snprintf(out, room, "%g", *(const jdouble *)value); break;
	case 's': {
		jstring s = *(const jstring *)value;
		if (s == NULL) {
			snprintf(out, room, "null");
		} else {
			const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
			snprintf(out, room, "\"%s\"", chars);
			(*env)->ReleaseStringUTFChars(env, s, chars);
		}
		break;
	}
	case 'b': {
		jbyteArray a = *(const jbyteArray *)value;
		if (a == NULL) {
			snprintf(out, room, "null");
		} else {
			jsize n = (*env)->GetArrayLength(env, a);
			jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
			size_t used = snprintf(out, room, "bytes[");
			for (jsize i = 0; i < n && used + 3 < room; i++)
				used += snprintf(out + used, room - used, "%02x", (unsigned char)bytes[i]);
			if (used + 1 < room)
				snprintf(out + used, room - used, "]");
			(*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
		}
		break;
	}
	default: {
		jobject o = *(const jobject *)value;
		if (o == NULL) {
			snprintf(out, room, "null");
		} else {
			jclass c = (*env)->GetObjectClass(env, o);
			jmethodID getName = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getName", "()Ljava/lang/String;");
			jstring name = (jstring)(*env)->CallObjectMethod(env, c, getName);
			const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
			snprintf(out, room, "<%s>", chars);
			(*env)->ReleaseStringUTFChars(env, name, chars);
		}
	}
	}
}

/* Hands one finished call line to io.prirevo.engine.EngineLog.record. */
void engine_record(JNIEnv *env, const char *line)
{
	jthrowable pending = (*env)->ExceptionOccurred(env);
	if (pending != NULL)
		(*env)->ExceptionClear(env);
	jclass log = (*env)->FindClass(env, "io/prirevo/engine/EngineLog");
	if (log != NULL) {
		jmethodID record = (*env)->GetStaticMethodID(env, log, "record", "(Ljava/lang/String;)V");
		(*env)->CallStaticVoidMethod(env, log, record, (*env)->NewStringUTF(env, line));
		(*env)->DeleteLocalRef(env, log);
	} else {
		(*env)->ExceptionClear(env);
		printf("engine <- %s\n", line);
		fflush(stdout);
	}
	if (pending != NULL)
		(*env)->Throw(env, pending);
}
