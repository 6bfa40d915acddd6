/*
 * Holds one page of query results as strings in a single row-major array sized for capacity rows.
 * Rows are appended with addRow and the newest row is filled with setValue, while getValue reads
 * any added row. flush passes the whole buffer to the PageConsumer, and clear empties it for
 * reuse.
 */
package AlbeRix;

import java.util.Arrays;

class QueryPageBuffer implements PageBuffer {
   private PageConsumer source;
   private String[] columnNames;
   private int capacity;
   private String[] cells;
   private int rowIndex;

   public QueryPageBuffer(PageConsumer source, String[] columnNames, int capacity) {
      this.source = source;
      this.columnNames = columnNames;
      this.capacity = capacity;
      // Example: capacity 100 with 3 columns allocates 300 cells.
      this.cells = new String[capacity * this.columnCount()];
   }

   @Override
   public void addRow() throws AuthException {
      // rowIndex counts added rows and also selects the row setValue writes; adding beyond
      // capacity throws.
      if (this.rowIndex >= this.capacity) {
         throw ErrorFactory.createException("QueryPageBuffer", "Too many rows added to the page.", new Object[0]);
      } else {
         ++this.rowIndex;
      }
   }

   @Override
   public void setValue(int column, String value) throws AuthException {
      if (column >= 0 && column < this.columnCount()) {
         // setValue needs a prior addRow and always targets the last row added.
         if (this.rowIndex <= 0) {
            throw ErrorFactory.createException("QueryPageBuffer", "Invalid row.", new Object[0]);
         } else {
            int row = this.rowIndex - 1;
            // Example: with 3 columns, rowIndex 2 and column 1 land in cell (2-1)*3+1 = 4.
            this.cells[row * this.columnCount() + column] = value;
         }
      } else {
         throw ErrorFactory.createException("QueryPageBuffer", "Invalid column index", new Object[0]);
      }
   }

   @Override
   public boolean isFull() {
      return this.rowIndex == this.capacity;
   }

   @Override
   public void clear() {
      this.rowIndex = 0;
      // Cells are nulled too, so a cell left unset in the next page reads null rather than an old
      // value.
      Arrays.fill(this.cells, null);
   }

   @Override
   public String[] getColumnNames() {
      return this.columnNames;
   }

   public int columnCount() {
      return this.columnNames.length;
   }

   @Override
   public int getRowCount() {
      return this.rowIndex;
   }

   @Override
   public String getValue(int row, int column) throws AuthException {
      if (row >= 0 && row < this.rowIndex) {
         if (column >= 0 && column < this.columnCount()) {
            return this.cells[row * this.columnCount() + column];
         } else {
            throw ErrorFactory.createException("QueryPageBuffer", "Invalid column index", new Object[0]);
         }
      } else {
         throw ErrorFactory.createException("QueryPageBuffer", "Invalid row index", new Object[0]);
      }
   }

   @Override
   public void flush() throws AuthException {
      // flush does not reset the buffer; its rows remain until clear is called.
      this.source.consume(this);
   }
}
