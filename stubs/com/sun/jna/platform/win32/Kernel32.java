/*
 * Stand-in for Windows' kernel32, on the test and run classpath only (never in the product jar).
 * jna-platform's Kernel32 is a StdCallLibrary, and JNA refuses stdcall calls off Windows, so this
 * one extends Library and holds only the members that BlenderTender calls, as default methods,
 * which JNA runs itself. The snapshot lists this machine's processes from /proc/<pid>/comm.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Library;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public interface Kernel32 extends Library {
	class Snapshot extends WinNT.HANDLE {
		Iterator<Map.Entry<Long, String>> processes;
	}

	/**
	 * The flags and processId are ignored here; on Windows the flags choose what the snapshot
	 * holds.
	 */
	default WinNT.HANDLE CreateToolhelp32Snapshot(WinDef.DWORD flags, WinDef.DWORD processId) {
		Map<Long, String> processes = new LinkedHashMap<>();
		for (File dir : new File("/proc").listFiles()) {
			try {
				processes.put(Long.valueOf(dir.getName()),
						new String(Files.readAllBytes(new File(dir, "comm").toPath())).trim());
			} catch (NumberFormatException | IOException e) {
				// Not a process, or one that has ended meanwhile.
			}
		}
		Snapshot snapshot = new Snapshot();
		snapshot.processes = processes.entrySet().iterator();
		return snapshot;
	}

	default boolean Process32Next(WinNT.HANDLE snapshot, Tlhelp32.PROCESSENTRY32 entry) {
		Iterator<Map.Entry<Long, String>> processes = ((Snapshot) snapshot).processes;
		if (!processes.hasNext()) {
			return false;
		}
		Map.Entry<Long, String> process = processes.next();
		String name = process.getValue();
		Arrays.fill(entry.szExeFile, '\0');
		name.getChars(0, Math.min(name.length(), entry.szExeFile.length - 1), entry.szExeFile, 0);
		entry.th32ProcessID = new WinDef.DWORD(process.getKey());
		return true;
	}

	default boolean CloseHandle(WinNT.HANDLE snapshot) {
		((Snapshot) snapshot).processes = null;
		return true;
	}
}
