package AlbeRix;

import java.util.Comparator;

/**
 * Orders batch ids; ids of one job have the same length, so shorter ids sort first and ids of
 * equal length sort by text.
 */
class BatchIdComparator implements Comparator {
   @Override
   public int compare(Object left, Object right) {
      // Ids that are not Strings fail with ClassCastException. Length first puts "9" before "10".
      String a = (String)left;
      String b = (String)right;
      if (a.length() != b.length()) {
         return a.length() - b.length();
      }
      return a.compareTo(b);
   }
}
