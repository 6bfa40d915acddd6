/*
 * Implements the zero-argument SQL CURRENT_TIME function with a TIME result type, reading the
 * clock once and returning either a TimeValue or a DateParser whose date part is fixed at 1-1-1.
 */
package AlbeRix;

import java.sql.Types;

public class CurrentTimeFunction extends SqlFunction {

	public CurrentTimeFunction() {
		super("CURRENT_TIME", Types.TIME, 0, 0);
	}

	@Override
	public Object evaluate(EvalContext evalContext, Object[] params) throws Exception {
		checkArgCount(params);
		final DateParser dateParser = DateParser.now();
		// The UseRSBTime option defaults to false, so the DateParser result is the usual path.
		final boolean useRsbTime = evalBoolean(evalContext.getOptions(), FunctionOption.UseRSBTime, false);
        if (useRsbTime) {
            return TimeValue.of(dateParser.getHour(), dateParser.getMinute(), dateParser.getSecond(), dateParser.getMillisecond());
        }
		// Keeps only the time-of-day fields from the current reading, so the value carries no real
		// date; kind 2 is set before returning.
		final DateParser parser = new DateParser(1, 1, 1, dateParser.getHour(), dateParser.getMinute(), dateParser.getSecond(),
				dateParser.getMillisecond());
		parser.setKind(2);
		return parser;
	}

}
