/*
 * Adapts a ForwardingControl's events to a ForwardingEventHandler. The control calls the fire
 * methods on this object, and each one passes its arguments unchanged to the handler's matching on
 * method. The constructor creates the control and sets its defaults. getString reads control
 * properties and turns the checked SshException into an unchecked CryptoRuntimeException.
 */
package AlbeRix;

/**
 * Forwards the events of a forwarding control to a listener.
 */
public class ForwardingListener implements ForwardingEvents {
    /**
     * Created in the constructor with this object as its event sink.
     */
    private ForwardingControl control = null;

    /*
     * This holds the object that will be called into by the events of this class.
     */
    private ForwardingEventHandler listener = null;

    /**
     * Without a handler, every event is dropped.
     */
    public ForwardingListener() {
        this(null);
    }

    public ForwardingListener(ForwardingEventHandler listener) {
        this(listener, null);
    }

    /**
     * The other two constructors chain here; listener and outerInstance may each be null.
     */
    public ForwardingListener(ForwardingEventHandler listener, Object outerInstance) {
        this.listener = listener;
        try {
            // The outer instance, or this object when none is given, is passed as the control's
            // second argument.
            control = new ForwardingControl(this, (outerInstance == null) ? this : outerInstance);
            // Defaults are set while initializing is true, and the flag is cleared afterwards even
            // when a setter throws SshException, since that exception is caught here.
            control.initializing = true;
            control.setActive(false);
            control.setKeepAlive(false);
            control.setTimeout(0);
            control.setSecure(false);
        } catch (SshException ex) {
        }
        control.initializing = false;
    }

    /**
     * Returns the value of the named property of the control.
     */
    public String getString(String pName) {
        try {
            return this.control.getProperty(pName);
        } catch (SshException ex) {
            // Wrapping lets callers use getString without declaring SshException.
            throw new CryptoRuntimeException(ex);
        }
    }

    
    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Event callbacks forwarded to the listener
    //
    //////////////////////////////////////////////////////////////////////////////////////
    

    @Override
    public void fireConnectionRequest(String sourcehost, String sourceport, int destinationport, String destinationhost) {
        // Each callback checks for a null handler, so events fired without one are discarded.
        if (this.listener != null) {
            this.listener.onConnectionRequest(sourcehost, sourceport, destinationport, destinationhost);
        }
    }

    @Override
    public void fireConnected(String sourcehost, String sourceport, String destinationhost) {
        if (this.listener != null) {
            this.listener.onConnected(sourcehost, sourceport, destinationhost);
        }
    }

    @Override
    public void fireStarted() {
        if (this.listener != null) {
            this.listener.onStarted();
        }
    }

    @Override
    public void fireReverseConnectionRequest(String destinationhost, String destinationport, int sourceport, String sourcehost) {
        // Port types differ by direction: here sourceport is an int and destinationport a String,
        // the reverse of fireConnectionRequest.
        if (this.listener != null) {
            this.listener.onReverseConnectionRequest(destinationhost, destinationport, sourceport, sourcehost);
        }
    }

    @Override
    public void fireError(int errorCode, String errorDescription) {
        if (this.listener != null) {
            this.listener.onError(errorCode, errorDescription);
        }
    }

    @Override
    public void fireDisconnected(String destinationhost, String jreason) {
        if (this.listener != null) {
            this.listener.onDisconnected(destinationhost, jreason);
        }
    }

    @Override
    public void fireTunnelOpened(String sourcehost, String sourceport, String destinationhost, String destinationport) {
        if (this.listener != null) {
            this.listener.onTunnelOpened(sourcehost, sourceport, destinationhost, destinationport);
        }
    }

    @Override
    public void fireTunnelClosed(String jreason, String sourcehost, String sourceport) {
        if (this.listener != null) {
            this.listener.onTunnelClosed(jreason, sourcehost, sourceport);
        }
    }

    @Override
    public void fireLogin(String jaccountname, String sourcehost, String sourceport) {
        if (this.listener != null) {
            this.listener.onLogin(jaccountname, sourcehost, sourceport);
        }
    }

    @Override
    public void fireDestinationClosed(String destinationhost) {
        if (this.listener != null) {
            this.listener.onDestinationClosed(destinationhost);
        }
    }

    @Override
    public void fireConnectionFailed(String destinationhost, String jreason, String sourcehost, String sourceport) {
        if (this.listener != null) {
            this.listener.onConnectionFailed(destinationhost, jreason, sourcehost, sourceport);
        }
    }

    @Override
    public void fireHttpResponse(int errorCode, String errorDescription, int statusCode, String statusMessage, String headersText, String bodyText, String bodyFile, int truncated) {
        // All eight response values go through as given, including truncated as an int.
        if (this.listener != null) {
            this.listener.onHttpResponse(errorCode, errorDescription, statusCode, statusMessage, headersText, bodyText, bodyFile, truncated);
        }
    }

}
