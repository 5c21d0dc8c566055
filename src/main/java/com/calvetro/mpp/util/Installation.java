/*
 * Gives one random id per installation. The first call writes a UUID to a private file, later
 * calls and later runs read it back, and the value is cached in a static field for the rest of the
 * process.
 */
package com.calvetro.mpp.util;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id for this installation of the app. It is made on first use and kept in a private
 * file, so it lasts until the app's data is cleared.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;
	
	/**
	 * Synchronized, so two threads cannot both find the file missing and write different ids.
	 * After the first success, every call returns the cached string without touching the file.
	 */
	public synchronized static String id(Context context) {
		if(sID == null){
			File file = new File(context.getFilesDir(), INSTALLATION);
			try{
				if(!file.exists()){
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				// The whole file is read as the id. A random UUID string is 36 characters, so 36
				// bytes in UTF-8.
				byte[] bytes = new byte[(int)file.length()];
				in.readFully(bytes);
				in.close();
				sID = new String(bytes, "UTF-8");
			}
			catch(IOException e){
				// File errors become unchecked exceptions, and sID stays null, so the next call
				// tries again.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
