package AlbeRix;

/** A boolean condition node (WHERE, HAVING, ON). */
public abstract class Expression extends Database
{
}
