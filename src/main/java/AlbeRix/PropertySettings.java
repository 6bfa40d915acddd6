package AlbeRix;

/**
 * Settings kept in a given PropertyMap.
 */
public class PropertySettings extends Settings {
    public PropertySettings(PropertyMap store) {
        super(null, store);
    }
}
