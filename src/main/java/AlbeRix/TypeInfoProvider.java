package AlbeRix;

/**
 * The SQL types the driver reports, with their maximum precision.
 */
public class TypeInfoProvider
{
  /** One SQL type. */
  public static class TypeInfo
  {
    public final String name;
    public final int sqlType;
    public final int precision;

    public TypeInfo(String name, int sqlType, int precision)
    {
      this.name = name;
      this.sqlType = sqlType;
      this.precision = precision;
    }
  }

  /**
   * Searched in this order; the first entry that matches wins. Each type code appears once.
   */
  private static final TypeInfo[] TYPES = {
    new TypeInfo("VARCHAR", java.sql.Types.VARCHAR, 2147483647),
    new TypeInfo("BOOLEAN", java.sql.Types.BOOLEAN, 1),
    new TypeInfo("INTEGER", java.sql.Types.INTEGER, 10),
    new TypeInfo("BIGINT", java.sql.Types.BIGINT, 19),
    new TypeInfo("DOUBLE", java.sql.Types.DOUBLE, 15),
    new TypeInfo("DECIMAL", java.sql.Types.DECIMAL, 18),
    new TypeInfo("DATE", java.sql.Types.DATE, 10),
    new TypeInfo("TIME", java.sql.Types.TIME, 12),
    new TypeInfo("TIMESTAMP", java.sql.Types.TIMESTAMP, 23)
  };

  /**
   * The type of the given java.sql.Types code. name, size and scale, when not null, must also
   * match (name ignoring case, size not above the precision); scale is not checked.
   */
  public TypeInfo findType(int sqlType, Object name, Object size, Object scale, boolean unsigned) throws AuthException
  {
    for (TypeInfo t : TYPES) {
      if (t.sqlType != sqlType)
        continue;
      // Only a non-null name is checked, and case is ignored.
      if ((name != null) && !t.name.equalsIgnoreCase(name.toString()))
        continue;
      // size is compared as a long, so 3000000000 exceeds VARCHAR's 2147483647 and matches
      // nothing. A size that is not a Number is ignored.
      if ((size instanceof Number) && (((Number)size).longValue() > t.precision))
        continue;
      return t;
    }
    // Also thrown when the name or size rules out the only entry with that code.
    throw new AuthException("500", "No SQL type matches the type code " + sqlType + ".");
  }
}
