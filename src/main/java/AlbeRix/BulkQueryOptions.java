package AlbeRix;

/**
 * Bulk query options read from the operation's properties.
 */
class BulkQueryOptions {
   /**
    * With BulkSortBatches=true batches are read and reported in batch id order.
    */
   public static boolean sortBatches(CommandContext context) {
      try {
         return StringUtil.toBoolean(context.getProperty("BulkSortBatches"), false);
      } catch (Exception e) {
         // Any failure reading the property counts as false, so sorting stays off.
         return false;
      }
   }
}
