package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The user-defined views of a connection, read from the file the UserDefinedViews property
 * names: one "Name = SELECT ..." line per view; blank lines and lines starting with # are
 * skipped. Views can only be read.
 */
class UserViewSchemaProxy extends AbstractViewSchemaProxy
{
    public UserViewSchemaProxy(ConnectionConfig connection)
    {
        super(connection);
    }

    @Override
    protected void ensureLoaded() throws Exception
    {
        // The file is read only once per instance. Later edits to it are not picked up.
        if (loaded)
            return;
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> queries = new ArrayList<String>();
        // Without the property there are no views, but the empty lists are still validated.
        String file = dataContext.getProperty("UserDefinedViews");
        if (!StringUtil.isEmpty(file))
        {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
            {
                int eq = line.indexOf('=');
                // Lines without "=" are skipped, which covers blank lines. The comment test uses
                // the trimmed line.
                if (eq < 0 || line.trim().startsWith("#"))
                    continue;
                // The line is split at the first "=", so queries may contain "=". "V = SELECT *
                // FROM A WHERE x = 1" gives name "V".
                names.add(line.substring(0, eq).trim());
                queries.add(line.substring(eq + 1).trim());
            }
        }
        viewNames = names.toArray(new String[names.size()]);
        viewQueries = queries.toArray(new String[queries.size()]);
        // loaded is set only after validation passes, so a failed load is retried on the next
        // call.
        validateViewNames();
        loaded = true;
    }

    @Override
    protected boolean checkPermission(int permission, String tableName, QueryDefinition userContext) throws Exception
    {
        // Only permission 0 is granted; every other permission is refused.
        return permission == 0;
    }
}
