/*
 * Fixed false value of a plist: both setters ignore their argument, getValue returns false, and
 * the markup is an empty false tag.
 */
package com.cynovik.plist.util;

public class False extends PListObject implements IPListSimpleObject<Boolean>
{
    private static final long serialVersionUID = -8533886020773567552L;

    public False()
    {
        setType(PListObjectType.FALSE);
    }

    public Boolean getValue()
    {
        return false;
    }

    public void setValue(Boolean val)
    {}

    public void setValue(String val)
    {}

    @Override
    public String getPListString()
    {
        return "<false />\n";
    }

}
