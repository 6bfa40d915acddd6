/*
 * Receives engine callbacks and relays each one to an optional EngineListener. The constructor
 * builds a ProtocolEngine that reports back to this adapter, then resets its primary and secondary
 * values and texts while it is flagged as initializing, and leaves it disabled. unescape delegates
 * to that engine. With no listener, every callback is dropped.
 */
package AlbeRix;

/**
 * Forwards the callbacks of the wrapped engine to an optional listener.
 */
public class LoggingEngineAdapter implements EngineEvents {
  private ProtocolEngine engine = null;
  private EngineListener listener = null;

  /**
   * With no listener, the adapter still builds the engine but discards every event.
   */
  public LoggingEngineAdapter() {
    this( null );
  }

  public LoggingEngineAdapter( EngineListener logUser ) {
    this( logUser, null );
  }

  public LoggingEngineAdapter( EngineListener logUser, Object watcher ) {
    this.listener = logUser;
    try {
      // The adapter itself is the callback target, and it also serves as the watcher when none is
      // given.
      this.engine = new ProtocolEngine( this, watcher == null ? this : watcher );
      // The initializing flag is true while the setup setters run and is cleared afterwards.
      this.engine.initializing = true;
      this.engine.setEnabled( false );
      this.engine.setPrimaryValue( 0 );
      this.engine.setPrimaryText( "" );
      this.engine.setSecondaryValue( 0 );
      this.engine.setSecondaryText( "" );
    } catch ( SshException e ) {
    }
    this.engine.initializing = false;
  }

  /**
   * Wraps the engine's checked SshException in an unchecked CryptoRuntimeException, so callers
   * need no throws clause.
   */
  public String unescape( String packet ) {
    try {
      return this.engine.unescape( packet );
    } catch ( SshException e ) {
      throw new CryptoRuntimeException( e );
    }
  }

  @Override
  public void onSignedKey( String host, String userName, int cachedID, String signedPK ) {
    // Each callback follows this pattern: when a listener is set, it forwards the arguments
    // unchanged; otherwise it does nothing.
    if ( listener != null ) {
      listener.onSignedKey( host, userName, cachedID, signedPK );
    }
  }

  @Override
  public void onUserMessage( String host, String userName, String string ) {
    if ( listener != null ) {
      listener.onUserMessage( host, userName, string );
    }
  }

  @Override
  public void onReset() {
    if ( listener != null ) {
      listener.onReset();
    }
  }

  @Override
  public void onCachedKey( String host, String userName, int cachedID, String string ) {
    if ( listener != null ) {
      listener.onCachedKey( host, userName, cachedID, string );
    }
  }

  @Override
  public void onPublicKey( int cachedID, String publicKey ) {
    if ( listener != null ) {
      listener.onPublicKey( cachedID, publicKey );
    }
  }

  @Override
  public void onFingerprint( String userID, String publicKeyFingerprint ) {
    if ( listener != null ) {
      listener.onFingerprint( userID, publicKeyFingerprint );
    }
  }

  @Override
  public void onSignedMessage( String host, String userName, String string, String signedPK ) {
    if ( listener != null ) {
      listener.onSignedMessage( host, userName, string, signedPK );
    }
  }

  @Override
  public void onPasswordRequest( String hostName, String userName, String password ) {
    if ( listener != null ) {
      listener.onPasswordRequest( hostName, userName, password );
    }
  }

  @Override
  public void onPasswordChange( String hostName, String userName, String password ) {
    if ( listener != null ) {
      listener.onPasswordChange( hostName, userName, password );
    }
  }

  @Override
  public void onLog( String nameAndHost ) {
    if ( listener != null ) {
      listener.onLog( nameAndHost );
    }
  }

  @Override
  public void onUserSignature( String host, String userName, String string, String signedPK ) {
    if ( listener != null ) {
      listener.onUserSignature( host, userName, string, signedPK );
    }
  }

  @Override
  public void onPacket( int packetLength, String packet, int bitLocation, String hexString, String stringSoFar, String packetData, String stringTo, int requestedLength ) {
    if ( listener != null ) {
      // All eight arguments pass through in the same order, and none are checked or changed here.
      listener.onPacket( packetLength, packet, bitLocation, hexString, stringSoFar, packetData, stringTo, requestedLength );
    }
  }
}
