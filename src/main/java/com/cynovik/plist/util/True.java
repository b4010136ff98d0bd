/*
 * Fixed true value of a plist: both setters ignore their argument, and getValue builds a new
 * Boolean true on each call, so compare it with equals.
 */
package com.cynovik.plist.util;

public class True extends PListObject implements IPListSimpleObject<Boolean> {
    private static final long serialVersionUID = -3560354198720649001L;
    
    public True() {
        super();
        setType(PListObjectType.TRUE);
    }
    
    public Boolean getValue() {
        return new Boolean(true);
    }
    
    public void setValue(Boolean val) {
        
    }
    
    public void setValue(String val) {
        
    }
    
    public String getPListString() {
        return "<true />\n";
    }
    
}
