package AlbeRix;

/**
 * Configuration with a type code and flags; field 0 is the type, field 1 the flags.
 */
class ConfigBase {
    private Long type;
    private int flags;

    /**
     * Boxes the code without storing it.
     */
    Long typeOf(long code) {
        return Long.valueOf(code);
    }

    void setType(Long type) {
        this.type = type;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Only 0 (type, may be null) and 1 (flags, boxed) exist; any other index throws.
     */
    Object getField(int index) {
        if (index == 0)
            return type;
        if (index == 1)
            return Integer.valueOf(flags);
        throw new IndexOutOfBoundsException("No field " + index);
    }
}
