package AlbeRix;

/** JSON path helpers. */
public class PathUtil
{
    /**
     * Brings a path to the dotted form the JSON readers select with: "a[x].b", "@.a[x].b" and the
     * PathNode form "/json/a/[x]/b" all give "$.a[x].b". Wildcards such as "[x]" are kept.
     */
    public static String normalize(String path)
    {
        String p = path.trim();
        if (p.startsWith("/")) {
            StringBuilder sb = new StringBuilder("$");
            String[] steps = p.substring(1).split("/");
            for (int i = 0; i < steps.length; i++) {
                // A first "json" step is the PathNode root and is dropped; empty steps from "//"
                // or a trailing "/" are skipped.
                if ((i == 0 && steps[i].equals("json")) || steps[i].length() == 0) {
                    continue;
                }
                // Bracket steps attach without a dot: "/json/a/[x]" gives "$.a[x]".
                sb.append(steps[i].startsWith("[") ? "" : ".").append(steps[i]);
            }
            return sb.toString();
        }
        if (p.startsWith("@")) {
            p = "$" + p.substring(1);
        }
        if (p.startsWith("$")) {
            return p;
        }
        // An empty path gives "$", the root.
        return (p.startsWith("[") || p.length() == 0) ? "$" + p : "$." + p;
    }
}
