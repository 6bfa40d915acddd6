package AlbeRix;

/** An element passed through a filtering sink; the sink does not look inside it. */
class SinkElement {
}
