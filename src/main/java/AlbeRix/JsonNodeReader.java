package AlbeRix;

import java.util.Vector;

/** Selects the values of JSON nodes: texts[0] is the document, texts[1] the path. */
public class JsonNodeReader
{
    /**
     * The text of each node the path selects (null for a JSON null). "[x]" stands for every element
     * of an array; a selected object or array gives its children. No document gives no nodes, and
     * no path selects the root.
     */
    public static Vector<String> selectNodes(String[] texts) throws AuthException
    {
        Vector<String> nodes = new Vector<String>();
        if (texts.length > 0 && texts[0] != null) {
            // A missing or null path defaults to "$", the root.
            String path = (texts.length > 1 && texts[1] != null) ? texts[1] : "$";
            collect(new JsonPathReader(texts[0]), PathUtil.normalize(path), nodes);
        }
        return nodes;
    }

    private static void collect(JsonPathReader doc, String path, Vector<String> nodes) throws AuthException
    {
        // Only the first "[x]" is expanded here; later ones are expanded by recursion on each
        // index. "$.a[x].b" with a of size 2 becomes "$.a[0].b" and "$.a[1].b".
        int x = path.indexOf("[x]");
        if (x >= 0) {
            String mainPath = path.substring(0, x);
            if (doc.hasPath(mainPath)) {
                doc.selectPath(mainPath);
                int n = doc.size();
                for (int i = 0; i < n; i++) {
                    collect(doc, mainPath + "[" + i + "]" + path.substring(x + 3), nodes);
                }
            }
        } else if (doc.hasPath(path)) {
            doc.selectPath(path);
            int n = doc.size();
            // A scalar adds its own value; an object or array adds each child's value instead, and
            // a scalar has no children.
            if (doc.isScalar()) {
                nodes.add(text(doc.current()));
            }
            for (int i = 0; i < n; i++) {
                // selectPath moves the reader's single cursor, so it is left on the last child.
                doc.selectPath(path + "[" + i + "]");
                nodes.add(text(doc.current()));
            }
        }
    }

    private static String text(Object value)
    {
        return (value == null) ? null : value.toString();
    }
}
