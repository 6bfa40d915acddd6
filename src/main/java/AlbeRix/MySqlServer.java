/*
 * Configures and runs a database-protocol remoting server on top of ServerBase. setOption sends
 * each named option to a typed setter, also stores some in the local Settings, and passes unknown
 * ones to the base class. createSession builds each session from those Settings plus the server's
 * connector and database list. registerProviders fills the provider registry and then creates the
 * INFORMATION_SCHEMA and mysql database entries from it, each only if absent. shutdown stops the
 * connector and closes connections once.
 */
package AlbeRix;

public class MySqlServer extends ServerBase implements RemotingService {

    /**
     * Option store read by createSession; its listener discards every event it receives.
     */
    private Settings settings = new Settings(new NoOpListener());
	
	public MySqlServer() {
		super("MySQL");
	}

    @Override
    public void shutdown() throws Exception {
        // Repeat calls return at once. The flag is set only after the connector stops and
        // connections close, so if either throws, a later call runs the whole sequence again.
        if(stopped) {
            return;
        }
        
        if(connector != null) {
            connector.stop();
        }

        closeConnections(true);
        stopped = true;
    }
    
	/**
	 * Each recognised key casts val to the type its setter needs, so a wrong type throws
	 * ClassCastException and a null val for a numeric or boolean option throws
	 * NullPointerException on unboxing. Only the first matching key is applied.
	 */
	@Override
	public void setOption(String key, Object val) throws Exception {
		if(StringUtil.matches("ListeningPort", key)) {
			setListeningPort(((Integer)val).intValue());
		} else if(StringUtil.matches("SSLAuthenticateClients", key)) {
			setSslAuthenticateClients(((Boolean)val).booleanValue());
		} else if(StringUtil.matches("KeepAlive", key)) {
			setKeepAlive(((Boolean)val).booleanValue());
		} else if(StringUtil.matches("KeepAliveTime", key)) {
			setKeepAliveTime(((Integer)val).intValue());
			// Giving a keep-alive time also switches keep-alive on, so a separate KeepAlive option
			// is not needed.
			setKeepAlive(true);
		} else if(StringUtil.matches("KeepAliveInterval", key)) {
			setKeepAliveInterval(((Integer)val).intValue());
		} else if(StringUtil.matches("MaxConnections", key)) {
			setMaxConnections(((Integer)val).intValue());
            // Besides the server setter, the value is copied into settings as its decimal text,
            // e.g. 50 becomes "50".
            settings.set(Settings.MAX_CONNECTIONS, val + "");
		} else if(StringUtil.matches("MaxThreads", key)) {
			setMaxThreads(((Integer)val).intValue());
		} else if(StringUtil.matches("SessionTimeout", key)) {
			// The value's text form is parsed as a duration; the second argument is the fallback
			// in milliseconds given to the parser.
			setSessionTimeout(StringUtil.parseDuration(val.toString(), 7200*1000L)); // 2 hours
		} else if(StringUtil.matches("IdleTcpTimeout", key)) {
			setIdleTcpTimeout(StringUtil.parseDuration(val.toString(), 10*1000L)); // 10 seconds
		} else if(StringUtil.matches(key, "max_sessions")) {
			setMaxSessions(((Integer)val).intValue());
            settings.set(Settings.MAX_SESSIONS, val + "");
		} else if(StringUtil.matches(key, "max_users")) {
			setMaxUsers(((Integer)val).intValue());
		} else if(StringUtil.matches(key, "max_databases")) {
			setMaxDatabases(((Integer)val).intValue());
		} else if(StringUtil.matches(key, "allowed_ipaddresses")) {
			setAllowedIpAddresses((String)val);
		} else if(StringUtil.matches(key, "OutBufferSize")) {
			setOutBufferSize(((Integer)val).intValue());
		} else if(StringUtil.matches(key, "SslCipherSuites")) {
			setSslCipherSuites((String)val);
		} else if(StringUtil.matches(key, "SslProtocols")) {
			setSslProtocols(((Integer)val).intValue());
		} else if(StringUtil.matches(key, "DynamicIPBlocking")) {
			setDynamicIpBlocking(((Boolean)val).booleanValue());
        } else if(settings.hasKey(key) && val != null) {
            settings.set(key, val + "");
		} else {
			// Anything else is passed on as one key=value string, e.g. key Foo with 3 gives
			// "Foo=3".
			super.addOption(key + "=" + (val));
		}
	}

	/**
	 * Passes only when trialperiod equals one of the listed codes exactly, case included; any
	 * other value, null too, throws AuthException.
	 */
	@Override
	public void checkLicense(String trialperiod, String serialnumber) throws Exception {
		if(!"PRO".equals(trialperiod) && !"ENT".equals(trialperiod) && !"SRRF".equals(trialperiod) && !"1SRV".equals(trialperiod) && !"NXRF".equals(trialperiod)) {
			throw new AuthException("checkLicense", ErrorFactory.format("The MySQL Remoting feature is only available with a server license of the {0}.", new Object[] { serialnumber }));
		}
	}

	/**
	 * Each call builds a new session with its own options object, while the connector and database
	 * list are the server's own instances shared by every session. SSL is used only if the setting
	 * allows it (default on) and an SSL context exists.
	 */
	@Override
    protected ByteOutput createSession(String id) {
        SessionHandler session = new MySqlSession(this, id, userManager, providers);
        SessionOptions opt = new SessionOptions();
        
        opt.useSsl = settings.getBoolean(Settings.USE_SSL, true) && getSslContext() != null;
        opt.trace = settings.getBoolean(Settings.TRACE, false);
        opt.properties = settings.getProperties();
        opt.connector = connector;
        opt.databases = databases;
        session.setOptions(opt);
        
        return session;
	}
	
	/**
	 * Providers are registered first because the INFORMATION_SCHEMA tables are created from the
	 * registry.
	 */
	public void registerProviders() {
        providers.register("ProviderBase", new BaseProvider(databases, userManager));
        
        providers.register(new ServerInfoProvider(this));
        providers.register(new VariablesProvider(this));
        
        providers.register(new StatusProvider(this));
        
        providers.register(new ProcessListProvider(this));
        providers.register(new PrivilegesProvider(this));
        
        // set up INFORMATION_SCHEMA
        if(databases.get("INFORMATION_SCHEMA") == null) {
            DatabaseEntry information_schema = new DatabaseEntry();
            try {
                information_schema.setTables(providers.createTables(information_schema));
            } catch(Exception ex) {
                // A failure while creating tables becomes an unchecked exception whose message is
                // the cause's stack text, so registration stops instead of adding a database
                // without tables.
                throw new RuntimeException(StringUtil.toStackString(ex), ex);
            }
            databases.add(information_schema);
            
        }
        // Relies on the INFORMATION_SCHEMA lookup succeeding here, which the block above arranges
        // when it was absent.
        if(databases.get("mysql") == null) {
            DatabaseEntry mysql = new DatabaseEntry("mysql");
            // shares the INFORMATION_SCHEMA reference instead of creating a copy
            mysql.setTables(databases.get("INFORMATION_SCHEMA").getTables());
            databases.add(mysql);
        }
	}

    class NoOpListener implements SettingsListener {

        private NoOpListener() {
        }

        @Override
        public void onEvent(String id, String message) {
        }
        
    }
}
