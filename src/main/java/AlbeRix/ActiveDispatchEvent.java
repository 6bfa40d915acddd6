/*
 * An AWT event with a fresh source object and id zero, whose dispatch does nothing.
 */
package AlbeRix;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

 /*default*/ class ActiveDispatchEvent extends AWTEvent implements ActiveEvent {
        
        /*default*/ ActiveDispatchEvent() { super(new Object(), 0); }
        
        public void dispatch() {}
        
    }
