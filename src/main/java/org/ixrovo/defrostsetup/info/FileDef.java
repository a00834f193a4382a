/*
 * Describes one downloadable file and maps it to a local path in the defrostsetup folder on
 * external storage. An explicit name attribute wins; otherwise the name is taken from the URL. If
 * the URL cannot be parsed, a fixed fallback name is used.
 */
package org.ixrovo.defrostsetup.info;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDef implements Serializable {

	private static final long serialVersionUID = 1L;
	public String url;
	public String md5;
	public String name;

	public String getName() {
		String name;
		if (this.name == null) {
			try {
				// getFile() returns the URL path plus any query string, so a path such as
				// /dl/pack.zip yields pack.zip.
				String file = new URL(url).getFile();
				File f = new File(file);
				name = f.getName();
				if (name.startsWith("/")) {
					name = name.substring(1);
				}
			} catch (MalformedURLException e) {
				name = "unknow.zip";
			}
		} else {
			name = this.name;
		}
		return name;
	}

	public File getFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), "defrostsetup");
		return new File(dir, getName());
	}
}
