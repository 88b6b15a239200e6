/*
 * Reads and writes whole files in the app's private storage as UTF-8 text or raw bytes. Failures
 * are logged instead of thrown, so ReadFile always hands back a string and callers never handle
 * IOException.
 */
package com.fenvozo.scadamessupport.utilities;

import android.content.Context;
import android.util.Log;

import org.apache.http.util.ByteArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and replaces the app's private files. A missing or unreadable file reads as "".
 */
public class FileIO {

	private static final String TAG = "FileIO";

	public static String ReadFile(String fileName, Context context) {
		try {
			FileInputStream in = context.openFileInput(fileName);
			try {
				// All bytes are collected before decoding, so a multi-byte UTF-8 character split
				// across two reads is not broken.
				return new String(readAll(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "no file " + fileName);
			return "";
		}
	}

	public static void WriteToFile(String fileName, String content, Context context) {
		try {
			writeBytes(fileName, content.getBytes("UTF-8"), context);
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + fileName, e);
		}
	}

	public static void WriteToFile(String fileName, ByteArrayBuffer content, Context context) {
		writeBytes(fileName, content.toByteArray(), context);
	}

	private static void writeBytes(String fileName, byte[] bytes, Context context) {
		try {
			// MODE_PRIVATE without the append flag replaces any earlier content rather than adding
			// to it.
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + fileName, e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// read fills at most 4096 bytes and returns -1 at the end. Only count bytes are copied
		// each time, so a 5000-byte file is gathered as 4096 bytes and then 904.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
