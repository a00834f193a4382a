/*
 * Serializable record of an update author's name, email, website and donation link.
 */
package org.ixrovo.defrostsetup.info;

import java.io.Serializable;

public class AuthorDef implements Serializable {

	private static final long serialVersionUID = 1L;
	public String email;
	public String donateUrl;
	public String name;
	public String url;

}
