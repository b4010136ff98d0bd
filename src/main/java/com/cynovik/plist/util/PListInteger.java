/*
 * Plist integer: text is trimmed and parsed with Integer.parseInt, which throws
 * NumberFormatException on non-numeric or out-of-int-range text. An unset value prints as null.
 */
package com.cynovik.plist.util;

public class PListInteger extends PListObject implements IPListSimpleObject<Integer> {
    private static final long serialVersionUID = -5952071046933925529L;
    protected Integer intgr;
    
    public PListInteger() {
        super();
        setType(PListObjectType.INTEGER);
    }
    
    public Integer getValue() {
        return intgr;
    }
    
    public void setValue(Integer val) {
        intgr = val;
    }
    
    public void setValue(String val) {
        intgr = new Integer(Integer.parseInt(val.trim()));
    }
    
    public String getPListString() {
        return String.format("<integer>%s</integer>\n", getValue());
    }
}
