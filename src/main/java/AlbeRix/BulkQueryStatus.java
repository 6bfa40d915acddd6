/*
 * Tracks the batches of one bulk query job by sending GET requests under jobPath and parsing the
 * XML reply with this object as the event listener. endElement records each batchInfo's state,
 * message, processed and failed counts in maps keyed by batch id, and gives each new id a record
 * count of -1. Callers pick finished batches with nextCompletedBatch, mark them with
 * setRecordCount and decrementRecordCount, and test progress with hasPendingBatches and
 * allBatchesDone. reportBatchStatus writes one result row per batch at the end. A failed batch, or
 * failed rows when failOnError is set, is kept in pendingError and thrown by refreshBatchInfo.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

class BulkQueryStatus implements BatchEventListener {
   private CommandContext context;
   private HttpRequestFactory requestFactory;
   private String jobPath;
   private HashMap<String, String> batchStates = new HashMap<>();
   private HashMap<String, String> batchMessages = new HashMap<>();
   /**
    * Record count per batch: -1 means seen in a reply but not yet claimed; other values come from
    * setRecordCount and decrementRecordCount and are not replaced by later replies.
    */
   private HashMap<String, Integer> recordCounts = new HashMap<>();
   private HashMap<String, Integer> processedCounts = new HashMap<>();
   private HashMap<String, Integer> failedCounts = new HashMap<>();
   private XmlResponseParser requestHelper;
   /**
    * Text of the most recent character event; endElement copies it into the matching current*
    * field when a leaf element closes.
    */
   private String currentText;
   /**
    * These current* fields hold the values of the batchInfo element being parsed; they are blanked
    * when one opens and stored into the maps when it closes.
    */
   private String currentBatchId;
   private String currentState;
   private String currentStateMessage;
   private String currentFailedCount;
   private String currentProcessedCount;
   private final boolean failOnError;
   /**
    * Error recorded while parsing; a later batch in the same or a later reply can replace it.
    */
   private AuthException pendingError;
   private final boolean sortBatches;
   /**
    * Monitor object used only to sleep between polls in waitForBatchInit.
    */
   private final Object lock = new Object();

   BulkQueryStatus(CommandContext context, HttpRequestFactory requestFactory, String jobPath, boolean failOnError) {
      this.context = context;
      this.requestFactory = requestFactory;
      this.jobPath = jobPath;
      // The parser is handed this object in both constructor slots, so its parse events arrive at
      // the listener methods below.
      this.requestHelper = new XmlResponseParser(this, this);
      // Read once here; when true, batch ids are ordered with BatchIdComparator before they are
      // scanned or reported.
      this.sortBatches = BulkQueryOptions.sortBatches(this.context);
      this.failOnError = failOnError;
   }

   /**
    * Returns true as soon as one batch has a record count of 0 or more, meaning it has been
    * claimed, since unclaimed batches hold -1. Example: {a=-1, b=0} gives true, while {a=-1} or an
    * empty map gives false.
    */
   public boolean hasPendingBatches() {
      Enumeration batchIds = StringUtil.keys(this.recordCounts);

      String batchId;
      do {
         if (!batchIds.hasMoreElements()) {
            return false;
         }

         batchId = (String)batchIds.nextElement();
      } while(this.recordCounts.get(batchId).intValue() <= -1);

      return true;
   }

   public int batchCount() {
      return this.batchStates.size();
   }

   /**
    * Collects all known ids, sorts them when sortBatches is set, and returns the first one that is
    * Completed and still unclaimed (count -1), or null. The same id keeps coming back until its
    * count is changed with setRecordCount.
    */
   public String nextCompletedBatch() {
      ArrayList batchIds = new ArrayList();

      String batchId;
      for(Enumeration keys = StringUtil.keys(this.batchStates); keys.hasMoreElements(); batchIds.add(batchId)) {
         batchId = (String)keys.nextElement();
      }

      if (this.sortBatches) {
         batchIds.sort(new BatchIdComparator());
      }

      for(Iterator iterator = batchIds.iterator(); iterator.hasNext(); ) {
         batchId = (String)iterator.next();
         if (this.batchStates.get(batchId).equals("Completed") && this.recordCounts.get(batchId).intValue() == -1) {
            return batchId;
         }
      }

      return null;
   }

   public void setRecordCount(String batchId, int count) {
      this.recordCounts.put(batchId, count);
   }

   /**
    * The id must already have a count; for an unknown id, unboxing the null Integer throws
    * NullPointerException.
    */
   public void decrementRecordCount(String batchId) {
      this.recordCounts.put(batchId, this.recordCounts.get(batchId).intValue() - 1);
   }

   /**
    * Polls the single batch at jobPath + batchId until its state is NotProcessed; a Failed state
    * throws at once with the batch message, and any other recorded state waits pollInterval before
    * the next request.
    */
   public void waitForBatchInit(String batchId, int timeout, int pollInterval, TraceLogger monitor) throws AuthException {
      // Both times are in milliseconds; timeout -1 disables the deadline in the loop test, while
      // timeout 60000 stops polling about a minute after the call.
      long deadline = System.currentTimeMillis() + timeout;
      boolean initialized = false;
      // The parser is reset once before the loop, and each reply then updates the same maps.
      this.requestHelper.reset();
      this.requestHelper.setValidating(false);

      while(!initialized && (timeout == -1 || System.currentTimeMillis() <= deadline)) {
         String url = this.jobPath + batchId;
         HttpRequest request = this.requestFactory.create(url, null, this.context.getSession(), monitor);
         this.requestHelper.parse(request.send("get"));
         if (this.batchStates.containsKey(batchId)) {
            if (this.batchStates.get(batchId).equals("NotProcessed")) {
               initialized = true;
            } else {
               if (this.batchStates.get(batchId).equals("Failed")) {
                  throw new AuthException("Salesforce", "Batch has failed: " + this.batchMessages.get(batchId));
               }

               StringUtil.waitOn(this.lock, pollInterval);
            }
         }
      }

      if (!initialized) {
         throw new AuthException("Salesforce", "Timed out waiting PK chunking to initialize.");
      }
   }

   /**
    * Fetches jobPath itself, whose reply lists every batch of the job, so one call refreshes the
    * maps for all batches.
    */
   public void refreshBatchInfo(TraceLogger monitor) throws AuthException {
      this.requestHelper.reset();
      this.requestHelper.setValidating(false);
      HttpRequest request = this.requestFactory.create(this.jobPath, null, this.context.getSession(), monitor);

      try {
         this.requestHelper.parse(request.send("get"));
      } finally {
         // an error recorded while parsing the batch list replaces any other outcome
         if (this.pendingError != null) {
            throw this.pendingError;
         }

      }

   }

   /**
    * Done means each batch is Completed, Failed or NotProcessed, and each Completed one has a
    * record count of exactly 0. Example: a Completed batch still at -1 (unclaimed) or at 5 makes
    * this false; an empty map gives true.
    */
   public boolean allBatchesDone() {
      Enumeration batchIds = StringUtil.keys(this.batchStates);

      String batchId;
      do {
         if (!batchIds.hasMoreElements()) {
            return true;
         }

         batchId = (String)batchIds.nextElement();
         String state = this.batchStates.get(batchId);
         boolean finished = state.equals("Completed") || state.equals("Failed") || state.equals("NotProcessed");
         if (!finished) {
            return false;
         }

         if (state.equals("Completed")) {
            int remaining = this.recordCounts.get(batchId).intValue();
            if (remaining != 0) {
               return false;
            }
         }
      } while(batchIds.hasMoreElements());

      return true;
   }

   /**
    * Writes one nine-column row per batch, in sorted order when sortBatches is set: success flag,
    * code, message, outcome word, processed count, batch id, job id, object name and an empty last
    * column.
    */
   public void reportBatchStatus(ParamRegistry registry, String objectName, String jobId) throws AuthException {
      ResultTableWriter writer = registry.getResultWriter();
      int successCount = 0;
      ArrayList batchIds = new ArrayList();

      String key;
      for(Enumeration keys = StringUtil.keys(this.batchStates); keys.hasMoreElements(); batchIds.add(key)) {
         key = (String)keys.nextElement();
      }

      if (this.sortBatches) {
         batchIds.sort(new BatchIdComparator());
      }

      Iterator iterator = batchIds.iterator();

      while(true) {
         while(true) {
            String batchId;
            String state;
            if (!iterator.hasNext()) {
               // Completed and NotProcessed batches count as successes; if none did, including
               // when no batch is known, the pending parse error or a generic one is thrown after
               // all rows are written.
               if (successCount == 0) {
                  throw this.pendingError != null ? this.pendingError : new AuthException("Salesforce", "Could not execute bulk query, all batches were unsuccessful. Check LastResultInfo#TEMP for more information.");
               }

               return;
            }

            batchId = (String)iterator.next();
            state = this.batchStates.get(batchId);
            String message = this.batchMessages.containsKey(batchId) ? this.batchMessages.get(batchId) : null;
            int processed = this.processedCounts.containsKey(batchId) ? this.processedCounts.get(batchId) : 0;
            int failed = this.failedCounts.containsKey(batchId) ? this.failedCounts.get(batchId) : 0;
            Vector row = new Vector(9);
            // Completed with no failed rows is READ; with failed rows it is DROPPED with code 1
            // and a message such as "3 failed rows: text", or just "3 failed rows" when the stored
            // message is empty.
            if (state.equals("Completed")) {
               ++successCount;
               if (failed == 0) {
                  row.add("true");
                  row.add("0");
                  row.add("");
                  row.add("READ");
                  row.add("" + processed);
                  row.add(batchId);
                  row.add(jobId);
                  row.add(objectName);
                  row.add("");
               } else {
                  String suffix = !StringUtil.isEmpty(message) ? ": " + message : "";
                  row.add("false");
                  row.add("1");
                  row.add(failed + " failed rows" + suffix);
                  row.add("DROPPED");
                  row.add("" + processed);
                  row.add(batchId);
                  row.add(jobId);
                  row.add(objectName);
                  row.add("");
               }
            } else if (state.equals("NotProcessed")) {
               ++successCount;
               row.add("true");
               row.add("0");
               row.add("Batch was canceled by Salesforce");
               row.add("CANCELED");
               row.add("0");
               row.add(batchId);
               row.add(jobId);
               row.add(objectName);
               row.add("");
            } else {
               // Any state other than Completed or NotProcessed, Failed included, is reported as
               // FAILED with code 2 and the stored message.
               row.add("false");
               row.add("2");
               row.add(message);
               row.add("FAILED");
               row.add("0");
               row.add(batchId);
               row.add(jobId);
               row.add(objectName);
               row.add("");
            }

            try {
               writer.writeRow(row);
            } catch (AuthException e) {
               throw e;
            } catch (Exception e) {
               throw new AuthException("Salesforce", "Could not report status of bulk query: " + StringUtil.errorMessage(e), e);
            }
         }
      }
   }

   /**
    * The handlers from here to characters ignore their events, since only character data and
    * element boundaries carry batch fields.
    */
   @Override
   public void startDocument(String value) {
   }

   @Override
   public void endDocument(String value) {
   }

   @Override
   public void error(int code, String message) {
   }

   @Override
   public void processingInstruction(String target, String[] data) {
   }

   @Override
   public void comment(String text) {
   }

   @Override
   public void cdata(String text) {
   }

   @Override
   public void ignorableWhitespace(String text) {
   }

   @Override
   public void startPrefixMapping(String prefix, String uri) {
   }

   @Override
   public void endPrefixMapping(String prefix, String uri) {
   }

   @Override
   public void characters(String text) {
      // Only the latest text is kept; endElement reads it when a leaf element closes.
      this.currentText = text;
   }

   @Override
   public void startElement(String namespace, String localName, String qualifiedName, boolean empty) {
      // Blanking at each batchInfo start keeps values of the previous batch from carrying over
      // into one whose reply omits a field.
      if (localName.equals("batchInfo")) {
         this.currentBatchId = "";
         this.currentState = "";
         this.currentStateMessage = "";
         this.currentProcessedCount = "";
         this.currentFailedCount = "";
      }

   }

   @Override
   public void endElement(String namespace, String localName, String qualifiedName, boolean empty) {
      if (localName.equals("batchInfo")) {
         // -1 is set only for a new id, so a count already claimed by setRecordCount survives
         // later refreshes.
         if (!this.recordCounts.containsKey(this.currentBatchId)) {
            this.recordCounts.put(this.currentBatchId, -1);
         }

         this.batchStates.put(this.currentBatchId, this.currentState);
         // A missing or empty message is stored as an empty string.
         this.batchMessages.put(this.currentBatchId, StringUtil.defaultIfEmpty(this.currentStateMessage, ""));

         // A processed count that fails to parse is stored as 0 rather than aborting the parse.
         try {
            this.processedCounts.put(this.currentBatchId, StringUtil.parseInt(this.currentProcessedCount, 0));
         } catch (Exception e) {
            this.processedCounts.put(this.currentBatchId, 0);
         }

         try {
            int failed = StringUtil.parseInt(this.currentFailedCount, 0);
            // A Failed state takes precedence over failed rows; failed rows alone record an error
            // only when failOnError is set, and neither case stops parsing of further batches.
            if (this.currentState.equals("Failed")) {
               this.pendingError = new AuthException("Salesforce", "Batch has failed: " + this.currentStateMessage);
            } else if (failed > 0 && this.failOnError) {
               this.pendingError = new AuthException("500", StringUtil.format("The batch with id = '{0}' has failed with state = '{1}'.", new String[]{this.currentBatchId, this.currentState}));
            }

            // If parsing the failed count throws, no error is recorded for this batch and its
            // count is stored as 0.
            this.failedCounts.put(this.currentBatchId, failed);
         } catch (Exception e) {
            this.failedCounts.put(this.currentBatchId, 0);
         }
      } else if (localName.equals("id")) {
         this.currentBatchId = this.currentText;
      } else if (localName.equals("state")) {
         this.currentState = this.currentText;
      } else if (localName.equals("stateMessage")) {
         this.currentStateMessage = this.currentText;
      } else if (localName.equals("numberRecordsProcessed")) {
         this.currentProcessedCount = this.currentText;
      } else if (localName.equals("numberRecordsFailed")) {
         this.currentFailedCount = this.currentText;
      }

   }
}
