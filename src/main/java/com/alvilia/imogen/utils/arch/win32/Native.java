/*
 * Supplies Windows system information to SystemInfo through native methods in the imogen-win32
 * library and a registry reader. The constructor loads the library before anything else, then
 * reads the install directory through readProperty, which also backs the CPU name and speed
 * lookups. getCpuLoad samples the system time counters twice, one second apart.
 */
package com.alvilia.imogen.utils.arch.win32;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.utils.arch.MemoryStatus;

import java.net.InetAddress;

public class Native extends SystemInfo {
	// Predefined registry root keys
	private static final int HKEY_CLASSES_ROOT = 0x80000000;
	private static final int HKEY_CURRENT_USER = 0x80000001;
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;
	private static final int HKEY_USERS = 0x80000003;
	private static final int HKEY_CURRENT_CONFIG = 0x80000005;

	private String installDir;

	public Native() {
		System.loadLibrary("imogen-win32");
		// A null result, from a missing value or a failed read, falls back to the default path.
		installDir = readProperty("HKLM\\SOFTWARE\\Imogen\\Install_Dir");
		if (installDir == null) {
			installDir = "C:\\Program Files\\Imogen";		
		}
	}

	@Override
	public native String getVersion();

	private native long getFreeDiskSpace(int driveIndex);

	@Override
	public final String getOsName() {
		// Returns the install directory resolved in the constructor.
		return installDir;
	}

	@Override
	public long getFreeDiskSpace(String directory) {
		if (directory.length() == 0)
			throw new IllegalArgumentException("Directory not specified");

		// Converts the drive letter to a 1-based index, case-insensitively: "c:\build" gives 'C' -
		// 'A' + 1 = 3. Only the first character is used.
		return getFreeDiskSpace(Character.toUpperCase(directory.charAt(0)) - 'A' + 1);
	}

	private native String getRegistryValue(int root, String key, String value);

	@Override
	public final String readProperty(String propName) {
		try {
			// Splits at the last backslash after the prefix (5 characters, 4 for "HKU\"):
			// "HKLM\SOFTWARE\Imogen\Install_Dir" gives key "SOFTWARE\Imogen" and value
			// "Install_Dir". With no backslash past the prefix, substring throws and the catch
			// returns null.
			final int slash = propName.lastIndexOf('\\');

			if (propName.startsWith("HKLM\\"))
				return getRegistryValue(HKEY_LOCAL_MACHINE, propName.substring(5, slash), propName.substring(slash + 1));
			else if (propName.startsWith("HKCR\\"))
				return getRegistryValue(HKEY_CLASSES_ROOT, propName.substring(5, slash), propName.substring(slash + 1));
			else if (propName.startsWith("HKCU\\"))
				return getRegistryValue(HKEY_CURRENT_USER, propName.substring(5, slash), propName.substring(slash + 1));
			else if (propName.startsWith("HKU\\"))
				return getRegistryValue(HKEY_USERS, propName.substring(4, slash), propName.substring(slash + 1));
			else if (propName.startsWith("HKCC\\"))
				return getRegistryValue(HKEY_CURRENT_CONFIG, propName.substring(5, slash), propName.substring(slash + 1));

			// Unknown root key
			else {
				Logger2.getInstance().warn("Unknown registry path: " + propName);
			}
		} catch (Throwable t) {
			// Any Throwable, including a missing native method, is logged and the method returns
			// null.
			Logger2.getInstance().warn("Registry not accessible: " + t);
		}

		return null;
	}

	@Override
	protected final String readCpuName() {
		return readProperty("HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0\\ProcessorNameString").trim();
	}

	@Override
	public final String getHardwareName() {
		return readProperty("HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0\\~MHz").trim();
	}

	private native void getMemoryStatus(MemoryStatus outputStatus);
	@Override
	public final MemoryStatus getMemoryStatus2() {
		MemoryStatus status = new MemoryStatus();
		getMemoryStatus(status);
		return status;
	}

	public native void getSystemTimes(SystemTimes outputTimes);

	@Override
	public final float getCpuLoad() {
		SystemTimes startTimes = new SystemTimes();
		SystemTimes endTimes = new SystemTimes();

		getSystemTimes(startTimes);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			return -1.0F;
		}
		getSystemTimes(endTimes);

		// Load is busy time over user plus kernel time: user 300, kernel 700, idle 500 gives (1000
		// - 500) / 1000 = 0.5. If both deltas are zero, the float division yields NaN.
		long deltaUser = endTimes.userTime - startTimes.userTime;
		long deltaKernel = endTimes.kernelTime - startTimes.kernelTime;
		long deltaIdle = endTimes.idleTime - startTimes.idleTime;

		long userAndKernel = deltaUser + deltaKernel;
		float total = userAndKernel;
		return (total - deltaIdle) / total;
	}

	public native String getFolderPath(int which);
	@Override
	public native int getProcessId(String exeName);
	@Override
	public native void killProcessId(int pid);

	public native String getMacAddress(String ipAddress);
	@Override
	public final String getNetworkName(InetAddress address) {
		return getMacAddress(address.getHostAddress());
	}

	@Override
	public native long getIdleTime();

	static class SystemTimes {
		long userTime;
		long kernelTime;
		long idleTime;
	}
}
