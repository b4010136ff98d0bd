/*
 * Builds a PList from SAX events: a stack holds the open dict and array containers, a buffer
 * collects the text of the current element, and the text of the last key element is kept for the
 * next value. Each value or container is attached when it is complete or opened, to the top
 * container, or as the root when none is open.
 */
package com.cynovik.plist;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.util.Stringer;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler building a PList: dict and array elements become containers, every other value
 * element a simple object made by PListObject.newObject from its text.
 */
public class PListXMLHandler extends DefaultHandler {
	private PList mPList;
	/**
	 * The top is the container that receives the next object; when the stack is empty the object
	 * becomes the root.
	 */
	private final Deque<PListObject> mContainers = new ArrayDeque<PListObject>();
	private final Stringer mText = new Stringer();
	/**
	 * Set by each key element and used by the next object attached to a dict.
	 */
	private String mKey;

	public PList getPList() {
		return mPList;
	}

	@Override
	public void startDocument() throws SAXException {
		mPList = new PList();
		mContainers.clear();
		mKey = null;
	}

	// The plist DOCTYPE names Apple's DTD; it is not fetched.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A new buffer at each start tag means a value's text is only what follows its own start
		// tag.
		mText.newBuilder();
		if (qName.equals("dict") || qName.equals("array")) {
			PListObject container = newObject(qName, null);
			// A container is attached to its parent before it is pushed, so nested containers end
			// up inside the one that was open.
			attach(container);
			mContainers.push(container);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.getBuilder().append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The plist wrapper holds no value of its own.
		if (qName.equals("plist")) {
			return;
		} else if (qName.equals("key")) {
			mKey = mText.getBuilder().toString();
		} else if (qName.equals("dict") || qName.equals("array")) {
			mContainers.pop();
		} else {
			attach(newObject(qName, mText.getBuilder().toString()));
		}
	}

	private PListObject newObject(String name, String value) throws SAXException {
		try {
			return PListObject.newObject(name, value);
		} catch (Exception e) {
			// Any failure to build an object ends the parse as a SAXException.
			throw new SAXException(e);
		}
	}

	private void attach(PListObject obj) {
		// An object that newObject returns as null is not attached.
		if (obj == null) {
			return;
		}
		PListObject parent = mContainers.peek();
		if (parent == null) {
			mPList.setRootElement(obj);
		} else if (parent instanceof PListDict) {
			((PListDict) parent).put(mKey, obj);
		} else {
			((PListArray) parent).add(obj);
		}
	}
}
