package AlbeRix;

/**
 * Settings preset: two numeric parameters, a flag and a mode.
 */
class BaseSettings {
    int size;
    int level;
    boolean flag;
    int mode;

    /**
     * mode is not set here and keeps its value.
     */
    void configure(int size, int level, boolean flag) {
        this.size = size;
        this.level = level;
        this.flag = flag;
    }
}
