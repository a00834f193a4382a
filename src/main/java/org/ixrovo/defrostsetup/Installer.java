/*
 * Copies the bundled raw reboot binary into the app's files directory and makes it executable. It
 * then writes update.sh, which queues an install_zip line in /cache/recovery/extendedcommand for
 * each given file on external storage. The script also copies the downloaded recovery image to
 * /cache/update.zip, writes the recovery command, syncs and reboots into recovery. The script is
 * run through Shell; install returns null on success or an error text otherwise.
 */
package org.ixrovo.defrostsetup;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.ixrovo.defrostsetup.info.UpdateDatabase;
import org.ixrovo.defrostsetup.utils.Shell;

public class Installer {

	public static String install(Context ctx, File[] files) {
        File fileDir = ctx.getFilesDir();
        fileDir.mkdirs();
        File fileReboot = new File(fileDir, "reboot");
        try {
			InputStream is = ctx.getResources().openRawResource(R.raw.reboot);
			// available() is taken as the raw resource's full length and filled by a single read.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			
			FileOutputStream fos = new FileOutputStream(fileReboot);
			fos.write(buffer);
			fos.flush();
			fos.close();
			fileReboot.setExecutable(true);
        } catch (Throwable e) {
			return "Error: " + e.toString();
		}
        
        try {
        	String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        	
        	File filesDir = ctx.getFilesDir();
 	        FileOutputStream fos = new FileOutputStream(new File(filesDir, "update.sh"));
 	        Writer wr = new OutputStreamWriter(fos, "UTF-8");
 	        
 	        wr.write("mkdir -p /cache/recovery\n");
 	        wr.write("echo print DeFroST Setup > /cache/recovery/extendedcommand\n");
 	        wr.write("echo print Preparing to install... >> /cache/recovery/extendedcommand\n");
 	        for(File f : files) {
 	        	String path = f.getAbsolutePath();
 	        	
 	        	// Each file must lie under the external storage root. For example,
 	        	// /mnt/sdcard/a/b.zip with root /mnt/sdcard becomes /a/b.zip, giving "install_zip
 	        	// SDCARD:/a/b.zip". The first file outside the root closes the writer and returns
 	        	// an error without running the script.
 	        	if (path.startsWith(sdcard)) {
					path = path.substring(sdcard.length());
				} else {
					wr.close();
					return "Error, not in " + sdcard;
				}
 	        	// Single quotes are rewritten as '\'' so that a name like it's.zip stays inside
 	        	// one quoted echo argument.
 	        	wr.write("echo '" + ("install_zip SDCARD:" + path).replace("'", "'\\''") + "' >> /cache/recovery/extendedcommand\n");
			}
 	        String recoveryPath = UpdateDatabase.getInstance(ctx).getRecoveryFile().getPath(); 
 	        
 	        wr.write("cat " + recoveryPath + " > /cache/update.zip\n");
 	        wr.write("mkdir /cache/recovery\n");
 	        wr.write("echo '--update_package=CACHE:update.zip' > /cache/recovery/command\n");
 	        wr.write("sync\n");
 	        wr.write("reboot recovery\n");
 	        // The script runs its lines in order, so the bundled binary is only called with
 	        // "recovery" if "reboot recovery" returns.
 	        wr.write(fileReboot.getAbsolutePath() + " recovery");

 	       wr.close();
 	       
 	       Shell.execute("sh " + filesDir.getAbsolutePath() + "/update.sh", true);
 	       return null;
        } catch (Throwable e) {
			e.printStackTrace();
			return "Error: " + e.toString();
		}
	}
}
