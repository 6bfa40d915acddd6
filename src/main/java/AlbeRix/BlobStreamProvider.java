package AlbeRix;

import java.io.InputStream;

/**
 * Provides input streams with the data of a blob column.
 */
public interface BlobStreamProvider {

	/**
	 * Returns a java.io.InputStream with the blob's data.
	 * @param col The column of the blob type value
	 * @param currentRow The row the value belongs to
	 */
	public InputStream openStream(ConnectionConfig context,ColumnMeta col,DataRow currentRow) throws Exception;
	
}
