/*
 * Evaluates one comparison operator against two operands for criteria filtering, returning a
 * Boolean, or null from equality and ordering when either operand is null. evaluate dispatches on
 * the operator. The equality and ordering helpers first ask compareType for a single comparison
 * mode, chosen from the runtime types of both operands. They then convert both sides through the
 * shared ValueConverter into that mode before comparing. Negated operators reuse their positive
 * helper, so they follow the same mode rules.
 */
package AlbeRix;

import java.math.BigDecimal;

final class CriteriaEvaluator implements ExpressionEvaluator {
  /**
   * Mode codes returned by compareType and tested by each helper; the numbers only need to be
   * distinct, since the order of selection is set in compareType.
   */
  private static final short T_STRING = 1;
  private static final short T_INTEGER = 2;
  private static final short T_FLOAT = 3;
  private static final short T_DATE = 4;
  private static final short T_UTC_DATE = 5;
  private static final short T_DECIMAL = 6;
  private static final short T_UNSUPPORTED = 7;

  /**
   * Built once from the session settings; every string, number, boolean and date conversion goes
   * through it, so its conversions and the defaults passed here decide how mismatched operands
   * compare.
   */
  private final ValueConverter valueConverter;

  public CriteriaEvaluator(SessionSettings context) {
    super();

    valueConverter = new ValueConverter(context);
  }

  @Override
  public Object evaluate(Object value1, Object value2, ComparisonOperator oper)
      throws Exception {
    switch (oper) {
      case IS_NOT:
        // Negates matchesIs, so IS_NOT null is true for any non-null value1, and IS_NOT is true
        // whenever value2 is neither null nor a Boolean, because matchesIs returns false there.
        return !matchesIs(value1, value2);

      case IS:
        return matchesIs(value1, value2);

      case LIKE:
        return matchesLike(value1, value2);

      case CONTAINS:
        return containsText(value1, value2);

      case IN:
        return isInList(value1, value2);

      case NOT_IN:
        return !isInList(value1, value2);

      case NOT_EQUAL:
        // The null from equalsValues is returned instead of negated, so NOT_EQUAL with a null
        // operand yields null rather than true, the same unknown result EQUAL gives.
        value1 = equalsValues(value1, value2);
        if (value1 == null)
          return value1;

        return !((Boolean) value1).booleanValue();

      case EQUAL:
        return equalsValues(value1, value2);

      case BIGGER:
        return greaterThan(value1, value2, false);

      case BIGGER_EQUAL:
        return greaterThan(value1, value2, true);

      case SMALLER:
        return lessThan(value1, value2, false);

      case SMALLER_EQUAL:
        return lessThan(value1, value2, true);
    }

    // Reached only for an operator that has no case above.
    return false;
  }

  /**
   * The order of checks sets precedence: a Boolean on either side forces integer comparison, a
   * UTC date beats a plain DateParser, and decimal beats floating point, so a BigDecimal
   * against a Double compares as decimal.
   */
  private int compareType(Object value1, Object value2) {
    // T_INTEGER, so booleans compare through asLong.
    if (isBoolean(value1) || isBoolean(value2))
      return T_INTEGER;

    if (isUtcDate(value1) || isUtcDate(value2))
      return T_UTC_DATE;

    if (isDate(value1) || isDate(value2))
      return T_DATE;

    if (isDecimal(value1) || isDecimal(value2))
      return T_DECIMAL;

    if (isFloating(value1) || isFloating(value2))
      return T_FLOAT;

    if (isUnsupported(value1) || isUnsupported(value2))
      return T_UNSUPPORTED;

    if (isIntegral(value1) || isIntegral(value2))
      return T_INTEGER;

    // Falls back to T_STRING when neither operand is numeric, boolean or a DateParser.
    return T_STRING;
  }

  private boolean isUnsupported(Object value) {
    return false;
  }

  private boolean isIntegral(Object value) {
    return (value instanceof Long) || (value instanceof Integer)
        || (value instanceof Short) || (value instanceof Byte);
  }

  private boolean isFloating(Object value) {
    return (value instanceof Double) || (value instanceof Float);
  }

  private boolean isDecimal(Object value) {
    return value instanceof BigDecimal;
  }

  /**
   * Only a DateParser whose kind is 1 (UTC) counts; any other DateParser is treated as a plain
   * date.
   */
  private boolean isUtcDate(Object value) {
    return (value instanceof DateParser)
        && ((DateParser) value).getKind() == 1;
  }

  private boolean isDate(Object value) {
    return value instanceof DateParser;
  }

  private boolean isBoolean(Object value) {
    return value instanceof Boolean;
  }

  /**
   * Returns a Boolean, or null when either side is null so callers can tell unknown from false.
   * String mode ignores case, so "abc" equals "ABC". Decimal mode uses compareTo, which ignores
   * scale, so 1.0 and 1.00 are equal where BigDecimal.equals would say they differ.
   */
  private Object equalsValues(Object value1, Object value2) throws Exception {
    if (value1 == null || value2 == null)
      return null;

    int mode = compareType(value1, value2);
    if (mode == T_STRING)
      return StringUtil.equalsIgnoreCase(this.valueConverter.asString(value1, ""),
          this.valueConverter.asString(value2, ""));

    if (mode == T_INTEGER)
      return (this.valueConverter.asLong(value1, 0L) == this.valueConverter
          .asLong(value2, 0L));

    if (mode == T_DECIMAL)
      return this.valueConverter.asDecimal(value1, new BigDecimal(0))
          .compareTo(this.valueConverter.asDecimal(value2, new BigDecimal(0))) == 0;

    if (mode == T_UNSUPPORTED)
      return 0;

    if (mode == T_FLOAT)
      return (this.valueConverter.asDouble(value1, 0.0D) == this.valueConverter
          .asDouble(value2, 0.0D));

    // A date operand that asDate cannot convert makes the result FALSE, not null.
    if (mode == T_DATE) {
      DateParser date1 = this.valueConverter.asDate(value1, null);
      DateParser date2 = this.valueConverter.asDate(value2, null);
      if (date1 == null || date2 == null)
        return Boolean.FALSE;

      return (date1.getTicks() == date2.getTicks());
    }

    // UTC mode converts with toDate instead of asDate; the two sides are equal only on identical
    // tick counts.
    if (mode == T_UTC_DATE) {
      DateParser date1 = this.valueConverter.toDate(value1, null);
      DateParser date2 = this.valueConverter.toDate(value2, null);
      if (date1 == null || date2 == null)
        return Boolean.FALSE;

      return (date1.getTicks() == date2.getTicks());
    }

    return Boolean.valueOf((value1 == value2));
  }

  /**
   * Same null and mode handling as equalsValues, but strings order with case-sensitive
   * String.compareTo while equality ignores case. For example, "a" against "A" is EQUAL true and
   * also BIGGER true, since 'a' (97) sorts after 'A' (65).
   */
  private Object greaterThan(Object value1, Object value2, boolean orEquals)
      throws Exception {
    if (value1 == null || value2 == null)
      return null;

    int mode = compareType(value1, value2);
    if (mode == T_STRING) {
      String text1 = this.valueConverter.asString(value1, "");
      String text2 = this.valueConverter.asString(value2, "");

      return orEquals ? Boolean.valueOf((text1.compareTo(text2) >= 0))
          : Boolean.valueOf((text1.compareTo(text2) > 0));
    }
    // Booleans reach this branch through compareType, so they order by whatever number asLong
    // gives them.
    if (mode == T_INTEGER) {
      long num1 = this.valueConverter.asLong(value1, 0L);
      long num2 = this.valueConverter.asLong(value2, 0L);

      return orEquals ? Boolean.valueOf((num1 >= num2))
          : Boolean.valueOf((num1 > num2));
    }
    if (mode == T_DECIMAL) {
      BigDecimal num1 = this.valueConverter.asDecimal(value1, new BigDecimal(0));
      BigDecimal num2 = this.valueConverter.asDecimal(value2, new BigDecimal(0));

      return orEquals ? Boolean.valueOf((num1.compareTo(num2) >= 0))
          : Boolean.valueOf((num1.compareTo(num2) > 0));
    }
    if (mode == T_UNSUPPORTED)
      return 0;

    if (mode == T_FLOAT) {
      double num1 = this.valueConverter.asDouble(value1, 0.0D);
      double num2 = this.valueConverter.asDouble(value2, 0.0D);

      return orEquals ? Boolean.valueOf((num1 >= num2))
          : Boolean.valueOf((num1 > num2));
    }

    // Dates compare by tick count; T_UTC_DATE falls through to the final FALSE.
    if (mode == T_DATE) {
      DateParser date1 = this.valueConverter.asDate(value1, null);
      DateParser date2 = this.valueConverter.asDate(value2, null);
      if (date1 == null || date2 == null)
        return Boolean.FALSE;

      long num1 = date1.getTicks();
      long num2 = date2.getTicks();

      return orEquals ? Boolean.valueOf((num1 >= num2))
          : Boolean.valueOf((num1 > num2));
    }
    return Boolean.FALSE;
  }

  /**
   * Mirror of greaterThan with each comparison reversed; a UTC date pair also ends at the final
   * FALSE here.
   */
  private Object lessThan(Object value1, Object value2, boolean orEquals)
      throws Exception {
    if (value1 == null || value2 == null)
      return null;

    int mode = compareType(value1, value2);
    if (mode == T_STRING) {
      String text1 = this.valueConverter.asString(value1, "");
      String text2 = this.valueConverter.asString(value2, "");

      return orEquals ? Boolean.valueOf((text1.compareTo(text2) <= 0))
          : Boolean.valueOf((text1.compareTo(text2) < 0));
    }

    if (mode == T_INTEGER) {
      long num1 = this.valueConverter.asLong(value1, 0L);
      long num2 = this.valueConverter.asLong(value2, 0L);

      return orEquals ? Boolean.valueOf((num1 <= num2))
          : Boolean.valueOf((num1 < num2));
    }

    if (mode == T_DECIMAL) {
      BigDecimal num1 = this.valueConverter.asDecimal(value1, new BigDecimal(0));
      BigDecimal num2 = this.valueConverter.asDecimal(value2, new BigDecimal(0));

      return orEquals ? Boolean.valueOf((num1.compareTo(num2) <= 0))
          : Boolean.valueOf((num1.compareTo(num2) < 0));
    }

    if (mode == T_UNSUPPORTED)
      return 0;

    if (mode == T_FLOAT) {
      double num1 = this.valueConverter.asDouble(value1, 0.0D);
      double num2 = this.valueConverter.asDouble(value2, 0.0D);

      return orEquals ? Boolean.valueOf((num1 <= num2))
          : Boolean.valueOf((num1 < num2));
    }

    if (mode == T_DATE) {
      DateParser date1 = this.valueConverter.asDate(value1, null);
      DateParser date2 = this.valueConverter.asDate(value2, null);
      if (date1 == null || date2 == null)
        return Boolean.FALSE;

      long num1 = date1.getTicks();
      long num2 = date2.getTicks();

      return orEquals ? Boolean.valueOf((num1 <= num2))
          : Boolean.valueOf((num1 < num2));
    }
    return Boolean.FALSE;
  }

  /**
   * Only string mode can match, so a number on either side gives false: Integer 123 CONTAINS
   * Integer 2 is false. The test is a case-sensitive substring check via String.contains, unlike
   * EQUAL.
   */
  private boolean containsText(Object value1, Object value2) throws Exception {
    int mode = compareType(value1, value2);
    if (mode != T_STRING)
      return false;

    return this.valueConverter.asString(value1, "").contains(
        this.valueConverter.asString(value2, ""));
  }

  /**
   * Both operands must resolve to string mode; value2 is the pattern and is passed through
   * StringUtil.escape before Wildcards.matches tests value1 against it.
   */
  private boolean matchesLike(Object value1, Object value2) throws Exception {
    int mode = compareType(value1, value2);
    if (mode != T_STRING)
      return false;

    return Wildcards.matches(this.valueConverter.asString(value1, ""),
        StringUtil.escape(this.valueConverter.asString(value2, "")));
  }

  /**
   * value2 must be an Object[]; anything else, including a single value or null, gives false. Each
   * element is compared with equalsValues, so a match follows EQUAL's mode rules, and null
   * elements never match because they yield null. Example: "x" IN {null, "X"} skips null, then
   * matches "X" case-insensitively and returns true.
   */
  private boolean isInList(Object value1, Object value2) throws Exception {
    if (value2 instanceof Object[]) {
      Object[] values = (Object[]) value2;
      int i = 0;
      for (int size = values.length; i < size; i++) {
        Object value = values[i];

        value = equalsValues(value1, value);
        if (value != null && ((Boolean) value).booleanValue())
          return true;
      }
    }
    return false;
  }

  /**
   * Only null and Boolean right-hand sides are handled: IS null is a null test on value1, and IS
   * TRUE or IS FALSE converts value1 with asBoolean, defaulting to false. Any other value2 gives
   * false.
   */
  private boolean matchesIs(Object value1, Object value2) throws Exception {
    if (value2 == null)
      return (value1 == null);

    if (value2 instanceof Boolean)
      return (this.valueConverter.asBoolean(value1, false) == this.valueConverter
          .asBoolean(value2, false));

    return false;
  }
}
