package com.cynovik.plist.util;

import java.util.Date;

public class PListDate extends PListObject implements IPListSimpleObject<Date>
{
    private static final long serialVersionUID = 3846688440069431376L;
    protected Date date;

    public PListDate()
    {
        super();
        setType(PListObjectType.DATE);
    }

    public Date getValue()
    {
        return date;
    }

    public void setValue(Date val)
    {
        date = val;

    }

    /**
     * Trims, then parses with the deprecated Date.parse, which throws IllegalArgumentException on
     * text it cannot read.
     */
    public void setValue(String val)
    {
        date = new Date(Date.parse(val.trim()));
    }

    @Override
    public String getPListString()
    {
        return String.format("<date>%s</date>\n", date.toGMTString());
    }
}
