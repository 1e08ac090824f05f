/*
 * Redirects a log4j logger's output into an in-memory buffer so tests can compare the logged text.
 * Construction forces the logger to DEBUG and attaches a writer appender. read returns everything
 * written so far, and close restores the earlier level and detaches the appender.
 */
package com.wellerix.cmf.cdhclient.util;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * Class to capture the contents of a named logger -- allowing tests to make
 * certain assertions about logged things.
 */
public class LogStreamCapture {
  private Logger logger;
  private Level oldLevel;
  private WriterAppender appender;
  private StringWriter writer = new StringWriter();
  private static final String HIBERNATE_SQL = "org.hibernate.SQL";

  private LogStreamCapture(String loggerName) {
    appender = new WriterAppender(new SimpleLayout(), writer);
    logger = Logger.getLogger(loggerName);
    // getLevel returns null when the level is inherited, so passing that null back to setLevel in
    // close restores the inheritance.
    oldLevel = logger.getLevel();
    logger.setLevel(Level.DEBUG);
    logger.addAppender(appender);
  }

  public String read() {
    return writer.toString();
  }

  /**
   * Until close runs, the appender stays attached and the level stays at DEBUG for every later
   * user of this logger name.
   */
  public void close() {
    logger.setLevel(oldLevel);
    logger.removeAppender(appender);
  }

  public static LogStreamCapture createHibernateSql() {
    return new LogStreamCapture(HIBERNATE_SQL);
  }

  public static LogStreamCapture create(String name) {
    return new LogStreamCapture(name);
  }
}
