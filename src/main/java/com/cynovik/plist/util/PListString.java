/*
 * Plist string kept in a Stringer: getValue and toString read its builder out, and setValue fills
 * a new builder with the text.
 */
package com.cynovik.plist.util;

import com.cynovik.util.Stringer;

public class PListString extends PListObject implements
		IPListSimpleObject<String> {
	private static final long serialVersionUID = -8134261357175236382L;

	protected Stringer str;

	public PListString() {
		this("");
	}

	public PListString(String val) {
		super();
		setType(PListObjectType.STRING);
		str = new Stringer(val);
	}

	public String getValue() {
		return str.getBuilder().toString();
	}

	public String toString() {
		return getValue();
	}

	public void setValue(String val) {
		str.newBuilder().append(val);
	}

	/**
	 * The value is inserted with &, < and > escaped.
	 */
	public String getPListString() {
		// Ampersands are replaced first so the & inside the added &lt; and &gt; is not escaped a
		// second time.
		return  String.format("<string>%s</string>\n", getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

}
