package AlbeRix;

import java.util.List;

/**
 * Reads values by field name.
 */

public interface SchemaReader {
    /**
     * @return the field names
     */
    List<String> listNames();

    /**
     * @param fieldName - the name of the field to read
     * @return the value of the field
     */
    String readValue(String fieldName) throws Exception;
}
