/*
 * Queries the driver's own tables (sys_tables, sys_options, sys_querystats,
 * sys_connection_hierarchy, sys_tablecolumns, sys_indexes) and its listing views. Those views are
 * PickListValues, Formulas, PolymorphicColumnsRelationships and TableRelationships. Results are
 * compared as rows joined by "|". Filters, LIKE, ORDER BY, LIMIT, COUNT and aliases over these
 * tables are checked. Unknown tables or columns, and a listing queried without its TableName, must
 * fail with the listed messages. With QueryPassthrough=true the SOQL must reach the server
 * unchanged. A ScriptEngine run checks rsb:enum's list splitting and _index numbering.
 */
package AlbeRix;

import static AlbeRix.SelectTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** System tables, schema scripts, user-defined views and SOQL pass-through through JDBC. */
public class MetadataTest extends StandInFixture
{
    @Test
    public void systemTablesAnswerFromTheDriver() throws Exception
    {
        Connection c = DmlTest.connect(sf, ";SortTables=true");
        try {
            List<String> tables = query(c, "SELECT TableName, TableType, IsUpdateable FROM sys_tables");
            assertTrue(tables.toString(), tables.containsAll(Arrays.asList("Account|TABLE|true", "Task|TABLE|true", "PickListValues|VIEW|false")));
            // The lowercase 'contact' still finds Contact, so this filter ignores case.
            assertEquals(Arrays.asList("Contact|TABLE"), query(c, "SELECT TableName, TableType FROM sys_tables WHERE TableName = 'contact'"));
            assertTrue(query(c, "SELECT * FROM sys_options").contains("SortTables|true"));
            // The earlier sys_options query is listed as finished (false), and this query lists
            // itself as running (true).
            List<String> stats = query(c, "SELECT Sql, IsRunning FROM sys_querystats");
            assertTrue(stats.toString(), stats.contains("SELECT * FROM sys_options|false"));
            assertTrue(stats.toString(), stats.contains("SELECT Sql, IsRunning FROM sys_querystats|true"));
            assertEquals(2, query(c, "SELECT * FROM sys_connection_hierarchy").size());
            // The Context filter '/connection' matches the row '/Connection' regardless of case.
            assertEquals(Arrays.asList("/Connection|{\"context\":\"Connection\",\"properties\":[\"PageSize\",\"QueryPassthrough\",\"UserDefinedViews\"]}"),
                query(c, "SELECT * FROM sys_connection_hierarchy WHERE Context = '/connection'"));
        } finally {
            c.close();
        }
    }

    @Test
    public void schemaScriptsListTheDescribe() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        try {
            List<String> columns = query(c, "SELECT ColumnName, IsKey, IsNullable FROM sys_tablecolumns WHERE TableName = 'Account'");
            // Id comes first, as the key, and is not nullable.
            assertEquals("Id|true|false", columns.get(0));
            assertTrue(columns.toString(), columns.contains("Industry|false|true"));
            assertEquals(Arrays.asList("PK_Account_Id|Id|true", "IX_Account_Name|Name|false"),
                query(c, "SELECT IndexName, ColumnName, IsPrimary FROM sys_indexes WHERE TableName = 'Account'"));
            // Values keep the describe's order, and only Technology is the default.
            assertEquals(Arrays.asList("Industry|Technology|true", "Industry|Manufacturing|false", "Industry|Healthcare|false", "Industry|Energy|false"),
                query(c, "SELECT ColumnName, PickList_Value, PickList_IsDefault FROM PickListValues WHERE TableName = 'Account'"));
            // ID joins column and value, so the row reads ID "Status|Not Started", then Status,
            // then Not Started.
            assertEquals(Arrays.asList("Status|Not Started|Status|Not Started", "Status|Completed|Status|Completed"),
                query(c, "SELECT ID, ColumnName, PickList_Value FROM PickListValues WHERE TableName = 'Task' AND ColumnName = 'Status'"));
            assertEquals(Arrays.asList("Task|IsDone__c|ISPICKVAL(Status, 'Completed')"), query(c, "SELECT * FROM Formulas WHERE TableName = 'Task'"));
            assertEquals(0, query(c, "SELECT * FROM Formulas WHERE TableName = 'Account'").size());
            // The polymorphic WhatId gives one row per table it can reference.
            assertEquals(Arrays.asList("WhatId|What|Account", "WhatId|What|Opportunity"),
                query(c, "SELECT ColumnName, RelationshipName, ReferencedTableName FROM PolymorphicColumnsRelationships WHERE TableName = 'Task'"));
            assertEquals(Arrays.asList("Contact|Contacts|AccountId|Account", "Opportunity|Opportunities|AccountId|Account"),
                query(c, "SELECT ChildsObject, RelationshipName, Field, ParentObject FROM TableRelationships WHERE TableName = 'Account'"));
            // For User, the listing shows the child relationship Account.OwnerId that points to
            // it.
            assertEquals(Arrays.asList("Account|Accounts|OwnerId|User"),
                query(c, "SELECT ChildsObject, RelationshipName, Field, ParentObject FROM TableRelationships WHERE TableName = 'User'"));
            assertEquals(Arrays.asList(), query(c, "SELECT * FROM sys_extensioncolumns"));
            // an unknown table fails with the describe's fault; a listing without its table names it
            String[][] cases = { { "SELECT * FROM sys_tablecolumns WHERE TableName = 'Foo'", "INVALID_TYPE: sObject type 'Foo' is not supported." },
                { "SELECT * FROM PickListValues WHERE TableName = 'Foo'", "INVALID_TYPE: sObject type 'Foo' is not supported." },
                { "SELECT * FROM PolymorphicColumnsRelationships WHERE TableName = 'Foo'", "INVALID_TYPE: sObject type 'Foo' is not supported." },
                { "SELECT * FROM sys_indexes", "The input 'TableName' is required." } };
            // Each case must fail, with a message starting with the expected text.
            for (String[] t : cases) {
                try {
                    query(c, t[0]);
                    fail(t[0]);
                } catch (SQLException e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith(t[1]));
                }
            }
        } finally {
            c.close();
        }
    }

    @Test
    public void driverTablesTakeTheWholeStatement() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        try {
            // Four table names begin with C.
            assertEquals(4, query(c, "SELECT TableName FROM sys_tables WHERE TableName LIKE 'C%'").size());
            // Five tables are not updateable.
            assertEquals(5, query(c, "SELECT TableName FROM sys_tables WHERE IsUpdateable = false").size());
            // Sorting descending and cutting at 3 gives User, Task and then TableRelationships.
            assertEquals(Arrays.asList("User", "Task", "TableRelationships"), query(c, "SELECT TableName FROM sys_tables ORDER BY TableName DESC LIMIT 3"));
            // Columns come back in select-list order, and the alias T does not change the value.
            assertEquals(Arrays.asList("TABLE|Account"), query(c, "SELECT TableType, TableName AS T FROM sys_tables WHERE TableName = 'Account'"));
            // Nineteen tables and views in all.
            assertEquals(Arrays.asList("19"), query(c, "SELECT COUNT(*) FROM sys_tables"));
            // The filter on the label 'Energy & Utilities' returns the stored value Energy.
            assertEquals(Arrays.asList("Energy"),
                query(c, "SELECT PickList_Value FROM PickListValues WHERE TableName = 'Account' AND PickList_Label = 'Energy & Utilities'"));
            assertEquals(Arrays.asList("Opportunity", "Account"),
                query(c, "SELECT ReferencedTableName FROM PolymorphicColumnsRelationships WHERE TableName = 'Task' ORDER BY ReferencedTableName DESC"));
            assertEquals(Arrays.asList("BillingCity"), query(c, "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Account' AND ColumnName LIKE 'Bill%'"));
            try {
                // Naming a column the table lacks fails with this exact message.
                query(c, "SELECT Nope FROM sys_tables");
                fail();
            } catch (SQLException e) {
                assertEquals("Invalid column 'Nope'.", e.getMessage());
            }
        } finally {
            c.close();
        }
    }

    @Test
    public void passthroughSendsTheSoqlAsItStands() throws Exception
    {
        Connection c = DmlTest.connect(sf, ";QueryPassthrough=true");
        try {
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT Name, Owner.Name FROM Account WHERE Industry = 'Energy'");
            // In pass-through, the related field Owner.Name is labelled Owner_Name.
            assertEquals("Owner_Name", rs.getMetaData().getColumnLabel(2));
            assertTrue(rs.next());
            assertEquals("Stark Energy|Bob Builder", rs.getString(1) + "|" + rs.getString(2));
            st.close();
            // The server's last query equals the statement text, so the driver sent it unchanged.
            assertEquals("SELECT Name, Owner.Name FROM Account WHERE Industry = 'Energy'", sf.getLastQuery());
            try {
                query(c, "SELECT Name, Owner.Manager.Name FROM Account");
                fail();
            } catch (SQLException e) {
                // the object reached through Owner names the missing relationship
                assertEquals("Unable to determine objects used by input SOQL. Could not find relationship named manager in object User", e.getMessage());
            }
            // GROUP BY with COUNT(Id) gives 2 accounts for each of the two industries.
            assertEquals(Arrays.asList("Manufacturing|2", "Technology|2"),
                query(c, "SELECT Industry, COUNT(Id) FROM Account WHERE Industry IN ('Technology', 'Manufacturing') GROUP BY Industry ORDER BY Industry"));
            // SOQL that is no SQL: a child relationship sub-query, COUNT()
            assertEquals(Arrays.asList("Globex Inc|Garcia", "Globex Inc|Miller"),
                query(c, "SELECT Name, (SELECT LastName FROM Contacts) FROM Account WHERE Name = 'Globex Inc'"));
            // SOQL's COUNT() with no argument returns a single row holding 7.
            assertEquals(Arrays.asList("7"), query(c, "SELECT COUNT() FROM Account"));
        } finally {
            c.close();
        }
    }

    @Test
    public void filtersOfTheSystemTablesAndTheEnumRules() throws Exception
    {
        // ExpandCatalogSchemas=false is set so that sys_options can be checked for it below.
        Connection c = DmlTest.connect(sf, ";SortTables=true;ExpandCatalogSchemas=false");
        try {
            // a type filter may list several types in an IN list
            assertEquals(Arrays.asList("Formulas", "JobRecordResultsV2"), query(c, "SELECT TableName FROM sys_tables WHERE TableType = 'VIEW'").subList(0, 2));
            // The IN list must count exactly what the TABLE and VIEW filters count apart.
            assertEquals(query(c, "SELECT TableName FROM sys_tables WHERE TableType IN ('TABLE')").size()
                + query(c, "SELECT TableName FROM sys_tables WHERE TableType = 'VIEW'").size(),
                query(c, "SELECT TableName FROM sys_tables WHERE TableType IN ('TABLE', 'VIEW')").size());
            // 'sort%' matches SortTables, so LIKE here ignores case.
            assertEquals(Arrays.asList("SortTables|true"), query(c, "SELECT * FROM sys_options WHERE Name LIKE 'sort%'"));
            assertEquals(Arrays.asList("ExpandCatalogSchemas|false"), query(c, "SELECT * FROM sys_options WHERE Name = 'expandcatalogschemas'"));
        } finally {
            c.close();
        }
        // rsb:enum over a list with its separator, then over the indexed values it set
        DataRow[] rows = new ScriptEngine("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
            + "<rsb:enum list=\"a;;b\" separator=\";\"><rsb:set attr=\"t.v#[_index]\" value=\"[_value]-\" /></rsb:enum>"
            + "<rsb:enum attr=\"t.v\"><rsb:set attr=\"out.x\" value=\"[_index]=[t.v#[_index]]\" /><rsb:push item=\"out\" /></rsb:enum>"
            + "</rsb:script>").run("GET", null, new CommandContext());
        // "a;;b" split on ';' gives three items, the middle one empty, so the first enum sets
        // t.v#1..3 to "a-", "-" and "b-". The second enum walks those values with _index starting
        // at 1.
        assertEquals(3, rows.length);
        assertEquals("1=a-", rows[0].get("x"));
        assertEquals("2=-", rows[1].get("x"));
        assertEquals("3=b-", rows[2].get("x"));
    }
}
