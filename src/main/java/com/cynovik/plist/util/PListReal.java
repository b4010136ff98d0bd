/*
 * Plist real kept as a Float: text is trimmed and parsed by Float.parseFloat, which throws
 * NumberFormatException on non-numeric text. Output prints the Float's own text.
 */
package com.cynovik.plist.util;

public class PListReal extends PListObject implements IPListSimpleObject<Float> {
	private static final long serialVersionUID = -4204214862534504729L;

	protected Float real;

	public PListReal() {
		super();
		setType(PListObjectType.REAL);
	}

	public Float getValue() {
		return real;
	}

	public void setValue(Float val) {
		real = val;
	}

	public void setValue(String val) {
		real = new Float(Float.parseFloat(val.trim()));
	}

	public String getPListString() {
		return String.format("<real>%s</real>\n", getValue());
	}
}
