package com.wellerix.cmon;

/** The logs of a task attempt: its syslog, standard output and standard error. */
public interface AttemptLogsModel {

  String getSyslogLog();

  String getStdoutLog();

  String getStderrLog();
}
