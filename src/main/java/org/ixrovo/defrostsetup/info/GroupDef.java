/*
 * Serializable named group holding an ordered list of updates; the list is never null.
 */
package org.ixrovo.defrostsetup.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupDef implements Serializable {

	private static final long serialVersionUID = 1L;
	public String title;
	public List<UpdateDef> updates;

	public GroupDef() {
		updates = new ArrayList<UpdateDef>();
	}


}
