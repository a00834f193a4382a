/*
 * SAX callback that turns an update XML feed into an UpdateDatabase tree of groups, updates,
 * authors and files. It keeps pointers to the most recent group and update, so each child element
 * is attached to whatever came last before it. A group must therefore precede its updates, and an
 * update must precede its author, file and description elements. Description text is collected
 * only between a description start tag and the next end tag. Callers parse with this handler and
 * then read getDatabase().
 */
package org.ixrovo.defrostsetup.info;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DatabaseHandler extends DefaultHandler {

	private UpdateDatabase database;
	private GroupDef currentGroup;
	private UpdateDef currentUpdate;
	private boolean inDescription;

	/**
	 * Builds an empty database up front, so getDatabase() returns an object even when the feed has
	 * no database element.
	 */
	public DatabaseHandler() {
		super();
		this.inDescription = false;
		this.database = new UpdateDatabase();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Matching is on localName, which is only filled in when the parser is namespace aware.
		if (localName.equals("database")) {
			// A database element discards anything gathered before it.
			database = new UpdateDatabase();
		} else if (localName.equals("recovery")) {
			database.recoveryUrl = attributes.getValue("url");
			database.recoveryMd5 = attributes.getValue("md5");
		} else if (localName.equals("group")) {
			currentGroup = new GroupDef();
			currentGroup.title = attributes.getValue("title");
			// The group is added to the list when it opens, so later updates are appended to an
			// object the list already holds.
			database.groups.add(currentGroup);
		} else if (localName.equals("update")) {
			currentUpdate = new UpdateDef();
			currentUpdate.title = attributes.getValue("title");
			currentUpdate.subTitle = attributes.getValue("subtitle");
			currentUpdate.url = attributes.getValue("url");
			currentGroup.updates.add(currentUpdate);
		} else if (localName.equals("author")) {
			AuthorDef author = new AuthorDef();
			author.name = attributes.getValue("name");
			author.email = attributes.getValue("email");
			author.url = attributes.getValue("url");
			author.donateUrl = attributes.getValue("donateurl");
			currentUpdate.author = author;
		} else if (localName.equals("file")) {
			FileDef file = new FileDef();
			file.url = attributes.getValue("url");
			file.md5 = attributes.getValue("md5");
			file.name = attributes.getValue("name");
			currentUpdate.files.add(file);
		} else if (localName.equals("description")) {
			inDescription = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Every end tag clears the flag, so description text is taken only until the first closing
		// tag.
		inDescription = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inDescription) {
			// SAX may split one text node across several calls, so chunks are appended rather than
			// replaced.
			if (currentUpdate.description == null) {
				currentUpdate.description = new String(ch, start, length);
			} else {
				currentUpdate.description += new String(ch, start, length);
			}
		}
	}

	public UpdateDatabase getDatabase() {
		return database;
	}

}
