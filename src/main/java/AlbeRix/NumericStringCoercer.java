package AlbeRix;

import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * NumericStringCoercer
 * For now, we are only interested in trying to standardize this.
 *
 * Locale number format to USA number format.
 */
public class NumericStringCoercer
    extends ExpressionConverter {

  // not static!!
  private final SessionSettings settings;

  private ColumnMeta[] columnTypes;

  public NumericStringCoercer(SessionSettings aSettings) {
    settings = aSettings;
  }

  public void setColumnTypes(ColumnMeta[] aColumnTypes) {
    columnTypes = aColumnTypes;
  }

  @Override
  protected FieldExpression convertFormula(FieldExpression aFormula) throws Exception {

    // Only column refs with an assigned value are coerced; a null value is passed to the
    // superclass unchanged.
    if ( (conversionTarget == ConversionTarget.COLUMNS)  && (aFormula instanceof ColumnRef)) {

      ColumnRef column = (ColumnRef)aFormula;

      // Only try to convert the column refs that have values!
      if (column.getAssignedValue() != null) {
        return (FieldExpression) coerceNumericOperand(column,null);
      }
    }
    return super.convertFormula(aFormula);
  }

  @Override
  protected Expression convertOperands(Expression aOpnd) throws Exception {

    if (aOpnd instanceof Comparison) {
      Comparison c = (Comparison)aOpnd;
      Database left = c.getLeft();
      Database right = c.getRight();
      // Rebuilds the left literal with a type taken from its Java data, so a numeric string marked
      // otherwise is retyped before coercion.
      if ( OperandUtil.isValueOperand(left)) {
        ValueOperand opnd = (ValueOperand)left;
        if (opnd != null) {

          Value value = opnd.getValue();
          Object data = value.getData();

          if (data == null) {
            left = new ValueOperand(Value.nullValue());
          }
          else if (FieldUtils.isNumber(data)) {
            left = new ValueOperand(ValueType.NUMBER, value.derive(( (String) null)));
          }
          else if (data instanceof Boolean) {
            left = new ValueOperand(ValueType.BOOLEAN, value.derive(( (String)
                null)));
          }
          else {
            left = new ValueOperand(ValueType.STRING, value.derive((( (String)
                null))));
          }
        }
      }
      // Handles the literal on either side; the column always supplies the schema used for the
      // conversion.
      if ( (left instanceof ColumnRef) && (right instanceof ValueOperand)) {
        right = coerceNumericOperand( (ColumnRef) left,
                                     (ValueOperand) right);
      }
      else if ( (left instanceof ValueOperand) &&
               (right instanceof ColumnRef)) {
        left = coerceNumericOperand( (ColumnRef) right,
                                    (ValueOperand) left);
      }

      // A new Comparison is built only when an operand changed, so unchanged nodes keep their
      // identity.
      if ( (left != c.getLeft()) || (right != c.getRight())) {
        return new Comparison(left, c.getOperator(), c.getOperatorFlags(), right);
      }
    }

    return super.convertOperands(aOpnd);
  }

  /**
   * This logic assumes that number operand is in the locale (read as x.y) decimal format.
   *
   * This will return the REST value as a USA formatted number
   * @param aLeft ColumnRef
   * @param aRight ValueOperand
   * @return Database
   */
  private Database coerceNumericOperand(ColumnRef aLeft, ValueOperand aRight) throws Exception {

    boolean fromColumn = false;
    // With no literal given, the column's own assigned value is coerced and a new ColumnRef is
    // returned instead of a bare operand.
    if (aRight == null) {
      if (aLeft.getAssignedValue() instanceof ValueOperand) {
        aRight = (ValueOperand)aLeft.getAssignedValue();
      }
      fromColumn = true;
    }

    // Don't try to convert it if it is null
    if ( (aRight != null) && (!aRight.isNull())) {

      Value value = aRight.getValue();
      if ( (value != null) && (value.getType() != ValueType.NULL)) {

        Locale locallike = settings.getConfig().getLocale();
        Locale usa = Locale.US;

        Object data = value.getData();

        // If we have a string, see if we can convert.
        String newStr = null;
        if (data instanceof String) {

          // in one scenario, we need to convert a int to a boolean for a picklist
          if (settings.getBoolean("AllowNormalizeBitAsBool", false)) {
            newStr = normalizeBitText(aLeft.getName(), value.getType(), (String) data);
          }

          // do the number / locale
          if (newStr == null) {
            if (isNumberType(value.getType())) {
              // When the session locale is already US, text is left as is.
              if (!isSameLocale(locallike, usa)) {

                // grab the schema from the environment
                TableRef table = schemaContext.resolveTable(
                    (aLeft.getQualifier() == null) ? null : aLeft.getQualifier().getText());
                String tableName = table.getName().toLowerCase();

                newStr = formatNumericText((ColumnSet)
                                           settings.getSchemas(schemaContext).get(
                    tableName), aLeft.getName(), (String) data, usa, locallike);
              }
            }
          }

        }

        // A result equal to the input keeps the original node.
        if ( (newStr != null) && (!((String) data).equals(newStr))) {
          ValueOperand newOpnd = new ValueOperand(null, new
                                                  Value(value.getType(), newStr,
              locallike));

          if (fromColumn == false) {
            return newOpnd;
          }
          else {
            if (aLeft.isQuoted()) {
              // we are dealing with the quoted fields that can mean other table refs!
              return new ColumnRef(aLeft.getQualifier(), aLeft.getName(), aLeft.getQuotedName(), newOpnd);
            }
            else {
              return new ColumnRef(aLeft.getQualifier(), aLeft.getName(), newOpnd);
            }
          }
        }
      }
    }

    if (fromColumn == false) {
      return aRight;
    }

    return aLeft;
  }

  private boolean isSameLocale(Locale src, Locale target) {
    if (src == null) {
      return (target == null);
    }
    return src.equals(target);
  }

  /**
   * Return the string formatted with the locale set to the EN-us settings
   * @param aSchema TableSchema
   * @param colName String
   * @param rowString String
   * @return String
   */
  private String formatNumericText(ColumnSet aSchema, String colName, String rowString,
                                   Locale theEnUsLocale, Locale theLocaleLike) {

    // for unparseable and no schema-no idea
    String result = rowString;

    // not found, just blow through it
    if ( (rowString != null) && (rowString.length() > 0)) {
      if ( (aSchema != null) && (aSchema.getColumnCount() > 0)) {

        // Defaults to VARCHAR when the column is absent, which matches neither numeric branch, so the
        // text is returned unchanged.
        int theFieldType = Types.VARCHAR;

        // Extract the column type
        if (aSchema.hasColumn(colName)) {
          try {
            theFieldType = aSchema.getColumnType(colName);
          }
          catch (Exception ex) {
            return result;
          }
        }

        // DOUBLE parses to a double and may lose precision; DECIMAL parses as BigDecimal with no
        // fraction-digit cap to keep every digit.
        if (theFieldType == Types.DOUBLE) {
          try {
            NumberFormat nf = NumberFormat.getInstance(theLocaleLike);
            Number number = nf.parse(rowString);

            result = formatNumber(number.doubleValue(), theEnUsLocale);
          }
          catch (Exception ex3) {
          }
        }
        else if (theFieldType == Types.DECIMAL) {
          try {
            DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance(
                theLocaleLike);
            nf.setMaximumFractionDigits(Integer.MAX_VALUE);
            nf.setParseBigDecimal(true);

            Number number = nf.parse(result);
            result = formatNumberObject(number, theEnUsLocale);
          }
          catch (Exception ex3) {
          }
        }
      }
    }

    return result;
  }

/**
   * normalize the text data to a bit value string value in terms of how a picklist wants it.
   * @param aColumnName String
   * @param aDataType ValueType
   * @param aValueString String
   * @return String
   */
  private String normalizeBitText(String aColumnName, ValueType aDataType, String aValueString) {

    if (aDataType != ValueType.NUMBER) {
      return null;
    }

    ColumnSet schema = (columnTypes == null) ? new ColumnSet() :
        new ColumnSet(columnTypes);

    if (!schema.hasColumn(aColumnName)) {
      return null;
    }

    try {
      if (schema.getColumnType(aColumnName) != Types.BOOLEAN) {
        return null;
      }
    }
    catch (Exception ex) {
      return null;
    }

    int tmp;
    try {
      // Text that cannot be read as an int gives -1, which maps to no change below.
      tmp = StringUtil.toInt(aValueString, -1);
    }
    catch (Exception ex1) {
      return null;
    }

    // Only 0 and 1 are converted; any other number returns null so the locale path can try.
    if (tmp == 0) {
      return "false";
    }
    else if (tmp == 1) {
      return "true";
    }

    return null;
  }

  private static boolean isNumberType(ValueType aDataType) {

    if ( (aDataType == ValueType.NUMBER)) {
      return true;
    }

    return false;
  }

  public static String formatNumber(double d, Locale theLocale) {
    NumberFormat format = NumberFormat.getInstance(theLocale);
    // Grouping is off so a value like 1234.5 becomes "1234.5", not "1,234.5".
    format.setGroupingUsed(false);

    return format.format(d);
  }

  public static String formatNumberObject(Number nb, Locale theLocale) {
    NumberFormat format = NumberFormat.getInstance(theLocale);
    format.setGroupingUsed(false);
    format.setMaximumFractionDigits(Integer.MAX_VALUE);

    return format.format(nb);
  }
}
