/*
 * Process-wide holder of the update catalogue, cached on disk in the app-private file updates.dat
 * and refreshed from a per-ROM XML feed. getInstance lazily loads the cache, and
 * checkRemoteDatabase refreshes it on a background thread. That thread replaces the static
 * instance, rewrites the cache and reports the outcome through EventManager as failed, unmodified
 * or updated. Freshness is judged by the Last-Modified time recorded in lastmod.
 */
package org.ixrovo.defrostsetup.info;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.ixrovo.defrostsetup.utils.EventManager;
import org.ixrovo.defrostsetup.utils.FileUtils;

public class UpdateDatabase implements Serializable {

	public static final String EVENT_DATABASE_UPDATE_FAILED = "UpdateDatabase.update.failed";
	public static final String EVENT_DATABASE_UPDATE_UNMODIFIED = "UpdateDatabase.update.unmodified";
	public static final String EVENT_DATABASE_UPDATE_UPDATED = "UpdateDatabase.update.updated";
	private static final long serialVersionUID = 1L;
	public String ver;
	public String recoveryUrl;
	public String recoveryMd5;
	public List<GroupDef> groups;
	/**
	 * Server Last-Modified time in milliseconds, or 0 when the server gave none.
	 */
	public long lastmod;

	public UpdateDatabase() {
		groups = new ArrayList<GroupDef>();
	}

	private static Thread checkRemoteThread;
	private static UpdateDatabase instance;
	
	/**
	 * Returns null when there is no usable cache, and tries the file again on each call until one
	 * loads.
	 */
	public static UpdateDatabase getInstance(Context ctx) {
		if ( instance == null ) {
			instance = readCache(ctx);
		}
		return instance;
	}


	private static UpdateDatabase readCache(Context ctx) {
		UpdateDatabase database = null;
		try {
			InputStream is = ctx.openFileInput("updates.dat");
			ObjectInputStream ois = new ObjectInputStream(is);
			UpdateDatabase cached = (UpdateDatabase) ois.readObject();
			ois.close();

			// the cache is only valid for the ROM version it was downloaded for
			database = cached.ver.equals(getROMver()) ? cached : null;
		} catch ( Throwable e ) {
		}

		return database;
	}

	public static void checkRemoteDatabase(final Context ctx) {
		// While a refresh is running, further calls do nothing; the field is cleared at the end of
		// run() so a later call can start a new one.
		if (checkRemoteThread == null) {
			checkRemoteThread = new Thread(new Runnable() {

				@Override
				public void run() {
					UpdateDatabase database = downloadDatabase(ctx);
					if (database == null) {
						EventManager.dispatchEvent(EVENT_DATABASE_UPDATE_FAILED);
					} else {
						// Since downloadDatabase returns the cached object itself when the server
						// copy is not newer, equal lastmod values mean nothing changed. For
						// example, a cached value of 1000 against a server value of 1000 reports
						// unmodified, while a server value of 2000 is parsed and reported as
						// updated.
						if ( instance != null && instance.lastmod == database.lastmod ) {
							EventManager.dispatchEvent(EVENT_DATABASE_UPDATE_UNMODIFIED);
						} else {
							instance = database;
							try {
								OutputStream os = ctx.openFileOutput("updates.dat", Context.MODE_PRIVATE);
								ObjectOutputStream oos = new ObjectOutputStream(os);
								oos.writeObject(database);
								oos.close();
							} catch (Throwable e) {
							}
							EventManager.dispatchEvent(EVENT_DATABASE_UPDATE_UPDATED);
						}
					}

					checkRemoteThread = null;
				}
			});
			checkRemoteThread.start();
		}
	}

	private static UpdateDatabase downloadDatabase(Context ctx) {
		UpdateDatabase currentDatabase = getInstance(ctx);
		try {
			String ver = getROMver();
			// The base address can be overridden with a system property; the ROM version picks the
			// file name updates_<ver>.xml.
			URL url = new URL(System.getProperty("org.ixrovo.defrostsetup.updateUrl",
					"https://defrost.example/update_xml/") + "updates_" + ver + ".xml");
			URLConnection ucon = url.openConnection();
			// URLConnection reports 0 when the header is missing, and the check below then always
			// re-parses.
			long lastmod = ucon.getLastModified();

			// keep the cached database when the server copy is not newer
			if (currentDatabase != null && lastmod > 0 && currentDatabase.lastmod >= lastmod) {
				return currentDatabase;
			}

			DatabaseHandler handler = new DatabaseHandler();

			InputStream is = ucon.getInputStream();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Required because DatabaseHandler matches on localName.
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(is, handler);
			is.close();

			UpdateDatabase database = handler.getDatabase();
			database.lastmod = lastmod;
			database.ver = ver;
			currentDatabase = database;
		} catch (Throwable e) {
			e.printStackTrace();
			currentDatabase = null;
		}
		return currentDatabase;
	}

	// second whitespace-separated token of the build display string
	private static String getROMver() {
		// With a display string of "rom 1.2 user" this gives "1.2". With no second token it
		// throws, and both callers turn that into null.
		return Build.DISPLAY.split("\\s")[1];
	}

	/**
	 * Linear search by file-path UID across all groups; returns null when nothing matches.
	 */
	public UpdateDef getUpdate(String uid) {
		for ( GroupDef group : groups ) {
			for ( UpdateDef update : group.updates ) {
				if ( update.getUID().equals(uid) ) {
					return update;
				}
			}
		}
		return null;
	}


	public File getRecoveryFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), "defrostsetup");
		return new File(dir, "recovery.zip");
	}


	/**
	 * True only when recovery.zip exists and its MD5 matches the one given by the feed.
	 */
	public boolean checkRecoveryFile() {
		File file = getRecoveryFile();

		if ( ! file.exists() ) {
			return false;
		} else {
			String md5 = FileUtils.getFileMD5(file);

			return recoveryMd5.equals(md5);
		}
	}
}
