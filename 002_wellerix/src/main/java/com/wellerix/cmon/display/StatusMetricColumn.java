/*
 * Renders a status cell: it reads the selected metric value from the display context, parses it as
 * an integer ordinal and gets the text from the StatusStringGetter passed to the constructor.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;

public class StatusMetricColumn extends MetricColumn
{
    private final StatusStringGetter stringGetter;
    
    public StatusMetricColumn(MetricSelector selector, StatusStringGetter statusStringGetter) {
        super(selector);
        stringGetter = statusStringGetter;
    }

    @Override
    public String getDisplayValue(NozzleIPCWrapper.DisplayContext report) {
        Object value = getObjectValueForSelector(report);
        if (value == null) {
            return "";
        }
        // The value must print as a base-10 integer, so "3" gives ordinal 3, while non-numeric
        // text throws NumberFormatException.
        Integer statusVal = Integer.parseInt(value.toString());
        return stringGetter.getStringByOrdinal(statusVal);
    }
}
