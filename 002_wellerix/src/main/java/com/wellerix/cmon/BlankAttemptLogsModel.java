package com.wellerix.cmon;

/** The logs of an attempt whose task tracker is not known: all empty. */
public class BlankAttemptLogsModel implements AttemptLogsModel {

  @Override
  public String getSyslogLog() {
    return "";
  }

  @Override
  public String getStdoutLog() {
    return "";
  }

  @Override
  public String getStderrLog() {
    return "";
  }
}
