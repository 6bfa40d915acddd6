package AlbeRix;

/**
 * A 7z coder method: its id, name, number of input and output streams and the
 * coder properties (as stored in the archive header). Encoders store the properties here.
 */
class CoderInfo {
    long id;
    String name;
    /**
     * One input and one output stream by default. forId never changes these counts.
     */
    int primaryCount = 1;
    int secondaryCount = 1;
    byte[] properties;
    /** Password of the 7zAES method. */
    char[] password;

    CoderInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Returns the method with the given id, or null if the id is unknown. */
    static CoderInfo forId(long id) {
        // Ids must match exactly. Each call returns a new object, so properties or password set on
        // one result do not affect another.
        if (id == 0L) {
            return new CoderInfo(id, "Copy");
        } else if (id == 3L) {
            return new CoderInfo(id, "Delta");
        } else if (id == 0x21L) {
            return new CoderInfo(id, "LZMA2");
        } else if (id == 0x030101L) {
            return new CoderInfo(id, "LZMA");
        } else if (id == 0x030401L) {
            return new CoderInfo(id, "PPMD");
        } else if (id == 0x03030103L) {
            return new CoderInfo(id, "BCJ");
        } else if (id == 0x040108L) {
            return new CoderInfo(id, "Deflate");
        } else if (id == 0x040202L) {
            return new CoderInfo(id, "BZip2");
        } else if (id == 0x06F10701L) {
            return new CoderInfo(id, "7zAES");
        }
        return null;
    }
}
