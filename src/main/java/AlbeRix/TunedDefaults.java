/*
 * Config subclass whose constructor sets its type and flags, and whose createConfig builds a
 * TunedConfig from field 0.
 */
package AlbeRix;

class TunedDefaults extends ConfigBase {
    public TunedConfig createConfig() {
        return TunedConfig.of(getField(0));
    }

    public TunedDefaults() {
        setType(typeOf(23L));
        setFlags(192);
    }
}
