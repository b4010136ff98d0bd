/*
 * Stores a plist data value as Base64 bytes in rawData. The setters either encode plain input or
 * keep input that is already encoded. getValue decodes back to text by default, and getPListString
 * writes the still-encoded bytes between data tags.
 */
package com.cynovik.plist.util;

import com.cynovik.util.Stringer;

import net.sf.migbase64.Base64;

public class PListData extends PListObject implements IPListSimpleObject<String>
{
    private static final long serialVersionUID = -3101592260075687323L;
    protected byte[] rawData;
    protected Stringer dataStringer;

    public PListData()
    {
        super();
        setType(PListObjectType.DATA);
        dataStringer = new Stringer();
    }

    public String getValue()
    {
        return getValue(true);
    }

    public String getValue(boolean decode)
    {
        dataStringer.newBuilder();
        // With decode false the stored Base64 text comes back unchanged, which is what the markup
        // needs. Both branches, like the String setters, convert bytes and text with the platform
        // default charset.
        return decode ? dataStringer.getBuilder()
                .append(new String(Base64.decodeFast(rawData))).toString()
                : dataStringer.getBuilder().append(new String(rawData)).toString();
    }

    public void setValue(String val)
    {
        setValue(val, true);
    }

    public void setValue(String val, boolean encoded)
    {
        if (!encoded)
        {
            rawData = Base64.encodeToByte(val.getBytes(), false);
        }
        else
        {
            rawData = val.getBytes();
        }
    }

    public void setValue(byte[] val, boolean encoded)
    {
        if (!encoded)
        {
            rawData = Base64.encodeToByte(val, false);
        }
        else
        {
            rawData = val;
        }
    }

    @Override
    public String getPListString()
    {
        return "<data>" + getValue(false) + "</data>";
    }

}
