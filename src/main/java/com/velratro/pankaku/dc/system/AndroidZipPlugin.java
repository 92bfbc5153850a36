/*
 * Extracts a ZIP archive into a directory, and builds a ZIP archive from a JSON object whose
 * "paths" array lists the files to pack. Both are static and return true on success; an
 * IOException or JSONException is printed and turned into false rather than thrown. unzipFile
 * streams each entry into a file under the destination, creating parent directories as needed.
 */
package com.velratro.pankaku.dc.system;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidZipPlugin
{
	private static final int BUFFER_SIZE = 1024;

	public static boolean unzipFile(String srcPath, String dstPath)
	{
		boolean flag = false;
		try {
			FileInputStream fis = new FileInputStream(srcPath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ZipInputStream zis = new ZipInputStream(bis);
			// Canonical destination plus a trailing separator, so the prefix test below rejects a
			// sibling such as /data/out2 when dstPath is /data/out.
			String dstDir = new File(dstPath).getCanonicalPath() + File.separator;
			while (true) {
				ZipEntry ze = zis.getNextEntry();
				if (ze == null) {
					break;
				}

				String entryName = ze.getName();
				File outputFile = new File(dstPath, entryName);

				// Skip entries that would be written outside the destination directory
				if (!outputFile.getCanonicalPath().startsWith(dstDir)) {
					continue;
				}

				if (ze.isDirectory ()) {
					outputFile.mkdirs();
					continue;
				}

				File parent = outputFile.getParentFile();
				if (parent != null) parent.mkdirs(); 

				String filePath = outputFile.getPath();
				try (FileOutputStream fos = new FileOutputStream(filePath)) {
					byte[] buf = new byte[BUFFER_SIZE];
					int size = 0; 
					// A return of -1 marks the end of the current entry only; getNextEntry then
					// advances to the next entry.
					while (-1 != (size = zis.read(buf, 0, BUFFER_SIZE))) {
						fos.write(buf, 0, size);
					}
				}
			}

			zis.close();
			// Reached only when the loop hits the archive's end with no IOException.
			flag = true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}

	public static boolean zipFiles(String json, String outPath)
	{
		try {
			String paths[];
			JSONObject obj = new JSONObject(json);
			JSONArray arr = obj.getJSONArray("paths");

			paths = new String[arr.length()];
			for(int i = 0; i< arr.length(); i++) {
				paths[i] = (String) arr.get(i);
			}

			FileOutputStream fos = new FileOutputStream(outPath);
			BufferedOutputStream bos   = new BufferedOutputStream(fos);
			ZipOutputStream    zos = new ZipOutputStream(bos);

			byte[] buf = new byte[BUFFER_SIZE];
			for (String srcPath : paths) {
				FileInputStream fis = new FileInputStream(srcPath);
				// The entry name is the source path string itself, so the directory parts of each
				// path are kept inside the archive.
				zos.putNextEntry(new ZipEntry(srcPath));

				int len;
				while ((len = fis.read(buf)) != -1) {
					zos.write(buf, 0, len);
				}
				fis.close();
				zos.closeEntry();
			}
			zos.close();
			return true;
		} catch (JSONException e) {
				e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
