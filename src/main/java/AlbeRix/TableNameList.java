package AlbeRix;

public class TableNameList extends AbstractItemList {

  public TableNameList(SchemaEntry[] default_table_names) {
    super(default_table_names);
  }

  public TableNameList() {
    super(new SchemaEntry[0]);
  }

  public SchemaEntry getItem(int index) throws AuthException {
    return (SchemaEntry) this.getElement(index);
  }

  public SchemaEntry[] toArray() throws Exception {
    return this.items.toArray(new SchemaEntry[this.items.size()]);
  }

  /**
   * Finds the index of the table name object using the catalog and schema names.
   * An exact match of the schema and catalog names is returned.
   *
   * @param catalog
   * @param schema
   * @returns index of value, -1 if not found
   */
  public int indexOf(String catalog, String schema) {
    // Exceptions from fetching an item are ignored and that index is skipped, so a bad entry
    // yields -1 rather than an error.
    int num = count();
    for (int i = 0; i < num; i++) {
      try {
        SchemaEntry entry = getItem(i);
        // Both catalog and schema must match through StringUtil.namesMatch.
        if (StringUtil.namesMatch(catalog, entry.getCatalog()) &&
            StringUtil.namesMatch(schema, entry.getSchema())) {
          return i;

        }
      } catch (Exception e) {
      }
    }
    return -1;
  }

  protected String keyOf(SchemaEntry dt) {
    // The key is the schema name only, so entries in different catalogs with the same schema share
    // a key.
    return dt.getSchema();
  }

  protected String valueOf(SchemaEntry dt, String col_name) {
    if (StringUtil.namesMatch("CatalogName", col_name)) {
      return dt.getCatalog();
    } else if (StringUtil.namesMatch("SchemaName", col_name)) {
      return dt.getSchema();
    }
    // Unknown column names yield an empty string, never null.
    return "";
  }

  @Override
  protected String valueOf(Object dt, String col_name) {
    return valueOf((SchemaEntry)dt, col_name);
  }

  @Override
  protected String keyOf(Object dt) {
    return keyOf((SchemaEntry)dt);
  }

  /**
   * Orders by catalog name first, then by schema name; null entries sort first.
   */
  public int comparePair(SchemaEntry first, SchemaEntry second) {
    // A null entry sorts before any non-null one; two nulls compare equal.
    if (first != null) {
      if (second != null) {
        int lh = compareText(first.getCatalog(), second.getCatalog());
        if (lh != 0) {
          return lh;
        }
        return compareText(first.getSchema(), second.getSchema());
      } else {
        return 1;
      }
    } else if (second != null) {
      return -1;
    }

    return 0;
  }

  @Override
  public int compare(Object first, Object second) {
    return this.comparePair((SchemaEntry) first, (SchemaEntry) second);
  }

}
