/*
 * Ordered list of plist values that writes itself as an array element: each item's own plist text,
 * followed by a newline, between the opening and closing tags. Size, lookup, append and iteration
 * go straight to the backing ArrayList.
 */
package com.cynovik.plist.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PListArray extends PListObject implements Iterable<PListObject> {
	private static final long serialVersionUID = 3315129720633564081L;

	protected List<PListObject> items = new ArrayList<PListObject>();

	public PListArray() {
		super();
		setType(PListObjectType.ARRAY);
	}

	public int size() {
		return items.size();
	}

	public PListObject get(int index) {
		return items.get(index);
	}

	public boolean add(PListObject value) {
		return items.add(value);
	}

	public Iterator<PListObject> iterator() {
		return items.iterator();
	}

	public String getPListString() {
		StringBuilder builder = new StringBuilder();
		builder.append("<array>\n");
		// With no items the result is just the two tags, each on its own line.
		for (PListObject item : items) {
			builder.append(item.getPListString()).append("\n");
		}
		builder.append("</array>\n");
		return builder.toString();
	}
}
