package AlbeRix;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

// Prints a formatted help listing for a set of command line options
public class OptionsHelpPrinter
{
    // the number of characters per line
    public int width = 100;

    // the number of characters of padding to be prefixed
    // to each option
    public int leftPad = 1;

    // the number of characters of padding to be prefixed
    // to each description
    public int descPad = 3;

    // the line separator
    public String newLine = StringUtil.getSystemProperty("line.separator",
            "\r\n");
    
    public String shortPrefix = "-";

    public String longPrefix = "--";

    // Comparator used to order the options when they are printed.
    // Options are sorted alphabetically, ignoring case.
    private Comparator comparator = new OptionComparator();

    /**
     * <p/>
     * Prints the given text followed by the help for <code>options</code>.
     * This method prints help information to System.out.
     */
    public void printHelp(String header, OptionSet options)
    {
        print(width, header, options, "");
    }

    /**
     * <p/>
     * Prints the given text followed by the help for <code>options</code>
     * and a trailing text. This method prints help information to System.out.
     */
    private void print(
        int width,
        String header,
        OptionSet options, String footer)
    {
        PrintWriter pw = new PrintWriter(System.out);

        printAll(pw, width, header, options, leftPad, descPad, footer);
        
        // Without the flush, buffered output could stay unwritten; the writer is not closed so
        // System.out stays usable.
        pw.flush();
    }

    /**
     * <p/>
     * Prints the header, the option list and the footer to the specified
     * writer using the specified width. Empty header or footer texts are
     * skipped.
     * @param pw The writer to print to
     * @param width The number of characters per line.
     * @param header The text printed before the option list
     * @param options The options to print
     * @param leftPad The number of characters of padding to be prefixed to each
     * option.
     * @param descPad The number of characters of padding to be prefixed to each
     * description.
     * @param footer The text printed after the option list
     */
    private void printAll (
        PrintWriter pw,
        int width,
        String header,
        OptionSet options,
        int leftPad,
        int descPad,
        String footer)
    {
        if (!StringUtil.isEmpty(header))
        {
            printWrapped(pw, width, header);
        }

        printOptionList(pw, width, options, leftPad, descPad);

        if (!StringUtil.isEmpty(footer))
        {
            printWrapped(pw, width, footer);
        }
    }

    /**
     * Renders the specified options and prints them to the writer.
     *
     * @param pw The writer to print to.
     * @param width The number of characters to display per line
     * @param options The command line options
     * @param leftPad the number of characters of padding to add to options
     * @param descPad the number of characters of padding to add to descriptions
     */
    private void printOptionList(
        PrintWriter pw,
        int width,
        OptionSet options, 
        int leftPad,
        int descPad)
    {
        StringBuffer sb = new StringBuffer();
        String lpad = createPadding(leftPad);
        String dpad = createPadding(descPad);
    
        // Vector of table rows-you build each row by adding cells to it
        int max = 0;
    
        Vector rows = new Vector();
    
        // sort the options
        Vector optionList = options.getOptions();
        // This sorts the Vector returned by getOptions in place, so the caller's option order
        // changes as well.
        Collections.sort(optionList, comparator);
    
        // iterate over the options
        Iterator it = optionList.iterator();
        OptionEntry option;
    
        while(it.hasNext())
        {
            option = (OptionEntry) it.next();
            
            // need to create a new collection of strings for every row
            StringBuffer optionBuf = new StringBuffer(8);
        
            // Options with only a long name are indented by three spaces so that their long names
            // line up with those written after "-x,".
            if (option.getShortName() == null)
            {
                optionBuf.append(lpad)
                         .append("   " + longPrefix) 
                         .append(option.getLongName());
            }
            else
            {
                optionBuf.append(lpad)
                         .append(shortPrefix)
                         .append(option.getShortName());
            
                if (option.hasLongName())
                {
                    optionBuf.append(',')
                             .append(longPrefix)
                             .append(option.getLongName());
                }
            }
        
            if (option.hasArgument())
            {
                if (option.hasArgName())
                {
                    optionBuf.append(" <").append(option.getArgName()).append(">");
                }
                else
                {
                    // An option with an argument but no argument name only gets a single trailing
                    // space.
                    optionBuf.append(' ');
                }
            }
            
            rows.add(optionBuf);
        
            // save the largest width that we have encountered
            max = (optionBuf.length() > max) 
                ? optionBuf.length() 
                : max;
        }
    
        // The second pass relies on optionList being in the same order as rows, so x indexes the
        // matching row.
        Iterator it2 = optionList.iterator();
        int x = 0;
    
        while(it2.hasNext())
        {
            option = (OptionEntry) it2.next();
            StringBuffer optionBuf = new StringBuffer(rows.get(x++).toString());

            if (optionBuf.length() < max)
            {
                optionBuf.append(createPadding(max - optionBuf.length()));
            }
    
            optionBuf.append(dpad);

            // continuation lines of the description start after the option column
            int nextLineTabStop = max + descPad;    
    
            if (option.getDescription() != null)
            {
                optionBuf.append(option.getDescription());
            }
    
            appendWrapped(sb, width, nextLineTabStop, optionBuf.toString());
            sb.append(newLine);
        }

        pw.println(sb.toString());
    }

    /**
     * <p/>
     * Prints the specified text to the specified PrintWriter.
     * @param pw The printWriter to write the help to
     * @param width The number of characters to display per line
     * @param text The text to be written to the PrintWriter
     */
    private void printWrapped(PrintWriter pw, int width, String text)
    {
        printWrappedLine(pw, width, 0, text);
    }

    /**
     * <p/>
     * Prints the specified text to the specified PrintWriter.
     * @param pw The printWriter to write the help to
     * @param width The number of characters to display per line
     * @param text The text to be written to the PrintWriter
     * @param nextLineTabStop The position on the next line for the first tab.
     */
    private void printWrappedLine(
        PrintWriter pw,
        int width,
        int nextLineTabStop,
        String text)
    {
        StringBuffer sb = new StringBuffer(text.length());
        appendWrapped(sb, width, nextLineTabStop, text);
        pw.println(sb.toString());
    }

    /**
     * <p/>
     * Appends the specified text wrapped to a maximum width. This method prepends
     * spaces to each new line and removes left-over trailing whitespace.
     * @param sb The StringBuffer to place the wrapped text into.
     * @param nextLineTabStop The position on the next line for the first tab.
     * @param width The number of characters to display per line
     * @param text The text to be written to the StringBuffer.
     */
    private StringBuffer appendWrapped(
        StringBuffer sb,
        int width,
        int nextLineTabStop,
        String text)
    {
        int pos = findWrapPos(text, width, 0);
    
        if (pos == -1)
        {
            sb.append(rtrim(text));
            return sb;
        }
        else
        {
            sb.append(rtrim(text.substring(0, pos)))
              .append(newLine);
        }
    
        // A tab stop at or past the width would leave no room for text on each line and the wrap
        // loop would never advance.
        if (nextLineTabStop >= width)
        {
            // stops infinite loop happening
            nextLineTabStop = 1;
        }
    
        // all following lines must be padded with nextLineTabStop 
        // spaces.
        String padding = createPadding(nextLineTabStop);

        while(true)
        {
            // Each following line is the remaining text, trimmed and then indented by the tab
            // stop.
            text = padding + text.substring(pos).trim();
            pos = findWrapPos(text, width, 0);
        
            if (pos == -1)
            {
                sb.append(text);
                return sb;
            }
            else
            {
                // this happens when you have multiple new line
                // characters in a row
                if (text.length() > width && pos == nextLineTabStop - 1) 
                {
                    pos = width;
                }
                sb.append(rtrim(text.substring(0, pos))).append(newLine);
            }
        }
    }

    /**
     * <p/>
     * Finds the next text wrap position after <code>startPos</code> for the
     * text with the specified <code>width</code>. A newline or tab within the
     * width ends the line; otherwise the last space or line break before the
     * width is used, or else the first one after it.
     * @param text The text being searched for the wrap position
     * @param width width of the wrapped display area
     * @param startPos position from which to start the lookup whitespace
     * character
     * @return position on which the text must be wrapped or -1 if the wrap
     * position is at the end of the text
     */

    private int findWrapPos(String text, int width, int startPos)
    {
        int pos = -1;
                             
        // the line ends before the max wrap pos or a new line char found
        if (((pos = text.indexOf('\n', startPos)) != -1 && pos <= width)
                || ((pos = text.indexOf('\t', startPos)) != -1 && pos <= width))
        {
            return pos + 1;
        }
        // the rest of the line is shorter than the maximum wrap pos.
        else if (startPos + width >= text.length())
        {
            return -1;
        }
    
        // scan backward from the max wrap pos for a whitespace character.
        char c;
        
        // The backward scan reads charAt(startPos + width); that is in range because the earlier
        // check returned when the text was no longer than that.
        for (pos = (startPos + width); pos >= startPos; --pos)
        {
            c = text.charAt(pos);

            if (c == ' ' || c == '\n' || c == '\r')
            {
                break;
            }
        }
    
        // we found a whitespace char at position pos
        if (pos > startPos)
        {
            return pos;
        }
    
        // scan forward from the max wrap pos for a whitespace character.
        for (pos = (startPos + width);
             pos < text.length();
             ++pos)
        {
            c = text.charAt(pos);

            if (c == ' ' || c == '\n' || c == '\r')
            {
                break;
            }
        }

        // No break after the width either, so the whole remaining text is one unbreakable line.
        return (pos == text.length()) ? -1 : pos;
    }
    
    /**
     * Returns a string of spaces with length specified by parameter
     * "length".
     * 
     * @param length
     * @return a new string of spaces with length specified.
     */
    private String createPadding(int length)
    {
        StringBuffer padBuf = new StringBuffer(length);
        
        for (int i = 0; i < length; ++i)
        {
            padBuf.append(' ');
        }

        return padBuf.toString();
    }

    private String rtrim(String s)
    {
        int pos;
        if ((s == null) || (s.length() == 0))
        {
            return s;
        }
    
        pos = s.length();
        // Only trailing whitespace is removed; leading indentation added as padding is kept.
        while (pos > 0 && Character.isWhitespace(s.charAt(pos - 1)))
        {
            pos--;
        }
    
        return s.substring(0, pos);
    }

    /**
     * <p/>
     * This class implements <code>Comparator</code> to compare options by key,
     * ignoring case.
     */

    class OptionComparator implements Comparator
    {
        private OptionComparator()
        {
        }

        /**
     * <p/>
     * Compares its two options for order. Returns a negative integer, zero, or
     * a positive integer as the first option is less than, equal to, or greater
     * than the second.
     * @param o1 The first option to be compared.
     * @param o2 The second option to be compared.
     * @return a negative integer, zero, or a positive integer as the first
     * option is less than, equal to, or greater than the second.
     */
        @Override
        public int compare(Object o1, Object o2)
        {
            OptionEntry opt1 = (OptionEntry) o1;
            OptionEntry opt2 = (OptionEntry) o2;

            // Options are ordered by key regardless of case; getKey must not return null or this
            // throws.
            return opt1.getKey().compareToIgnoreCase(opt2.getKey());
        }
    }
}
