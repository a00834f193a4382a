/*
 * Captures the constructing thread and its Handler, so it must be created on a thread with a
 * Looper. runOnUiThread runs an action at once on that thread and posts it from any other thread.
 */
package org.ixrovo.defrostsetup.utils;

import android.os.Handler;

public class UIUtils {

	private Handler handler;
	private Thread thread;

	public UIUtils() {
		super();
		this.handler = new Handler();
		this.thread = Thread.currentThread();
	}

	public final void runOnUiThread(Runnable action) {
		if( Thread.currentThread() != thread )
			handler.post( action );
		else
			action.run();
	}
	
}
