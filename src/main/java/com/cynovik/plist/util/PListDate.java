package com.cynovik.plist.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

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
     * Trims, then reads the plist form, ISO 8601 in UTC such as 2011-01-01T12:00:00Z. Other text
     * goes to the deprecated Date.parse, which throws IllegalArgumentException on text it cannot
     * read.
     */
    public void setValue(String val)
    {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = iso.parse(val.trim());
        } catch (ParseException e) {
            date = new Date(Date.parse(val.trim()));
        }
    }

    @Override
    public String getPListString()
    {
        return String.format("<date>%s</date>\n", date.toGMTString());
    }
}
