/*
 * Maps the descriptor's logging type to the log searcher's file type, one-to-one for four values,
 * with a null type treated as OTHER.
 */
package com.wellerix.csd.descriptors.components;

import com.wellerix.csd.descriptors.CsdLoggingType;
import com.wellerix.server.cmf.log.LogSearcher;

public class LoggingTypeMapper {
    public static LogSearcher.LogFileType map(CsdLoggingType type) {
        // This check has to come first, because a switch on a null enum throws
        // NullPointerException.
        if (type == null) {
            return LogSearcher.LogFileType.OTHER;
        }

        switch (type) {
        case LOG4J:
            return LogSearcher.LogFileType.LOG4J;
        case LOGBACK:
            return LogSearcher.LogFileType.LOGBACK;
        case GLOG:
            return LogSearcher.LogFileType.GLOG;
        case OTHER:
            return LogSearcher.LogFileType.OTHER;
        // Only a constant added to CsdLoggingType without a matching case lands here.
        default:
            throw new IllegalArgumentException("Unexpected type " + type);
        }
    }
}
