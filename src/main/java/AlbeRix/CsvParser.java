package AlbeRix;

import java.util.Vector;

/**
 * Splits CSV text into rows of String values. Quoted values may hold the delimiter, doubled
 * quotes and line breaks; a carriage return before the line separator is dropped. With headers,
 * row 0 is the header line.
 */
public class CsvParser {
    private final String text;
    private final String delimiter;
    private final String lineSeparator;
    private final boolean headers;
    private Vector rows;

    public CsvParser(String text, String delimiter, String lineSeparator, boolean headers) {
        this.text = (text == null) ? "" : text;
        this.delimiter = delimiter;
        this.lineSeparator = lineSeparator;
        this.headers = headers;
    }

    /**
     * count rows from start (all the rest when count is -1); row 0 is the header line when
     * headers are on.
     */
    public Vector readRows(int start, int count) {
        parse();
        Vector result = new Vector();
        // start + count may run past the rows; it is cut at the number of rows, and a negative
        // start counts from 0.
        int end = (count < 0) ? rows.size() : Math.min(rows.size(), start + count);
        for (int i = Math.max(0, start); i < end; i++) {
            result.add(rows.get(i));
        }
        return result;
    }

    /** The header names, or an empty list without headers. */
    public Vector getHeaders() {
        parse();
        if (!headers || rows.isEmpty()) {
            return new Vector();
        }
        // The header row itself is returned, not a copy, so changing it changes row 0 of later
        // reads.
        return (Vector) rows.get(0);
    }

    /** The number of rows a result has before any data row: the header line, if any. */
    public int getMinimumRows() {
        return headers ? 1 : 0;
    }

    private void parse() {
        // Parsing runs once, on first use; later calls reuse the rows.
        if (rows != null) {
            return;
        }
        rows = new Vector();
        Vector row = new Vector();
        StringBuilder value = new StringBuilder();
        boolean inQuotes = false;
        boolean rowStarted = false;
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    // Inside quotes a doubled quote is one literal quote: "a""b" gives a"b.
                    if (i + 1 < n && text.charAt(i + 1) == '"') {
                        value.append('"');
                        i += 2;
                        continue;
                    }
                    // Closing quote: characters after it, up to the delimiter, are added to the
                    // same value.
                    inQuotes = false;
                } else {
                    value.append(c);
                }
                i++;
            } else if (c == '"' && value.length() == 0) {
                inQuotes = true;
                rowStarted = true;
                i++;
            } else if (text.startsWith(delimiter, i)) {
                row.add(value.toString());
                value.setLength(0);
                rowStarted = true;
                i += delimiter.length();
            } else if (text.startsWith(lineSeparator, i)) {
                // A line with nothing on it adds no row, so blank lines are skipped; a line
                // holding only a delimiter gives two empty values.
                if (rowStarted || value.length() > 0) {
                    // Only the last value of a row loses a trailing '\r', which covers CRLF text
                    // split on "\n".
                    row.add(trimReturn(value));
                    rows.add(row);
                }
                row = new Vector();
                value.setLength(0);
                rowStarted = false;
                i += lineSeparator.length();
            } else {
                value.append(c);
                rowStarted = true;
                i++;
            }
        }
        // The last row, when the text does not end with a separator.
        if (rowStarted || value.length() > 0) {
            row.add(trimReturn(value));
            rows.add(row);
        }
    }

    private static String trimReturn(StringBuilder value) {
        int len = value.length();
        if (len > 0 && value.charAt(len - 1) == '\r') {
            return value.substring(0, len - 1);
        }
        return value.toString();
    }
}
