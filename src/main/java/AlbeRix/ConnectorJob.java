package AlbeRix;

/**
 * A job that runs while AWT events are kept dispatched (see EventPumpHelper).
 */
class ConnectorJob
{
    /** 1: pump the system queue directly; other: push an own queue and drain it */
    private static int pumpMode = 0;

    /**
     * Pumping starts on; pumpMode starts at 0, so the own-queue mode applies.
     */
    private boolean eventPumping = true;
    private boolean eventPumpRequired = false;
    private int dispatchedEvents = 0;

    public static int getPumpMode()
    {
        return pumpMode;
    }

    public boolean isEventPumping()
    {
        return eventPumping;
    }

    public void setEventPumping(boolean eventPumping)
    {
        this.eventPumping = eventPumping;
    }

    public boolean isEventPumpRequired()
    {
        return eventPumpRequired;
    }

    /** Called after each event pumped for this job. */
    public void onEventDispatched()
    {
        // An int count; it wraps past Integer.MAX_VALUE.
        dispatchedEvents++;
    }

    public int getDispatchedEvents()
    {
        return dispatchedEvents;
    }
}
