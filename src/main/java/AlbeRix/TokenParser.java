package AlbeRix;

import java.util.Properties;

/** Reads the value of a token with the settings of its statement. */
public class TokenParser
{
    private Properties settings = new Properties();

    public void configure(Properties settings)
    {
        // null gives fresh empty settings. A given object is kept, not copied, so later changes to
        // it are seen.
        this.settings = (settings == null) ? new Properties() : settings;
    }
}
