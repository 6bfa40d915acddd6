package AlbeRix;

/** An input stream slot of a coder. */
abstract class PrimaryEntry implements InputChannel {
}
