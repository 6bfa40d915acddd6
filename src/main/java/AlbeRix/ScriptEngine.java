package AlbeRix;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Runs the scripts that SalesforceSchemas holds. The script XML becomes script elements with
 * their tags: rsb:script (method="GET,..." picks the sub-scripts that run), rsb:info (read by
 * describe, not run), rsb:set, rsb:call, rsb:push, rsb:print, rsb:try/catch/finally. The ops
 * that rsb:call and rsb:push name come from OpRegistry and run in a child of the caller's
 * CommandContext; rows pushed by the script go to the caller's sink.
 *
 * Items: "item.attr" names an attribute of an item; a plain name is an attribute of the current
 * item (the row of the innermost rsb:call, else the input item "_input").
 */
public class ScriptEngine
{
    public static final String INPUT_ITEM = "_input";

    private final ScriptElement root;

    public ScriptEngine(String script) throws AuthException
    {
        // The root is built with an empty parent location, so every location is a path of tag
        // names starting at the root, e.g. "/rsb:script/rsb:call".
        this.root = build(parse(script).getDocumentElement(), "", false);
    }

    /** The engine of a script of SalesforceSchemas ("SYS_CONNECT.RSD", ...). */
    public static ScriptEngine load(String scriptName) throws AuthException
    {
        String script = SalesforceSchemas.getSalesforce().getDefinition(scriptName);
        if (script == null)
            throw new AuthException("Script", "The script [" + scriptName + "] was not found.");
        return new ScriptEngine(script);
    }

    /** Runs the script for the method; every row it pushes is handed to output (dropped when null). */
    public void run(String method, DataRow input, CommandContext context, ContentAware output) throws AuthException
    {
        Run run = new Run(method, context, output);
        // A null input leaves "_input" empty; it is still made on first use, so lookups never get
        // null.
        if (input != null)
            copy(input, run.item(INPUT_ITEM));
        ((ExecutableTag) this.root.handler).run(run);
    }

    /** Runs the script for the method and returns the rows it pushes. */
    public DataRow[] run(String method, DataRow input, CommandContext context) throws AuthException
    {
        // Rows are kept in the order the script pushes them.
        final List<DataRow> rows = new ArrayList<DataRow>();
        run(method, input, context, new ContentAware() {
            @Override
            public void processRow(DataRow row)
            {
                rows.add(row);
            }
        });
        return rows.toArray(new DataRow[rows.size()]);
    }

    /** The parameters rsb:info declares: input is direction 1; output and attr are 6 (result columns). */
    public ProcedureMetadata describe()
    {
        List<StoredProcedureParam> params = new ArrayList<StoredProcedureParam>();
        Vector children = this.root.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ScriptElement info = (ScriptElement) children.elementAt(i);
            // Only direct children of the root are read, matched by local name, so any prefix and
            // any case of "info" counts.
            if (!"info".equals(localName(info.getName())))
                continue;
            Vector decls = info.getChildren();
            for (int j = 0; j < decls.size(); j++) {
                ScriptElement decl = (ScriptElement) decls.elementAt(j);
                String kind = decl.getName();
                // Declarations are matched by their full tag name, case-sensitively, so a prefixed
                // or differently cased name is skipped.
                if (!kind.equals("input") && !kind.equals("output") && !kind.equals("attr"))
                    continue;
                String name = attribute(decl, "name");
                if (name == null)
                    continue;
                StoredProcedureParam param = new StoredProcedureParam(name, kind.equals("input") ? 1 : 6);
                // Every attribute, "name" included, is copied onto the parameter.
                for (int k = 0; k < decl.attributes.size(); k++) {
                    ScriptAttribute a = (ScriptAttribute) decl.attributes.elementAt(k);
                    param.setAttribute(a.getName(), a.getValue());
                }
                params.add(param);
            }
        }
        ProcedureMetadata metadata = new ProcedureMetadata();
        metadata.setParams(params.toArray(new StoredProcedureParam[params.size()]));
        return metadata;
    }

    // building

    private static Document parse(String script) throws AuthException
    {
        try {
            // not namespace aware: the scripts use prefixes (xs:, other:) they do not declare
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(script)));
        } catch (Exception e) {
            // Parser configuration errors and parse errors alike become an AuthException that
            // carries the cause.
            throw new AuthException("Script", "The script could not be parsed: " + e.getMessage(), e);
        }
    }

    /** The element with its children; plain elements (inside rsb:info) get no tag. */
    private static ScriptElement build(Element e, String parentLocation, boolean plain) throws AuthException
    {
        // Only the element's own text and CDATA children are joined; text inside child elements
        // and comments is left out.
        StringBuilder text = new StringBuilder();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(c.getNodeValue());
        }
        ScriptElement element = new ScriptElement(e.getTagName(), text.toString());
        element.location = parentLocation + "/" + e.getTagName();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            // xmlns declarations are dropped here so checkAttributes never rejects them.
            if (!a.getNodeName().startsWith("xmlns"))
                element.attributes.addElement(new ScriptAttribute(a.getNodeName(), a.getNodeValue()));
        }
        boolean info = "info".equals(localName(e.getTagName()));
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE)
                element.addChild(build((Element) c, element.location, plain || info));
        }
        if (plain || info)
            return element;
        // Children are built before the handler, so each child already has its handler when it is
        // added to a container.
        element.handler = createTag(element);
        if (element.handler instanceof ContainerTag) {
            // The loop runs over a copy, so it is unaffected if addChild changes the element's
            // child list.
            Vector children = new Vector(element.getChildren());
            for (int i = 0; i < children.size(); i++)
                ((ContainerTag) element.handler).addChild((ScriptElement) children.elementAt(i));
        }
        return element;
    }

    private static Object createTag(ScriptElement element) throws AuthException
    {
        // Any prefix is accepted and case is ignored: "RSB:Call" and "x:call" both make a CallTag.
        String name = localName(element.getName());
        if (name.equals("script"))
            return new MethodTag(element);
        if (name.equals("set"))
            return new SetTag(element);
        if (name.equals("call"))
            return new CallTag(element);
        if (name.equals("push"))
            return new PushTag(element);
        if (name.equals("check"))
            return new CheckTag(element);
        if (name.equals("print"))
            return new PrintTag(element);
        if (name.equals("try"))
            return new TryCatchTag(element);
        if (name.equals("catch"))
            return new CatchTag(element);
        if (name.equals("finally"))
            return new FinallyTag(element);
        if (name.equals("enum"))
            return new EnumTag(element);
        if (name.equals("first"))
            return new FirstTag(element);
        // An unknown tag does not fail the build; it fails only if it is run.
        return new UnknownTag(element);
    }

    private static String localName(String name)
    {
        int colon = name.indexOf(':');
        return (colon < 0 ? name : name.substring(colon + 1)).toLowerCase();
    }

    private static String attribute(ScriptElement element, String name)
    {
        for (int i = 0; i < element.attributes.size(); i++) {
            ScriptAttribute a = (ScriptAttribute) element.attributes.elementAt(i);
            // Names match case-insensitively; the first match wins.
            if (a.getName().equalsIgnoreCase(name))
                return a.getValue();
        }
        return null;
    }

    /** Checks that the element has only the allowed attributes. */
    private static void checkAttributes(ScriptElement element, String... allowed) throws TagException
    {
        // An empty allowed list rejects every attribute.
        for (int i = 0; i < element.attributes.size(); i++) {
            String name = ((ScriptAttribute) element.attributes.elementAt(i)).getName();
            boolean known = false;
            for (int j = 0; j < allowed.length && !known; j++)
                known = allowed[j].equalsIgnoreCase(name);
            if (!known)
                throw new TagException(element.getName(), "Unknown attribute \"" + name + "\".", element);
        }
    }

    private static DataRow copy(DataRow from, DataRow to)
    {
        String[] names = from.getNames();
        for (int i = 0; i < names.length; i++) {
            // Values already under the same name are removed first, so they are replaced, not
            // appended to; names found only in the target are kept.
            to.remove(names[i]);
            for (int j = 0; j < from.getCount(names[i]); j++)
                to.add(names[i], from.getAt(names[i], j));
        }
        return to;
    }

    // running

    /** The state of one run: the method, the operation context, the items and the output. */
    static class Run extends ScriptContext
    {
        final String method;
        final CommandContext command;
        private final ContentAware output;
        private final Hashtable<String, DataRow> items = new Hashtable<String, DataRow>();
        /** the row of the innermost rsb:call being run, or null */
        DataRow current;
        /** the position of that row among the rows of its call */
        int currentIndex;

        Run(String method, CommandContext command, ContentAware output)
        {
            super(null);
            this.method = method;
            this.command = command;
            this.output = output;
        }

        /** The item (the current item when the name is empty); made on first use. */
        DataRow item(String name)
        {
            if (StringUtil.isEmpty(name))
                return (this.current != null) ? this.current : item(INPUT_ITEM);
            // Item names are case-insensitive: they are stored lower-cased.
            DataRow row = this.items.get(name.toLowerCase());
            if (row == null) {
                row = new DataRow();
                // Reading an unknown item creates it empty, so a lookup never returns null.
                this.items.put(name.toLowerCase(), row);
            }
            return row;
        }

        void putItem(String name, DataRow row)
        {
            // The row itself is stored, not a copy, so setting an attribute through this item
            // changes that row.
            this.items.put(name.toLowerCase(), row);
        }

        /** A copy of the item's attributes as an operation input. */
        DataRow inputOf(String name)
        {
            // The copy means changes the op makes to its input do not reach the item.
            return copy(item(name), new DataRow());
        }

        void push(DataRow row) throws AuthException
        {
            if (this.output != null)
                this.output.processRow(row);
        }

        @Override
        public String get(String name)
        {
            // The split is at the first dot: "a.b.c" is attribute "b.c" of item "a".
            int dot = name.indexOf('.');
            if (dot >= 0)
                return item(name.substring(0, dot)).get(name.substring(dot + 1));
            String value = item(null).get(name);
            // Inside an rsb:call, a plain name missing from the call's row is read from "_input".
            return (value == null && this.current != null) ? item(INPUT_ITEM).get(name) : value;
        }

        @Override
        public void set(String name, String value)
        {
            int dot = name.indexOf('.');
            // Plain names are written to the current item only; unlike get, there is no fallback
            // to "_input".
            DataRow row = (dot < 0) ? item(null) : item(name.substring(0, dot));
            String attr = (dot < 0) ? name : name.substring(dot + 1);
            // A null value removes the attribute.
            if (value == null)
                row.remove(attr);
            else
                row.set(attr, value);
        }
    }

    /** rsb:script: runs its children when it has no method or one of its methods is the run's. */
    static class MethodTag implements ExecutableTag
    {
        private final ScriptElement element;
        private final String[] methods;

        MethodTag(ScriptElement element) throws TagException
        {
            this.element = element;
            checkAttributes(element, "method");
            String m = attribute(element, "method");
            // Method names are trimmed and compared case-insensitively when run; "GET, POST"
            // matches "post".
            this.methods = (m == null) ? null : m.split(",");
        }

        @Override
        public void run(ScriptContext context) throws AuthException
        {
            if (this.methods != null) {
                String method = ((Run) context).method;
                boolean match = false;
                for (int i = 0; i < this.methods.length && !match; i++)
                    match = this.methods[i].trim().equalsIgnoreCase(method);
                // A run whose method is null matches no listed method, so the script is skipped.
                if (!match)
                    return;
            }
            context.setLocation(this.element.location);
            context.enterTag(this);
            // The finally block pairs exitTag with enterTag even when a child throws.
            try {
                this.element.runChildren(context);
            } finally {
                context.exitTag(this);
            }
        }
    }

    /** rsb:check attr="[item.]name": runs its children when the attribute has a value. */
    static class CheckTag implements ExecutableTag
    {
        private final ScriptElement element;
        private final String attr;

        CheckTag(ScriptElement element) throws TagException
        {
            this.element = element;
            checkAttributes(element, "attr");
            this.attr = attribute(element, "attr");
        }

        @Override
        public void run(ScriptContext context) throws AuthException
        {
            context.setLocation(this.element.location);
            // An empty value counts as absent, so the children are skipped.
            if (!StringUtil.isEmpty(context.get(this.attr)))
                this.element.runChildren(context);
        }
    }

    /** A tag the engine does not know: running it fails, so scripts that do not reach it still run. */
    static class UnknownTag implements ExecutableTag
    {
        private final ScriptElement element;

        UnknownTag(ScriptElement element)
        {
            this.element = element;
        }

        @Override
        public void run(ScriptContext context) throws AuthException
        {
            context.setLocation(this.element.location);
            TagException e = new TagException(this.element.getName(), "The tag \"" + this.element.getName() + "\" is not supported.", this.element);
            // The error is reported before it is thrown, so the reporter sees it even if a caller
            // catches it.
            context.reportError(this, e);
            throw e;
        }
    }

    /** rsb:set attr="[item.]name" value="template" (or item="item" attr="name"). */
    static class SetTag implements ExecutableTag
    {
        private final ScriptElement element;
        private final String name;
        private final TextTemplate value;

        SetTag(ScriptElement element) throws TagException
        {
            this.element = element;
            checkAttributes(element, "attr", "value", "item");
            String attr = attribute(element, "attr");
            if (StringUtil.isEmpty(attr))
                throw new TagException(element.getName(), "The attribute \"attr\" is required.", element);
            String item = attribute(element, "item");
            // item="a" attr="b" is the same as attr="a.b".
            this.name = StringUtil.isEmpty(item) ? attr : item + "." + attr;
            String v = attribute(element, "value");
            // value="" gives an empty template; the element text is used only when the attribute
            // is absent.
            this.value = new TextTemplate(v == null ? element.text : v, element, false);
        }

        @Override
        public void run(ScriptContext context) throws AuthException
        {
            context.setLocation(this.element.location);
            // the name may hold [names] too (temp.x#[_index])
            context.set(new TextTemplate(this.name, this.element, false).evaluate(context), this.value.evaluate(context));
        }
    }

    /**
     * rsb:call op="name" [input="item"] [output="item" or out="item"]: runs the op with the input item and runs
     * the children once per row of the op, that row being the current item (and the output item).
     */
    static class CallTag implements ExecutableTag
    {
        private final ScriptElement element;
        private final String op;
        private final String input;
        private final String output;

        CallTag(ScriptElement element) throws TagException
        {
            this.element = element;
            checkAttributes(element, "op", "input", "output", "out");
            this.op = attribute(element, "op");
            if (StringUtil.isEmpty(this.op))
                throw new TagException(element.getName(), "The attribute \"op\" is required.", element);
            this.input = attribute(element, "input");
            // some scripts name the output item with "out"
            String out = attribute(element, "output");
            // When both are given, "output" wins over "out".
            this.output = (out != null) ? out : attribute(element, "out");
        }

        @Override
        public void run(ScriptContext context) throws AuthException
        {
            final Run run = (Run) context;
            // The outer call's row and index are saved so that a nested call hands them back when
            // it ends.
            final DataRow outer = run.current;
            final int outerIndex = run.currentIndex;
            // A one-element array serves as a counter the anonymous callback can change; rows are
            // numbered from 0.
            final int[] count = new int[1];
            context.setLocation(this.element.location);
            context.enterTag(this);
            try {
                BatchAware operation = OpRegistry.create(this.op);
                // Without input, the op gets "_input", not the current row of an outer call.
                run.command.call(operation, run.inputOf(StringUtil.isEmpty(this.input) ? INPUT_ITEM : this.input), new ContentAware() {
                    @Override
                    public void processRow(DataRow row) throws AuthException
                    {
                        if (!StringUtil.isEmpty(output))
                            run.putItem(output, row);
                        run.current = row;
                        run.currentIndex = count[0]++;
                        element.runChildren(run);
                    }
                });
            } catch (AuthException e) {
                // Only AuthExceptions are reported; runtime exceptions pass through unreported.
                context.reportError(this, e);
                throw e;
            } finally {
                // This runs on errors too, so an outer call never sees an inner call's row
                // afterwards.
                run.current = outer;
                run.currentIndex = outerIndex;
                context.exitTag(this);
            }
        }
    }

    /**
     * rsb:push op="name" [input="item"]: pushes every row of the op; rsb:push item="item": pushes
     * the item; rsb:push alone: pushes the current item.
     */
    static class PushTag implements ExecutableTag
    {
        private final ScriptElement element;
        private final String op;
        private final String input;
        private final String item;

        PushTag(ScriptElement element) throws TagException
        {
            this.element = element;
            checkAttributes(element, "op", "input", "item");
            this.op = attribute(element, "op");
            this.input = attribute(element, "input");
            this.item = attribute(element, "item");
        }

        @Override
        public void run(ScriptContext context) throws AuthException
        {
            final Run run = (Run) context;
            context.setLocation(this.element.location);
            context.enterTag(this);
            try {
                // op takes precedence over item when both are given.
                if (!StringUtil.isEmpty(this.op)) {
                    BatchAware operation = OpRegistry.create(this.op);
                    run.command.call(operation, run.inputOf(StringUtil.isEmpty(this.input) ? INPUT_ITEM : this.input), new ContentAware() {
                        @Override
                        public void processRow(DataRow row) throws AuthException
                        {
                            // Rows of the op are handed to the output as they arrive, without
                            // copying.
                            run.push(row);
                        }
                    });
                } else {
                    // An empty item pushes the current item, or "_input" outside a call; the
                    // pushed row is a copy, so later sets do not change it.
                    run.push(run.inputOf(this.item));
                }
            } catch (AuthException e) {
                context.reportError(this, e);
                throw e;
            } finally {
                context.exitTag(this);
            }
        }
    }

    /** rsb:first: runs its children for the first row of the rsb:call around it only. */
    static class FirstTag implements ExecutableTag
    {
        private final ScriptElement element;

        FirstTag(ScriptElement element)
        {
            this.element = element;
        }

        @Override
        public void run(ScriptContext context) throws AuthException
        {
            // currentIndex starts at 0 and goes back to the outer value after a call, so outside
            // any call the children always run.
            if (((Run) context).currentIndex == 0)
                this.element.runChildren(context);
        }
    }

    /**
     * rsb:enum list="a,b" [separator=","] or rsb:enum attr="item.name" (the values name#1,
     * name#2, ...): runs the children once per value, with [_index] (from 1) and [_value] set.
     */
    static class EnumTag implements ExecutableTag
    {
        private final ScriptElement element;
        private final TextTemplate list;
        private final String attr;
        private final String separator;

        EnumTag(ScriptElement element) throws TagException
        {
            this.element = element;
            checkAttributes(element, "list", "separator", "attr");
            String l = attribute(element, "list");
            this.list = (l == null) ? null : new TextTemplate(l, element, false);
            this.attr = attribute(element, "attr");
            this.separator = StringUtil.valueOrDefault(attribute(element, "separator"), ",");
        }

        @Override
        public void run(ScriptContext context) throws AuthException
        {
            context.setLocation(this.element.location);
            // The outer values are saved so a nested rsb:enum leaves "_index" and "_value" as it
            // found them; both live in the current item.
            String index = context.get("_index");
            String value = context.get("_value");
            String text = (this.list == null) ? null : this.list.evaluate(context);
            // The separator is literal, and limit -1 keeps trailing empties: "a,,b," gives "a",
            // "", "b", "". An empty list gives no iterations.
            String[] values = StringUtil.isEmpty(text) ? new String[0] : text.split(java.util.regex.Pattern.quote(this.separator), -1);
            // In attr mode the loop stops at the first missing name#i, so a gap ends the
            // enumeration: with name#1 and name#3 set, only name#1 is visited.
            for (int i = 1; (this.list == null) ? context.get(this.attr + "#" + i) != null : i <= values.length; i++) {
                context.set("_index", String.valueOf(i));
                context.set("_value", (this.list == null) ? context.get(this.attr + "#" + i) : values[i - 1]);
                this.element.runChildren(context);
            }
            // If they were absent before, setting null removes them again.
            context.set("_index", index);
            context.set("_value", value);
        }
    }
}
