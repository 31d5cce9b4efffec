/*
 * Example JNI host. It stands in for the native program that loads this library:
 * it starts a JVM, calls SenderClusterJNIFacade.init and then prints getPrimary()
 * every two seconds until it is stopped.
 *
 * Usage: director HOSTNAME [CONF_PATH], with the project's classes and Hazelcast
 * in the CLASSPATH environment variable (examples/director.sh sets it).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Describes a pending Java exception and exits with a non-zero code. */
static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionDescribe(env);
		exit(1);
	}
}

int main(int argc, char **argv)
{
	if (argc < 2)
	{
		fprintf(stderr, "usage: %s HOSTNAME [CONF_PATH]\n", argv[0]);
		return 2;
	}
	const char *cp = getenv("CLASSPATH");
	if (cp == NULL)
		cp = "";
	char *cpOption = malloc(strlen("-Djava.class.path=") + strlen(cp) + 1);
	sprintf(cpOption, "-Djava.class.path=%s", cp);
	JavaVMOption options[] = {
		{ .optionString = cpOption },
		{ .optionString = "-Dhazelcast.nio.faststring=false" },
	};
	JavaVMInitArgs vmArgs = { .version = JNI_VERSION_1_8, .nOptions = 2, .options = options };
	JavaVM *jvm;
	JNIEnv *env;
	if (JNI_CreateJavaVM(&jvm, (void **) &env, &vmArgs) != JNI_OK)
	{
		fprintf(stderr, "cannot start the JVM\n");
		return 1;
	}

	jclass facade = (*env)->FindClass(env, "com/ericsson/cmsd/director/SenderClusterJNIFacade");
	check(env);
	jstring hostname = (*env)->NewStringUTF(env, argv[1]);
	if (argc > 2)
	{
		jmethodID init = (*env)->GetStaticMethodID(env, facade, "init", "(Ljava/lang/String;Ljava/lang/String;)V");
		check(env);
		(*env)->CallStaticVoidMethod(env, facade, init, hostname, (*env)->NewStringUTF(env, argv[2]));
	}
	else
	{
		jmethodID init = (*env)->GetStaticMethodID(env, facade, "init", "(Ljava/lang/String;)V");
		check(env);
		(*env)->CallStaticVoidMethod(env, facade, init, hostname);
	}
	check(env);

	jmethodID getPrimary = (*env)->GetStaticMethodID(env, facade, "getPrimary", "()Ljava/lang/String;");
	check(env);
	for (;;)
	{
		jstring primary = (*env)->CallStaticObjectMethod(env, facade, getPrimary);
		check(env);
		if (primary == NULL)
		{
			printf("primary: unknown\n");
		}
		else
		{
			const char *name = (*env)->GetStringUTFChars(env, primary, NULL);
			printf("primary: %s\n", name);
			(*env)->ReleaseStringUTFChars(env, primary, name);
			(*env)->DeleteLocalRef(env, primary);
		}
		fflush(stdout);
		sleep(2);
	}
}
