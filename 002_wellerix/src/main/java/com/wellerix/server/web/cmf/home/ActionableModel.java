/*
 * Counts warning and error messages passed to updateCount and reports the most severe level seen,
 * so a caller can show one severity label and its count.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.server.cmf.actionables.MessageLevel;

public class ActionableModel {

  private int numWarning = 0;

  private int numCritical = 0;

  public void updateCount(MessageLevel level) {
    switch(level) {
      case WARN:
        numWarning++;
        break;
      case ERROR:
        numCritical++;
        break;
      default: break;
    }
  }

  /**
   * Errors outrank warnings: with 2 errors and 5 warnings this returns "error" and
   * getMaxSeverityNumIssues returns 2; with neither it returns an empty string and 0.
   */
  public String getMaxSeverity() {
    String severity = "";

    if (numCritical > 0) {
      severity = "error";
    } else if (numWarning > 0) {
      severity = "warning";
    }

    return severity;
  }

  public int getMaxSeverityNumIssues() {
    int numIssues = 0;
    if (numCritical > 0) {
      numIssues = numCritical;
    } else if (numWarning > 0) {
      numIssues = numWarning;
    }

    return numIssues;
  }

  public int getNumCritical() {
    return numCritical;
  }

  public int getNumWarning() {
    return numWarning;
  }
}
