package AlbeRix;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.StringTokenizer;
import java.util.Vector;

import org.junit.Test;

/** The JSON path tree and the JSON readers built on it. */
public class PathNodeTest {

    static final String DOC = "{\"store\": {\"book\": [{\"title\": \"A\", \"price\": 8.5},"
            + " {\"title\": \"B\\u00e9\\n\", \"price\": 12, \"tags\": []}, {\"title\": null, \"price\": \"x\"}]}}";

    static PathNode select(PathNode root, String path, boolean zeroBased) {
        return root.selectPath(new StringTokenizer(path, "/"), true, zeroBased);
    }

    @Test
    public void jsonTextIsSearchedByBothPathForms() throws Exception {
        PathNode root = new JsonPathReader(DOC).getRoot();
        PathNode t = root.selectByQuery(new PathQuery("$.store.book[1].title"));
        assertEquals("B\u00e9\n", t.getText());
        assertEquals("$['store']['book'][1]['title']", t.getFullPath());
        assertSame(t, root.selectByQuery(new PathQuery("$['store']['book'][1]['title']")));

        // XPath-like: one-based unless zeroBased; the first step may name the root itself
        assertSame(t, select(root, "json/store/book/[2]/title", false));
        assertEquals("/json/store/book/[2]/title", t.getPath());
        assertSame(t, select(root, "json/store/book/[1]/title", true));
        assertSame(t, select(root, "json/store/./book/[3]/../[2]/*", false));
        assertEquals("8.5", select(root, "json/store/book/[last()-2]/price", false).getText());

        PathNode last = root.selectByQuery(new PathQuery("$.store.book[last()]"));
        assertEquals("$['store']['book'][2]", last.getFullPath());
        assertEquals(3, root.selectByQuery(new PathQuery("@.store.book[last()-1]")).getChildCount());

        Vector copies = root.selectByQuery(new PathQuery("$.store.book[0]")).copyChildren();
        assertEquals(2, copies.size());
        PathNode price = (PathNode) copies.get(1);
        assertEquals("price", price.getName());
        assertEquals("8.5", price.getText());
        assertNull(price.getParent());
    }

    @Test
    public void missingMatchesGiveNull() throws Exception {
        PathNode root = new PathNode(null, "json", 0);
        String[] names = {"item", "other", "item"};
        for (int i = 0; i < names.length; i++) {
            PathNode n = new PathNode(root, names[i], i);
            n.setText("v" + i);
            root.appendChild(n);
        }
        assertEquals("v2", select(root, "json/item[2]", false).getText());
        assertEquals("v2", select(root, "json/item[last()]", false).getText());
        assertEquals("v1", select(root, "json/ITEM[last()-1]/../other", false).getText());
        // fewer children match the name than the index or the last() offset asks for
        assertNull(select(root, "json/item[3]", false));
        assertNull(select(root, "json/other[last()-1]", false));
        assertNull(select(root, "json/item[4]", false));
        assertNull(select(root, "json/none", false));
        assertNull(select(root, "json/item[first()]", false));
        assertNull(root.selectByQuery(new PathQuery("$[last()-3]")));
        assertNull(root.selectByQuery(new PathQuery("$[3]")));
        assertNull(root.selectByQuery(new PathQuery("$..item")));
        assertNull(root.selectByQuery(new PathQuery("$.item.x")));
    }

    @Test
    public void readerResolvesValuesAndSizes() throws Exception {
        JsonPathReader r = new JsonPathReader(DOC);
        r.selectPath("$.store.book");
        assertEquals(3, r.size());
        r.selectPath("store.book[0].price");
        assertEquals(new BigDecimal("8.5"), r.current());
        r.selectPath("$.store.book[2].title");
        assertNull(r.current());
        r.selectPath("$.store.book[1].tags");
        assertEquals("[]", r.current());
        assertFalse(r.hasPath("$.store.pen"));
        try {
            r.selectPath("$.store.pen");
            fail();
        } catch (AuthException e) {
            assertEquals("The path $.store.pen does not exist.", e.getMessage());
        }
        PathNode top = new JsonPathReader(" [true, false] ").getRoot();
        assertEquals(2, top.getChildCount());
        assertEquals("false", top.getChildAt(1).getText());
    }

    @Test
    public void badJsonIsRefused() {
        String[] bad = {"{\"a\":}", "{\"a\":1} x", "{a:1}", "\"abc", "\"\\q\"", "01", "-", "[1 2]", ""};
        int[] at = {5, 8, 1, 4, 2, 0, 0, 3, 0};
        for (int i = 0; i < bad.length; i++) {
            try {
                new JsonPathReader(bad[i]);
                fail(bad[i]);
            } catch (AuthException e) {
                assertTrue(bad[i] + ": " + e.getMessage(), e.getMessage().startsWith("Invalid JSON at position " + at[i] + ":"));
            }
        }
    }

    @Test
    public void jsonFunctionsReadThePaths() throws Exception {
        EvalContext cx = new EvalContext() {
            public ConnectionConfig getOptions() { return null; }
            public ExpressionEvaluator getEvaluator() { return null; }
            public ConnectionConfig getSession() { return null; }
        };
        String doc = "{\"a\": [{\"b\": 3}, {\"b\": \"x\"}, {\"c\": 0}, {\"b\": 1.5}], \"n\": [2, 4, null]}";
        JsonMinFunction min = new JsonMinFunction();
        assertEquals(1.5, min.evaluate(cx, new Object[] {new JsonPathReader(doc), "a[x].b"}));
        assertEquals(2.0, min.evaluate(cx, new Object[] {new JsonPathReader(doc), "$.n[0]"}));
        // a reader without a path, or an unreadable path, is logged and gives null
        assertNull(min.evaluate(cx, new Object[] {new JsonPathReader(doc)}));
        assertNull(min.evaluate(cx, new Object[] {new JsonPathReader(doc), "$.z[x]"}));

        JsonAvgFunction avg = new JsonAvgFunction();
        assertEquals(3.0, avg.evaluate(cx, new Object[] {doc, "$.n"}));
        assertEquals(3.0, avg.evaluate(cx, new Object[] {new JsonPathReader(doc), "/json/n/[x]"}));
        assertEquals(2.0, avg.evaluate(cx, new Object[] {"[1, 2, 3]"}));
        assertNull(avg.evaluate(cx, new Object[] {doc, "$.z"}));
        try {
            avg.evaluate(cx, new Object[] {doc, "$.a[x].b"});
            fail();
        } catch (AuthException e) {
            assertEquals("The value x is not a numeric.", e.getMessage());
        }
    }
}
