/*
 * Contract for turning a status ordinal into display text, called once per StatusMetricColumn
 * cell.
 */
package com.wellerix.cmon.display;

public abstract class StatusStringGetter
{
    public abstract String getStringByOrdinal(int idx);
}
