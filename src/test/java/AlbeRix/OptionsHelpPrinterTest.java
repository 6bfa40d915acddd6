/*
 * Checks OptionsHelpPrinter's help layout by capturing what printHelp writes to System.out at
 * several widths. print swaps System.out for a UTF-8 buffer and restores it even when printHelp
 * throws. It also turns the platform line separator into \n, so the expected strings hold on any
 * OS. The cases cover sorting, the aligned description column, wrapping of long text and of the
 * header, cutting of overlong words and the effect of tabs.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Command-line help. */
public class OptionsHelpPrinterTest {

    static String print(OptionsHelpPrinter p, String text, OptionSet options) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            p.printHelp(text, options);
        } finally {
            System.setOut(old);
        }
        // Line ends are normalized after the fact as well as by newLine = "\n" below, so the
        // output compares with \n either way.
        return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    @Test
    public void optionsAreSortedAndWrapped() throws Exception {
        OptionSet s = new OptionSet();
        OptionEntry verbose = new OptionEntry("v", "verbose", false, null, "Print more.");
        s.add(verbose);
        s.add(new OptionEntry(null, "config", true, "file", "Read the settings from this file instead of the"
                + " default one in the home directory; the file holds key[index]=value lines."));
        s.add(new OptionEntry("h", "help", false, null, "Show help"));
        s.add(new OptionEntry("D", null, true, null, "Define\na property"));
        OptionsHelpPrinter p = new OptionsHelpPrinter();
        p.newLine = "\n";
        assertEquals("usage: tool [options] file...\n"
                + "    --config <file>   Read the settings from this file instead of the default one in the home\n"
                + "                      directory; the file holds key[index]=value lines.\n"
                + " -D                   Define\n"
                + "                      a property\n"
                + " -h,--help            Show help\n"
                + " -v,--verbose         Print more.\n"
                + "\n", print(p, "usage: tool [options] file...", s));
        // the caller's list is sorted in place, by key and ignoring case
        assertSame(verbose, s.getOptions().lastElement());

        // narrow: the header wraps too, a word longer than a line is cut, a tab ends a line
        p.width = 30;
        s = new OptionSet().add(new OptionEntry("h", "help", false, null, "Show help"));
        s.add(new OptionEntry("u", null, true, "url", "Open https://example.invalid/long/path\tthen"));
        assertEquals("usage: tool [options] file1\n"
                + "file2\n"
                + " -h,--help   Show help\n"
                + " -u <url>    Open\n"
                + "             https://example.i\n"
                + "             nvalid/long/path\n"
                + "             then\n"
                + "\n", print(p, "usage: tool [options] file1 file2", s));

        // no room for a description column: continuation lines start after one space; a tab
        // past the width does not end the line
        p.width = 10;
        // At width 10 the option alone fills the line. An empty header prints no line, and the
        // final blank line still ends the output.
        assertEquals(" -h,--help\n Show help\n -u <url>\n Open\n"
                + " https://example.invalid/long/path\tthen\n\n", print(p, "", s));
    }
}
