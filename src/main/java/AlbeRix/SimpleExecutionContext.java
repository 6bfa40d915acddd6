/*
 * Gives each statement context a process-wide sequence number as its id and holds the query info.
 * It also holds two string-keyed tables, properties and a state store, which callers fill through
 * the returned maps. close empties only the state store.
 */
package AlbeRix;

import java.util.Hashtable;
import java.util.Map;

/**
 * The context of one statement on a connection, used when the source creates none.
 */
public class SimpleExecutionContext implements ExecutionContext {
    private static int idCounter;

    private final QueryInfo queryInfo;
    private final Integer id;
    private final Hashtable<String, Object> properties = new Hashtable<String, Object>();
    private final Hashtable<String, Object> stateStore = new Hashtable<String, Object>();
    private boolean passthrough;

    public SimpleExecutionContext(ConnectionConfig connection, QueryInfo queryInfo) {
        this.queryInfo = queryInfo;
        // Locked on the class because idCounter is static and shared by all instances. Ids start
        // at 1.
        synchronized (SimpleExecutionContext.class) {
            this.id = Integer.valueOf(++idCounter);
        }
    }

    public QueryInfo getQueryInfo() {
        return queryInfo;
    }

    public SessionHolder getQuery() {
        // Null when no query info was given.
        return queryInfo == null ? null : queryInfo.getSession();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, Object> getStateStore() {
        return stateStore;
    }

    public Object getId() {
        return id;
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    public void close() {
        stateStore.clear();
    }
}
