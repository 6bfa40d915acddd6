package AlbeRix;

/**
 * Told about every change of a Settings value.
 */
public interface SettingsListener {
    /**
     * key is passed as given to Settings.set; a null value means removed.
     */
    void onEvent(String key, String value);
}
