/*
 * getBuilder returns the shared buffer with its current text; because newBuilder clears and
 * returns that same instance, any reference taken earlier also sees its text vanish.
 */
package com.cynovik.util;

import java.io.Serializable;

/**
 * Holds one StringBuilder that is reused; newBuilder() empties it.
 */
public class Stringer implements Serializable {
	private static final long serialVersionUID = 4712374502372954412L;
	private final StringBuilder mBuilder;

	public Stringer() {
		this("");
	}

	public Stringer(String val) {
		mBuilder = new StringBuilder(val);
	}

	public StringBuilder getBuilder() {
		return mBuilder;
	}

	public StringBuilder newBuilder() {
		mBuilder.setLength(0);
		return mBuilder;
	}
}
