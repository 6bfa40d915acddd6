package AlbeRix;

import java.io.PrintStream;

/** Logger of a connection: messages at or below the verbosity go to the stream, or to the log writer. */
public class TraceLogger
{
    private final int verbosity;
    private final PrintStream out;
    private BaseDriver writer;

    public TraceLogger(int verbosity, PrintStream out)
    {
        this.verbosity = verbosity;
        this.out = out;
    }

    /** Writes to the log writer (such as JavaLogWriter) with the message's level. */
    public TraceLogger(int verbosity, BaseDriver writer)
    {
        // The stream is null here, so only the writer gets the messages.
        this(verbosity, (PrintStream) null);
        this.writer = writer;
    }

    private void write(int level, String line)
    {
        // A higher level means more detail. Levels above verbosity are dropped: with verbosity 1,
        // levels 0 and 1 pass.
        if (level > this.verbosity)
            return;
        // Each constructor sets either the stream or the writer, never both.
        if (this.out != null)
            this.out.println(line);
        try
        {
            if (this.writer != null)
                this.writer.write(level, line, false);
        }
        catch (Exception e)
        {
            // a failing log does not fail the call that logs
        }
    }

    public void log(int level, LogCategory category, Exception error)
    {
        // A null error logs "null". No args are passed, so the text is not formatted.
        log(level, category, String.valueOf(error));
    }

    public void log(int level, String category, String message)
    {
        write(level, "[" + category + "] " + message);
    }

    public void log(int level, LogCategory category, String message, Object... args)
    {
        // Formatting happens only when args are given, so a plain message is written as it stands.
        String text = (args != null && args.length > 0) ? ErrorFactory.format(message, args) : message;
        write(level, "[" + category + "] " + text);
    }
}
