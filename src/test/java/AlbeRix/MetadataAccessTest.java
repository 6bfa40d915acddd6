/*
 * Reads DatabaseMetaData from a JDBC connection to the fixture's server and compares tables,
 * columns, keys, catalogs, schemas, indexes and procedures with exact rows. SelectTest.rows
 * renders each row as its columns joined by "|", with "null" for an empty catalog or schema. Name
 * patterns use JDBC LIKE rules. An unknown table surfaces the describe call's INVALID_TYPE fault.
 * A third test turns on IncludeMetadataDescription=Columns and expects a field's description as
 * REMARKS.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The JDBC DatabaseMetaData through the exec model and the Salesforce data access. */
public class MetadataAccessTest extends StandInFixture
{
    @Test
    public void tablesAndKeysComeThroughTheExecModel() throws Exception
    {
        Connection c = DmlTest.connect(sf, "");
        try {
            DatabaseMetaData md = c.getMetaData();
            List<String> tables = SelectTest.rows(md.getTables(null, null, "%", new String[] { "TABLE", "VIEW" }));
            assertTrue(tables.toString(), tables.containsAll(Arrays.asList("null|null|Contact|TABLE|Contact", "null|null|Formulas|VIEW|"
                + "This table lists formulas for the specified TableName.")));
            assertEquals(Arrays.asList("null|null|PickListValues|VIEW|This table lists picklist values for the specified TableName."),
                SelectTest.rows(md.getTables(null, null, "pick_ist%", new String[] { "VIEW" })));
            // "%Revenue" matches only AnnualRevenue, the fourth column of Account.
            ResultSet columns = md.getColumns(null, null, "Account", "%Revenue");
            assertTrue(columns.next());
            assertEquals("AnnualRevenue", columns.getString("COLUMN_NAME"));
            assertEquals(Types.DECIMAL, columns.getInt("DATA_TYPE"));
            assertEquals(4, columns.getInt("ORDINAL_POSITION"));
            assertTrue(!columns.next());
            assertEquals(Arrays.asList("null|null|Contact|Id|1|PK_Contact_Id"), SelectTest.rows(md.getPrimaryKeys(null, null, "Contact")));
            // The polymorphic WhatId field gives one imported-key row per referenced table,
            // Account and Opportunity.
            assertEquals(Arrays.asList("null|null|Account|Id|null|null|Task|WhatId|1|WhatId_Account",
                "null|null|Opportunity|Id|null|null|Task|WhatId|1|WhatId_Opportunity"), SelectTest.rows(md.getImportedKeys(null, null, "Task")));
            try {
                md.getPrimaryKeys(null, null, "Foo");
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("INVALID_TYPE: sObject type 'Foo' is not supported."));
            }
        } finally {
            c.close();
        }
    }

    @Test
    public void catalogsIndexesAndProceduresComeThroughTheExecModel() throws Exception
    {
        // The Catalog and Schema properties set the single catalog and schema that the two calls
        // below list.
        Connection c = DmlTest.connect(sf, ";Catalog=CData;Schema=Salesforce");
        try {
            DatabaseMetaData md = c.getMetaData();
            assertEquals(Arrays.asList("CData"), SelectTest.rows(md.getCatalogs()));
            assertEquals(Arrays.asList("Salesforce|CData"), SelectTest.rows(md.getSchemas()));
            assertEquals(Arrays.asList(), SelectTest.rows(md.getSchemas(null, "x%")));
            // With unique=false both the primary-key index and the name index are returned;
            // unique=true keeps only the primary-key one, whose NON_UNIQUE is false.
            assertEquals(Arrays.asList("null|null|Account|false|null|PK_Account_Id|3|1|Id|A", "null|null|Account|true|null|IX_Account_Name|3|1|Name|A"),
                SelectTest.rows(md.getIndexInfo(null, null, "Account", false, false)));
            assertEquals(1, SelectTest.rows(md.getIndexInfo(null, null, "Account", true, false)).size());
            // The lowercase pattern matches the upper-case procedure names, so the match ignores
            // case.
            assertEquals(Arrays.asList("CData|Salesforce|CLOSEJOB|2", "CData|Salesforce|CLOSEJOBV2|2"), SelectTest.rows(md.getProcedures(null, null, "closejob%")));
            // "%d" matches JobId and Closed but no other CloseJobV2 parameter; 12 is
            // Types.VARCHAR.
            assertEquals(Arrays.asList("CData|Salesforce|CLOSEJOBV2|JobId|1|12|VARCHAR|Id of the job being closed.",
                "CData|Salesforce|CLOSEJOBV2|Closed|3|12|VARCHAR|Whether the Job was closed or not."),
                SelectTest.rows(md.getProcedureColumns(null, null, "CloseJobV2", "%d")));
        } finally {
            c.close();
        }
    }

    @Test
    public void columnDescriptionsComeFromTheMetadataApi() throws Exception
    {
        Connection c = DmlTest.connect(sf, ";IncludeMetadataDescription=Columns");
        try {
            // FieldName 'Grade' becomes the API name Grade__c, which is the name getColumns is
            // asked for.
            SelectTest.query(c, "EXEC CreateCustomField @ObjectName = 'Lead', @FieldName = 'Grade', @Type = 'Text', @Length = '20', @Description = 'How warm the lead is'");
            ResultSet columns = c.getMetaData().getColumns(null, null, "Lead", "Grade__c");
            assertTrue(columns.next());
            assertEquals("How warm the lead is", columns.getString("REMARKS"));
            assertTrue(!columns.next());
        } finally {
            c.close();
        }
    }
}
