package AlbeRix;

/** Gives the columns of a table. */
public interface MetaDataProvider
{
    ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception;
}
