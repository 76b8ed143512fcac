/*
 * Stand-in for the product's own native library libimogen-linux.so, which is not in this
 * repository. It holds only the native methods that the Linux code calls:
 * utils/arch/linux/Native (getVersion, getMemoryStatus, getMacAddress) and utils/Binary (replace).
 * The build compiles it with gcc and the JDK's JNI headers, passing IMOGEN_VERSION from
 * imogen.properties.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/sysinfo.h>

#ifndef IMOGEN_VERSION
#error IMOGEN_VERSION must name the version of imogen.properties
#endif

JNIEXPORT jstring JNICALL Java_com_alvilia_imogen_utils_arch_linux_Native_getVersion(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, IMOGEN_VERSION);
}

static void setLong(JNIEnv *env, jobject object, jclass type, const char *name, jlong value)
{
	jfieldID field = (*env)->GetFieldID(env, type, name, "J");
	if (field != NULL)
		(*env)->SetLongField(env, object, field, value);
}

/* Physical memory and swap (the virtual pair), in bytes. */
JNIEXPORT void JNICALL Java_com_alvilia_imogen_utils_arch_linux_Native_getMemoryStatus(JNIEnv *env, jobject self, jobject status)
{
	struct sysinfo info;
	jclass type = (*env)->GetObjectClass(env, status);
	if (sysinfo(&info) != 0)
		return;
	setLong(env, status, type, "totalPhysicalMemory", (jlong) info.totalram * info.mem_unit);
	setLong(env, status, type, "freePhysicalMemory", (jlong) info.freeram * info.mem_unit);
	setLong(env, status, type, "totalVirtualMemory", (jlong) info.totalswap * info.mem_unit);
	setLong(env, status, type, "freeVirtualMemory", (jlong) info.freeswap * info.mem_unit);
}

/* The hardware address (00:1A:2B:...) of the interface that holds the IPv4 address, or null. */
JNIEXPORT jstring JNICALL Java_com_alvilia_imogen_utils_arch_linux_Native_getMacAddress(JNIEnv *env, jobject self, jstring ipv4Address)
{
	struct ifaddrs *list, *each;
	struct in_addr wanted;
	struct ifreq request;
	char text[18];
	const char *address;
	int found = 0, sock;

	if (ipv4Address == NULL)
		return NULL;
	address = (*env)->GetStringUTFChars(env, ipv4Address, NULL);
	found = inet_pton(AF_INET, address, &wanted) == 1;
	(*env)->ReleaseStringUTFChars(env, ipv4Address, address);
	if (!found || getifaddrs(&list) != 0)
		return NULL;

	found = 0;
	memset(&request, 0, sizeof request);
	for (each = list; each != NULL && !found; each = each->ifa_next)
	{
		if (each->ifa_addr != NULL && each->ifa_addr->sa_family == AF_INET
			&& ((struct sockaddr_in *) each->ifa_addr)->sin_addr.s_addr == wanted.s_addr)
		{
			strncpy(request.ifr_name, each->ifa_name, IFNAMSIZ - 1);
			found = 1;
		}
	}
	freeifaddrs(list);
	if (!found || (sock = socket(AF_INET, SOCK_DGRAM, 0)) < 0)
		return NULL;
	found = ioctl(sock, SIOCGIFHWADDR, &request) == 0;
	close(sock);
	if (!found)
		return NULL;

	unsigned char *mac = (unsigned char *) request.ifr_hwaddr.sa_data;
	snprintf(text, sizeof text, "%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
	return (*env)->NewStringUTF(env, text);
}

/*
 * Replaces every occurrence of oldString by newString inside the file, in place. The two must be
 * of one length, so that offsets in the binary stay valid. Gives 0 on success.
 */
JNIEXPORT jint JNICALL Java_com_alvilia_imogen_utils_Binary_replace(JNIEnv *env, jclass type, jstring filename, jstring oldString, jstring newString)
{
	const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
	const char *from = (*env)->GetStringUTFChars(env, oldString, NULL);
	const char *to = (*env)->GetStringUTFChars(env, newString, NULL);
	size_t length = strlen(from), size = 0, i;
	char *data = NULL;
	int result = 1, changed = 0;
	FILE *file = NULL;

	if (length == 0 || length != strlen(to))
		goto done;
	if ((file = fopen(name, "r+b")) == NULL || fseek(file, 0, SEEK_END) != 0)
		goto done;
	size = (size_t) ftell(file);
	if ((data = malloc(size + 1)) == NULL || fseek(file, 0, SEEK_SET) != 0 || fread(data, 1, size, file) != size)
		goto done;
	for (i = 0; i + length <= size; i++)
	{
		if (memcmp(data + i, from, length) == 0)
		{
			memcpy(data + i, to, length);
			i += length - 1;
			changed = 1;
		}
	}
	if (changed && (fseek(file, 0, SEEK_SET) != 0 || fwrite(data, 1, size, file) != size))
		goto done;
	result = 0;
done:
	if (file != NULL && fclose(file) != 0)
		result = 1;
	free(data);
	(*env)->ReleaseStringUTFChars(env, filename, name);
	(*env)->ReleaseStringUTFChars(env, oldString, from);
	(*env)->ReleaseStringUTFChars(env, newString, to);
	return result;
}
