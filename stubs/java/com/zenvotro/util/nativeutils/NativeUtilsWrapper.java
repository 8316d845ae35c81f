// Stand-in for the desktop helper: files of the types in zenvotro.filetypes open as windows of one
// desktop a process, each with a new positive handle and the file's name as its title.
package com.zenvotro.util.nativeutils;

import java.io.File;
import java.util.Hashtable;

public class NativeUtilsWrapper {
	private static final Hashtable s_windows = new Hashtable();
	private static int s_lastHandle;

	public int launch(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// ".txt.url" holds ".txt" and ".url"; the type must end there or at the next dot
		String types = getAllSupportedFileTypes() + ".";
		if (dot < 0 || !types.contains(name.substring(dot) + "."))
			return -1;
		synchronized (s_windows) {
			int handle = ++s_lastHandle;
			s_windows.put(Integer.valueOf(handle), new SharedAppInfo(handle, name));
			return handle;
		}
	}

	public Hashtable getCurApps() {
		return (Hashtable) s_windows.clone();
	}

	public String getAllSupportedFileTypes() {
		return System.getProperty("zenvotro.filetypes", ".txt.url");
	}

	public static class SharedAppInfo {
		private final int m_id;
		private final String m_name;

		public SharedAppInfo(int id, String name) {
			m_id = id;
			m_name = name;
		}

		public int getId() {
			return m_id;
		}

		public String getName() {
			return m_name;
		}

		public String toString() {
			return m_name;
		}
	}
}
