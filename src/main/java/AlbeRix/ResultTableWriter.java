package AlbeRix;

import java.util.Vector;

/**
 * Writes rows into the connection's result table (LastResultInfo#TEMP).
 */
public interface ResultTableWriter
{
   /**
    * Called once per row; each Vector holds that row's column values.
    */
   void writeRow(Vector row) throws AuthException;
}
