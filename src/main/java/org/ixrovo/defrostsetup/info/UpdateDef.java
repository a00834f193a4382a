/*
 * Serializable single update entry: display text, author, description and the files it installs.
 * Identity and equality come from the local paths of its files rather than from its title.
 */
package org.ixrovo.defrostsetup.info;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ixrovo.defrostsetup.utils.FileUtils;

public class UpdateDef implements Serializable {

	private static final long serialVersionUID = 1L;
	public String title;
	public String subTitle;
	public String url;
	public AuthorDef author;
	public String description;
	
	public List<FileDef> files;

	public UpdateDef() {
		files = new ArrayList<FileDef>();
	}

	/**
	 * Joins each file's local path with "&". Two files a.zip and b.zip give
	 * ".../defrostsetup/a.zip&.../defrostsetup/b.zip", and no files give an empty string.
	 */
	public String getUID() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for ( FileDef file : files ) {
			if ( ! first ) {
				sb.append("&");
			}
			sb.append(file.getFile().toString());
			first = false;
		}
		return sb.toString();
	}
	@Override
	public boolean equals(Object o) {
		if ( o instanceof UpdateDef ) {
			return getUID().equals(((UpdateDef) o).getUID());
		} else {
			return super.equals(o);
		}
	}

	/**
	 * True only if every file exists and, when an MD5 is given, matches it. A mismatched file is
	 * deleted so it can be fetched again, and any exception counts as failure.
	 */
	public boolean checkFiles() {
		try {
			for ( FileDef file : files ) {
				File f = file.getFile();
				if ( ! f.exists() ) {
					return false;
				}

				if ( file.md5 != null ) {
					String md5 = FileUtils.getFileMD5(f);
					if ( ! md5.equals(file.md5) ) {
						f.delete();
						return false;
					}
				}
			}
		} catch ( Throwable e ) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
