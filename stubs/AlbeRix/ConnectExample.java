// Example for the README: connects through the JDBC driver (to the Salesforce stand-in or an org) and runs a query.
package AlbeRix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Usage: java AlbeRix.ConnectExample "jdbc:salesforce:User=...;Password=...;SecurityToken=...;LoginURL=..." ["SELECT ..."]
 * Logs in, tests the connection and prints the outcome; with a query, prints its rows. Exit code 1 when it fails.
 */
public class ConnectExample
{
    public static void main(String[] args)
    {
        if (args.length < 1 || args.length > 2)
        {
            System.err.println("Usage: java AlbeRix.ConnectExample <jdbc url> [query]");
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
                if (args.length == 2)
                {
                    Statement statement = connection.createStatement();
                    ResultSet rows = statement.executeQuery(args[1]);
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
