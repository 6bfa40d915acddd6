// Example for the README: connects through the JDBC driver (to the Salesforce stand-in or an org) and runs statements.
package AlbeRix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Usage: java AlbeRix.ConnectExample "jdbc:salesforce:User=...;Password=...;SecurityToken=...;LoginURL=..." ["SQL" ...]
 * Logs in, tests the connection and prints the outcome; then runs each statement on the connection and prints its
 * rows or the number of rows it changed. Exit code 1 when it fails.
 */
public class ConnectExample
{
    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.err.println("Usage: java AlbeRix.ConnectExample <jdbc url> [statement ...]");
            System.exit(2);
        }
        try
        {
            Connection connection = DriverManager.getConnection(args[0]);
            try
            {
                System.out.println("Connected to " + connection.getMetaData().getDatabaseProductName()
                    + " (API " + connection.getMetaData().getDatabaseProductVersion() + ") as "
                    + connection.getMetaData().getUserName() + "; the connection test passed.");
                for (int a = 1; a < args.length; a++)
                {
                    Statement statement = connection.createStatement();
                    if (!statement.execute(args[a]))
                    {
                        System.out.println(statement.getUpdateCount() + " row(s) changed");
                        statement.close();
                        continue;
                    }
                    ResultSet rows = statement.getResultSet();
                    ResultSetMetaData meta = rows.getMetaData();
                    StringBuilder line = new StringBuilder();
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                        line.append(i > 1 ? " | " : "").append(meta.getColumnLabel(i));
                    System.out.println(line);
                    while (rows.next())
                    {
                        line.setLength(0);
                        for (int i = 1; i <= meta.getColumnCount(); i++)
                            line.append(i > 1 ? " | " : "").append(rows.getString(i));
                        System.out.println(line);
                    }
                    rows.close();
                    statement.close();
                }
            }
            finally
            {
                connection.close();
            }
        }
        catch (SQLException e)
        {
            System.err.println("Failed: " + e.getMessage());
            System.exit(1);
        }
    }
}
