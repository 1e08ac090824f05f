/*
 * Turns a numeric ordinal into the text of the matching ActivityStatus, for status columns to
 * display.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.domain.ActivityStatus;

public class ActivityStatusStringGetter extends StatusStringGetter
{

    @Override
    public String getStringByOrdinal(int idx) {
        ActivityStatus status = ActivityStatus.getByOrdinal(idx);
        return status.toString();
    }

}
