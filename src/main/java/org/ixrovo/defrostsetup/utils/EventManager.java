/*
 * Static publish/subscribe hub holding listeners through weak references, so registration alone
 * does not keep a listener alive. Collected listeners are pruned during dispatch. Events are
 * delivered synchronously on the caller's thread, which for database refreshes is a background
 * thread.
 */
package org.ixrovo.defrostsetup.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventManager {

	private static List<WeakReference<EventListener>> listeners = new ArrayList<WeakReference<EventListener>>();

	public static void addListener(EventListener listener) {
		synchronized (listeners) {
			// WeakReference has identity equality, so compare the referents
			for (WeakReference<EventListener> existing : listeners) {
				if (existing.get() == listener) {
					return;
				}
			}
			WeakReference<EventListener> ref = new WeakReference<EventListener>(listener);
			// Callers must keep their own strong reference, or the listener can vanish before the
			// next event.
			listeners.add(ref);
		}
	}

	public static void removeListener(EventListener listener) {
		synchronized (listeners) {
			for (Iterator<WeakReference<EventListener>> iter = listeners.iterator(); iter.hasNext();) {
				if (iter.next().get() == listener) {
					iter.remove();
				}
			}
		}
	}

	public static void dispatchEvent(String type, Object... args) {
		// Listeners are copied under the lock and called after it is released, so a listener can
		// add or remove listeners from inside onEvent.
		List<EventListener> copy = new ArrayList<EventListener>(listeners.size());

		synchronized (listeners) {
			for (Iterator<WeakReference<EventListener>> iter = listeners.iterator(); iter.hasNext();) {
				WeakReference<EventListener> listener = iter.next();

				EventListener current = listener.get();
				if (current == null) {
					iter.remove();
				} else {
					copy.add(current);
				}
			}
		}

		for ( EventListener l : copy ) {
			l.onEvent(type, args);
		}
	}


}
