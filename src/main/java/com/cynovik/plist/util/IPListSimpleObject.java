package com.cynovik.plist.util;

/**
 * A plist value that is not a container.
 */
public interface IPListSimpleObject<T> {
	T getValue();

	void setValue(T val);

	void setValue(String val);
}
