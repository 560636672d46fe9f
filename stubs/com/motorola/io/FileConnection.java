// Stand-in for the phone's file API, which no registry serves: a file or folder of the phone's
// storage, kept in a folder of this machine (see FileSystemRegistry).
package com.motorola.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public class FileConnection implements Connection {

	String path;
	File file;

	/** path as the phone names it, for example "/a/mobile/notes.txt". */
	public FileConnection(String path) {
		this.path = path;
		file = new File(FileSystemRegistry.storage(), path);
	}

	/** The entries as full paths, folders ending in '/'. */
	public String[] list() throws IOException {
		File[] entries = file.listFiles();
		if (entries == null) {
			throw new IOException("Not a folder: " + path);
		}
		String dir = path.endsWith("/") ? path : path + "/";
		String[] res = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			res[i] = dir + entries[i].getName() + (entries[i].isDirectory() ? "/" : "");
		}
		return res;
	}

	public boolean exists() {
		return file.exists();
	}

	public void create() throws IOException {
		if (!file.createNewFile()) {
			throw new IOException("Cannot create " + path);
		}
	}

	public void delete() throws IOException {
		if (!file.delete()) {
			throw new IOException("Cannot delete " + path);
		}
	}

	public long fileSize() {
		return file.length();
	}

	public long lastModified() {
		return file.lastModified();
	}

	public InputStream openInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	public void close() {
	}
}
