/*
 * Parses JSON text once, in the constructor, into a PathNode tree by recursive descent over the
 * shared position pos, and keeps each node's value in an identity map. After that, hasPath,
 * selectPath, current, size and isScalar all work from a single cursor that only selectPath moves.
 * Before any select, the cursor is the root. Objects and arrays are stored as source spans, so
 * current() returns their original JSON text rather than a rebuilt one.
 */
package AlbeRix;

import java.math.BigDecimal;
import java.util.IdentityHashMap;

/**
 * Reads a JSON document into a PathNode tree and moves a cursor over it by path. The root node is
 * named "json"; object members are children named by their keys, array elements unnamed children.
 * Paths are JSONPath-like ("$.a[0].b", "$['a'][0]") and always start from the root.
 */
public class JsonPathReader
{
    private final String text;
    private int pos;
    /**
     * The root is named "json" with index 0, and the cursor starts on it, so current() before any
     * selectPath gives the whole document.
     */
    private final PathNode root = new PathNode(null, "json", 0);
    private PathNode cursor = root;
    // String, BigDecimal, Boolean or null for scalars; the source text span for objects and arrays
    private final IdentityHashMap<PathNode, Object> values = new IdentityHashMap<PathNode, Object>();

    public JsonPathReader(String json) throws AuthException
    {
        text = json;
        skipSpace();
        readValue(root);
        skipSpace();
        // The whole text must be one value with optional whitespace around it; for "{} x" this
        // throws "unexpected text" at position 3.
        if (pos < text.length()) {
            throw error("unexpected text");
        }
    }

    /** The tree the document was read into. */
    public PathNode getRoot()
    {
        return root;
    }

    public boolean hasPath(String path)
    {
        return find(path) != null;
    }

    public void selectPath(String path) throws AuthException
    {
        PathNode node = find(path);
        if (node == null) {
            // The failed path is put into the message; the cursor keeps its previous selection.
            throw ErrorFactory.create("Function", "The path {0} does not exist.", path);
        }
        cursor = node;
    }

    /** Value of the selected node; objects and arrays give their JSON text. */
    public Object current()
    {
        Object v = values.get(cursor);
        // An int[] span marks an object or array; for {"a":[1,2]}, node a holds the span covering
        // "[1,2]", and that substring is returned.
        if (v instanceof int[]) {
            int[] span = (int[]) v;
            return text.substring(span[0], span[1]);
        }
        return v;
    }

    /** False when the selected node is an object or an array. */
    boolean isScalar()
    {
        // A JSON null is stored as null, not as int[], so it counts as scalar.
        return !(values.get(cursor) instanceof int[]);
    }

    /** Number of children of the selected node. */
    public int size()
    {
        // Members or elements for an object or array; 0 for a scalar.
        return cursor.getChildCount();
    }

    /** The document's JSON text. */
    @Override
    public String toString()
    {
        return text;
    }

    private PathNode find(String path)
    {
        PathQuery q = new PathQuery(path);
        // A path with no tokens, such as "$", selects the root itself.
        return q.hasMoreTokens() ? root.selectByQuery(q) : root;
    }

    private void readValue(PathNode node) throws AuthException
    {
        if (pos >= text.length()) {
            // Empty input, or a container cut off after a comma such as "[1,", ends up here.
            throw error("value expected");
        }
        // start is kept so an object's or array's span begins at its opening bracket.
        int start = pos;
        char c = text.charAt(pos);
        if (c == '{' || c == '[') {
            char close = (c == '{') ? '}' : ']';
            pos++;
            skipSpace();
            // An empty container gets no children, and its span still covers the brackets.
            if (pos < text.length() && text.charAt(pos) == close) {
                pos++;
            } else {
                // i numbers each child among its siblings in document order.
                int i = 0;
                while (true) {
                    // Array elements keep the empty name; only object members get a key.
                    String name = "";
                    if (c == '{') {
                        // Member names must be double-quoted; single quotes or bare keys throw
                        // here.
                        if (pos >= text.length() || text.charAt(pos) != '"') {
                            throw error("member name expected");
                        }
                        name = readString();
                        skipSpace();
                        expect(':');
                        skipSpace();
                    }
                    // The child is attached before its value is read, so the tree keeps document
                    // order.
                    PathNode child = new PathNode(node, name, i++);
                    node.appendChild(child);
                    readValue(child);
                    skipSpace();
                    // After a comma another value must follow: "[1,]" reaches readValue on "]",
                    // which finds no digits and throws "value expected".
                    if (pos < text.length() && text.charAt(pos) == ',') {
                        pos++;
                        skipSpace();
                    } else {
                        // Anything but a comma must be the matching close: "[1 2]" throws "']'
                        // expected" at the position of the 2.
                        expect(close);
                        break;
                    }
                }
            }
            // pos is already past the closing bracket, so the span is end-exclusive as substring
            // expects.
            values.put(node, new int[] {start, pos});
        } else if (c == '"') {
            // The node text is the decoded string, without quotes or escapes.
            String s = readString();
            node.setText(s);
            values.put(node, s);
        } else if (text.startsWith("true", pos) || text.startsWith("false", pos)) {
            // The length follows the first letter: 4 for true, 5 for false.
            pos += (c == 't') ? 4 : 5;
            node.setText(text.substring(start, pos));
            values.put(node, Boolean.valueOf(c == 't'));
        } else if (text.startsWith("null", pos)) {
            // Null sets no node text, and its stored value is null.
            pos += 4;
            values.put(node, null);
        } else {
            // Number characters are taken greedily, then the whole run must match the JSON number
            // form: "1.5e3" passes, while "01", "1." and "+1" throw.
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.length() == 0 || !number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                // pos goes back to the start, so the error points at the first character of the
                // bad value.
                pos = start;
                throw error("value expected");
            }
            node.setText(number);
            // BigDecimal keeps the written digits exactly, so "1.10" keeps scale 2.
            values.put(node, new BigDecimal(number));
        }
    }

    /**
     * Called with pos on the opening quote; returns the decoded text and leaves pos just after the
     * closing quote.
     */
    private String readString() throws AuthException
    {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw error("unclosed string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c < 0x20) {
                // Raw characters below 0x20 must be escaped in JSON strings.
                throw error("control character in string");
            }
            if (c == '\\') {
                if (pos >= text.length()) {
                    throw error("unclosed string");
                }
                c = text.charAt(pos++);
                // k indexes two parallel strings: 'n' is at index 5, and index 5 of the second
                // string is a newline.
                int k = "\"\\/bfnrt".indexOf(c);
                if (k >= 0) {
                    sb.append("\"\\/\b\f\n\r\t".charAt(k));
                } else if (c == 'u' && pos + 4 <= text.length()
                        && text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                } else {
                    // Stepping back makes the error position point at the bad escape letter.
                    pos--;
                    throw error("bad escape");
                }
            } else {
                sb.append(c);
            }
        }
    }

    private void expect(char c) throws AuthException
    {
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    private void skipSpace()
    {
        // Only the four JSON whitespace characters are skipped.
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    private AuthException error(String what)
    {
        // The position is the 0-based offset of pos when the error was found.
        return ErrorFactory.create("Function", "Invalid JSON at position {0}: {1}.", String.valueOf(pos), what);
    }
}
