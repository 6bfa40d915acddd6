package AlbeRix;

/**
 * Base of the channel writers.
 */
class ChannelWriterBase {
}
