// Stand-in for the phone's file API, which no registry serves: the roots of the phone's storage.
package com.motorola.io;

import java.io.File;
import java.util.Arrays;

public class FileSystemRegistry {

	/**
	 * The folder of this machine that plays the phone's storage, named by the system property
	 * fs.root; each of its subfolders is a root, fs.root/a/ being /a/.
	 */
	static File storage() {
		File root = new File(System.getProperty("fs.root", "storage"));
		// a new phone has /a/mobile/, where the default account starts browsing
		new File(root, "a/mobile").mkdirs();
		return root;
	}

	/** The roots as the phone names them, sorted: "/a/", "/b/". */
	public static String[] listRoots() {
		File[] dirs = storage().listFiles();
		String[] roots = new String[dirs.length];
		int n = 0;
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].isDirectory()) {
				roots[n++] = "/" + dirs[i].getName() + "/";
			}
		}
		roots = Arrays.copyOf(roots, n);
		Arrays.sort(roots);
		return roots;
	}
}
