package AlbeRix;

import java.io.PrintStream;

/** Logger of a connection: messages at or below the verbosity go to the stream. */
public class TraceLogger
{
    private final int verbosity;
    private final PrintStream out;

    public TraceLogger(int verbosity, PrintStream out)
    {
        this.verbosity = verbosity;
        this.out = out;
    }

    public void log(int level, MessageCatalog2 category, Exception error)
    {
        log(level, category, String.valueOf(error));
    }

    public void log(int level, String category, String message)
    {
        if (this.out == null || level > this.verbosity)
            return;
        this.out.println("[" + category + "] " + message);
    }

    public void log(int level, MessageCatalog2 category, String message, Object... args)
    {
        if (this.out == null || level > this.verbosity)
            return;
        String text = (args != null && args.length > 0) ? ErrorFactory.format(message, args) : message;
        this.out.println("[" + category + "] " + text);
    }
}
