package AlbeRix;

import java.util.Map;

/**
 * The context of one statement: the parsed query, per-statement state and properties.
 */
public interface ExecutionContext {
    QueryInfo getQueryInfo();

    SessionHolder getQuery();

    Map<String, Object> getProperties();

    /**
     * The state store is per statement and kept apart from the properties map.
     */
    Map<String, Object> getStateStore();

    Object getId();

    boolean isPassthrough();

    void close() throws Exception;
}
