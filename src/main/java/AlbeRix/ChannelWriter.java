/*
 * Adds nothing to ChannelWriterBase, so all behaviour is inherited.
 */
package AlbeRix;

class ChannelWriter extends ChannelWriterBase {
}
