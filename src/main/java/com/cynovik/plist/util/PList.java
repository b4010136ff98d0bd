/*
 * Holds the root object of a plist; toString delegates to that root and returns null instead of
 * text when no root has been set.
 */
package com.cynovik.plist.util;

public class PList
{
    public static final String TAG = "PList";
    private PListObject mRoot;

    public PList()
    {
        this(null);
    }

    public PList(PListObject root)
    {
        mRoot = root;
    }

    public PListObject getRootElement()
    {
        return mRoot;
    }

    public void setRootElement(PListObject root)
    {
        mRoot = root;
    }

    @Override
    public String toString()
    {
        return mRoot == null ? null : mRoot.toString();
    }

}
