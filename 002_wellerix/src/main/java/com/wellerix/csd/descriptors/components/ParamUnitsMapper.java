/*
 * Converts each descriptor parameter unit into the server's unit of the same name, across twelve
 * time, size, percentage and count units.
 */
package com.wellerix.csd.descriptors.components;

import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.csd.descriptors.parameters.CsdParamUnits;

/**
 * Helper for converting CSDs parameter units enum into CMFs.
 */
public class ParamUnitsMapper {
    public static ParamUnits map(CsdParamUnits units) {
        // There is no null check, so a null unit throws NullPointerException at the switch. A
        // CsdParamUnits constant without a case below reaches the default branch and throws
        // IllegalArgumentException.
        switch (units) {
        case MILLISECONDS: return ParamUnits.MILLISECONDS;
        case SECONDS: return ParamUnits.SECONDS;
        case MINUTES: return ParamUnits.MINUTES;
        case HOURS: return ParamUnits.HOURS;
        case BYTES: return ParamUnits.BYTES;
        case KILOBYTES: return ParamUnits.KILOBYTES;
        case MEGABYTES: return ParamUnits.MEGABYTES;
        case GIGABYTES: return ParamUnits.GIGABYTES;
        case PERCENT: return ParamUnits.PERCENT;
        case PAGES: return ParamUnits.PAGES;
        case TIMES: return ParamUnits.TIMES;
        case LINES: return ParamUnits.LINES;
        default:
            throw new IllegalArgumentException("Unexpected unit " + units);
        }
    }
}
