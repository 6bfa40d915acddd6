package AlbeRix;

import java.util.ArrayList;

/** Receives the rows of a SOAP response. */
public interface SoapResultSink
{
	/**
	 * Takes a whole list of rows at once rather than one row per call.
	 */
	void handleResults(ArrayList<DataRow> rows) throws AuthException;

	/** Called per result row; the row is already in the context's output row. */
	void handleErrorRow(CommandContext context) throws AuthException;
}
