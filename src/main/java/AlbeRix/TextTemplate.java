package AlbeRix;

/**
 * Template text in which [name] is replaced by the item of that name from the script context.
 * A backslash makes the next char literal.
 */
public class TextTemplate
{
    /**
     * Raw template text; parsed again on every evaluate call.
     */
    private String text;
    private ScriptElement element;
    private boolean strict;

    /** strict: an unknown item throws; otherwise it gives empty text. */
    public TextTemplate(String text, ScriptElement element, boolean strict)
    {
        this.text = text;
        this.element = element;
        this.strict = strict;
    }

    public String evaluate(ScriptContext context) throws AuthException
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A backslash at the very end has nothing to escape, so it falls through and is kept
            // as is.
            if (c == '\\' && i + 1 < text.length()) {
                sb.append(text.charAt(i + 1));
                i += 2;
            } else if (c == '[') {
                // the closing bracket of this one: a name may hold [nested] names ([a#[_index]])
                int end = i + 1;
                // depth starts at 1, rises on each '[' and drops on each ']', so end stops at the
                // matching ']'. For "[a#[_index]]", end is 11, the last char.
                for (int depth = 1; end < text.length() && (depth += (text.charAt(end) == '[') ? 1 : (text.charAt(end) == ']') ? -1 : 0) > 0; )
                    end++;
                if (end >= text.length()) {
                    throw new TagException(element == null ? null : element.getName(), "Missing \"]\" in \"" + text + "\".", element);
                }
                // The inner text is evaluated first and never strictly, so nested names resolve
                // before the lookup. An unknown inner name gives empty text.
                String name = new TextTemplate(text.substring(i + 1, end), element, false).evaluate(context).trim();
                // [name | def('x')]: x when the item is empty
                String def = null;
                int bar = name.indexOf('|');
                if (bar > 0 && name.substring(bar + 1).trim().startsWith("def(")) {
                    // Only the first '|' counts. One leading and one trailing single quote are
                    // stripped: def('x') gives x.
                    def = name.substring(name.indexOf("def(") + 4, name.lastIndexOf(')')).trim().replaceAll("^'|'$", "");
                    name = name.substring(0, bar).trim();
                }
                String value = context.get(name);
                if (def != null && StringUtil.isEmpty(value)) {
                    value = def;
                }
                if (value == null && strict) {
                    throw new TagException(element == null ? null : element.getName(), "Unknown item \"" + name + "\".", element);
                }
                if (value != null) {
                    sb.append(value);
                }
                // Scanning resumes after the closing bracket.
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
