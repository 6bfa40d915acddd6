/*
 * Splits a JSONPath into step strings once, in the constructor, then hands them out in order
 * through hasMoreTokens and nextToken, which advance a position that is never reset. The
 * constructor walks an index through the path. Dots separate steps, and a '[' starts either a
 * quoted name or an index step. Any other run of characters up to the next dot or '[' becomes a
 * trimmed name step.
 */
package AlbeRix;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A JSONPath split into steps for PathNode.selectByQuery: "$['a'][0].b" gives "$", "a", "[0]", "b".
 * Quoted names come out with '[', ']' and '\' escaped by a backslash; ".." is a step of its own.
 */
public class PathQuery
{
    private Vector<String> tokens = new Vector<String>();
    private int position = 0;

    public PathQuery(String path)
    {
        int n = path.length();
        int i = 0;
        while (i < n) {
            char c = path.charAt(i);
            if (c == '.') {
                if (i + 1 < n && path.charAt(i + 1) == '.') {
                    tokens.add("..");
                    i += 2;
                } else {
                    // A single dot only separates steps and adds no token, so "a.b" gives "a" and
                    // "b".
                    i++;
                }
            } else if (c == '[') {
                // A '[' at the very end is treated as if ']' followed it, so it takes the index
                // branch, finds no closing bracket and throws.
                char q = (i + 1 < n) ? path.charAt(i + 1) : ']';
                if (q == '\'' || q == '"') {
                    int end = path.indexOf(q, i + 2);
                    // The ']' is searched for only after the closing quote, so a ']' inside the
                    // quoted name, as in "['a]b']", does not end the step.
                    int close = (end < 0) ? -1 : path.indexOf(']', end);
                    if (close < 0) {
                        throw new IllegalArgumentException("Unclosed name in path: " + path);
                    }
                    tokens.add(StringUtil.escapeChars(path.substring(i + 2, end), "[]", true));
                    i = close + 1;
                } else {
                    int close = path.indexOf(']', i);
                    if (close < 0) {
                        throw new IllegalArgumentException("Unclosed index in path: " + path);
                    }
                    tokens.add(path.substring(i, close + 1));
                    i = close + 1;
                }
            } else {
                int start = i;
                while (i < n && path.charAt(i) != '.' && path.charAt(i) != '[') {
                    i++;
                }
                tokens.add(path.substring(start, i).trim());
            }
        }
    }

    public boolean hasMoreTokens()
    {
        return position < tokens.size();
    }

    public String nextToken()
    {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        return tokens.get(position++);
    }
}
