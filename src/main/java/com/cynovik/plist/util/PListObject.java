/*
 * Common base for plist values: a subclass constructor sets its PListObjectType, and
 * getPListString renders its markup. newObject maps a tag name, matched ignoring case, to a new
 * instance and passes the element text to the setter of value-bearing types. An unknown name
 * returns null and a dict comes back empty. The true and false types never receive the text.
 */
package com.cynovik.plist.util;

import java.io.Serializable;

public abstract class PListObject implements Cloneable, Serializable {
	private static final long serialVersionUID = -5258056855425643835L;

	public static enum PListObjectType {
		ARRAY, DATA, DATE, DICT, REAL, INTEGER, STRING, TRUE, FALSE
	};

	private PListObjectType mType;

	public PListObjectType getType() {
		return mType;
	}

	public void setType(PListObjectType type) {
		mType = type;
	}

	public static PListObject newObject(String name, String value)
			throws Exception {
		if (name == null) {
			throw (new Exception(
					"Cannot add a child with a null tag to a PList."));
		}

		PListObject ret = null;
		if (name.equalsIgnoreCase("integer")) {
			ret = new PListInteger();
			((PListInteger) ret).setValue(value);
		} else if (name.equalsIgnoreCase("string")) {
			ret = new PListString();
			((PListString) ret).setValue(value);
		} else if (name.equalsIgnoreCase("real")) {
			ret = new PListReal();
			((PListReal) ret).setValue(value);
		} else if (name.equalsIgnoreCase("date")) {
			ret = new PListDate();
			((PListDate) ret).setValue(value);
		} else if (name.equalsIgnoreCase("false")) {
			ret = new False();
		} else if (name.equalsIgnoreCase("true")) {
			ret = new True();
		} else if (name.equalsIgnoreCase("data")) {
			// Data text is trimmed, then stored as if it were already Base64.
			ret = new PListData();
			((PListData) ret).setValue(value.trim(), true);
		} else if (name.equalsIgnoreCase("dict")) {
			ret = new PListDict();
		} else if (name.equalsIgnoreCase("array")) {
			ret = new PListArray();
		}
		return ret;
	}

	public abstract String getPListString();

}
