package com.wellerix.server.web.cmf.logs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Finds the server's own log file.
 */
public class LogUtil {

  private LogUtil() {
  }

  /**
   * The file that the server logs to: the file of the root logger's file appender (the first
   * one when there are several).
   *
   * @throws FileNotFoundException when the server does not log to a file, or the file does not
   *     exist.
   */
  public static File getServerLogfile() throws FileNotFoundException {
    Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
    while (appenders.hasMoreElements()) {
      Appender appender = (Appender) appenders.nextElement();
      if (appender instanceof FileAppender) {
        String fileName = ((FileAppender) appender).getFile();
        if (fileName == null) {
          continue;
        }
        File file = new File(fileName);
        if (!file.exists()) {
          throw new FileNotFoundException("Server log file not found: " + file);
        }
        return file;
      }
    }
    throw new FileNotFoundException("The server does not log to a file.");
  }
}
