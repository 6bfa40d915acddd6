package AlbeRix;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * The event queue EventPumpHelper pushes on top of the system queue; its dispatch is open to the
 * package so that the helper can drain it.
 */
class EventDispatchQueue extends EventQueue
{
    /**
     * Redeclared in this package so that protected access reaches it from here; it only delegates
     * to EventQueue.
     */
    @Override
    protected void dispatchEvent(AWTEvent event)
    {
        super.dispatchEvent(event);
    }
}
