package AlbeRix;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

/**
 * Keeps AWT events dispatched while a job is running.
 */
class EventPumpHelper {

    public static EventQueue eventQueue = null;
    public static Thread dispatchThread = null;
    public static int pumpMode = ConnectorJob.getPumpMode();
    private static final AWTEvent idleEvent = new ActiveDispatchEvent();

    /**
     * On the first call, sets up the event queue to pump. On later calls,
     * dispatches pending events from that queue.
     *
     * @param inJob
     *            the job that is notified about event pumping
     */
    public static void pumpEvents(ConnectorJob inJob) {

	AWTEvent ev = null;
	Object source = null;

	// The first call only sets up the queue and returns without dispatching anything. eventQueue
	// stays null when no system queue exists or no pumping is needed, so setup runs again on the
	// next call.
	if (eventQueue == null) {

	    EventQueue systemQueue = null;

	    // check for a AWT system event Queue

	    try {
		systemQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
	    } catch (Throwable t) {
	    }

	    if (systemQueue == null) {

		// No system event queue is available, so event pumping is
		// turned off

		inJob.setEventPumping(false);
		return;
	    }

	    // Mode 1 pumps the system queue itself. Other modes push an EventDispatchQueue over it,
	    // but only when the job asks for pumping or this is the dispatch thread.
	    if (pumpMode == 1) {
		// Pump the system event queue directly

		eventQueue = systemQueue;

	    } else {

		// Remember the thread if this is the event dispatch thread

		if (EventQueue.isDispatchThread()) {

		    dispatchThread = Thread.currentThread();
		}

		if (inJob.isEventPumpRequired() || dispatchThread != null
			|| EventQueue.isDispatchThread()) {

		    EventQueue edq = new EventDispatchQueue();

		    // push ourselves on top of anything already there

		    systemQueue.push(edq);

		    eventQueue = edq;
		}
	    }

	    return;
	}

	if (pumpMode == 1) {

	    // Pop off unpumped messages

	    if (eventQueue.peekEvent() != null) {

		// Mode 1 dispatches at most one event per call. onEventDispatched runs even when dispatch
		// throws, because the throwable is swallowed.
		try {

		    ev = eventQueue.getNextEvent();
		    source = ev.getSource();

		    if (source instanceof Component) {
			((Component) source).dispatchEvent(ev);
		    } else if (source instanceof MenuComponent) {
			((MenuComponent) source).dispatchEvent(ev);
		    } else if (ev instanceof ActiveEvent) {
			((ActiveEvent) ev).dispatch();
		    }
		} catch (Throwable t) {

		} finally {

		    inJob.onEventDispatched();
		}
	    }
	} else {

	    // If the current thread is the dispatch thread, pump events here

	    if (dispatchThread != null || EventQueue.isDispatchThread()) {

		try {

		    if (eventQueue.peekEvent() != null) {

			// The cast holds because outside mode 1 eventQueue is only ever set to an
			// EventDispatchQueue. The loop drains every pending event before returning.
			while (eventQueue.peekEvent() != null) {

			    ((EventDispatchQueue) eventQueue)
				    .dispatchEvent(eventQueue.getNextEvent());
			}
		    } else {
			// Post an idle event to wake up the queue
			eventQueue.postEvent(idleEvent);
		    }
		} catch (Throwable t) {
		}
	    }
	}

	return;
    }
}
