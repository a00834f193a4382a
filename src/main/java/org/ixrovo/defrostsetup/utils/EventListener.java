/*
 * Callback for named events raised through EventManager with optional arguments.
 */
package org.ixrovo.defrostsetup.utils;

public interface EventListener {
	public void onEvent(String type, Object[] arguments);
}
