/*
 * Lets an operator inspect and change log4j levels at run time. doGet prints tab-separated lines
 * of name and level. doPost checks its parameters, applies a level, then reuses doGet to echo the
 * result. Levels live in log4j's global hierarchy, so a change affects every class in the JVM that
 * logs through that logger or its descendants.
 */
package com.wellerix.enterprise.debug;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A debug page to read and change log levels while the program runs. GET
 * lists the loggers with a level of their own (or the one named by the
 * parameter "logger"); POST sets the level of the parameter "logger" to the
 * parameter "level".
 */
public class LoggerServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    response.setContentType("text/plain; charset=UTF-8");
    PrintWriter out = response.getWriter();
    String name = request.getParameter("logger");
    if (!Strings.isNullOrEmpty(name)) {
      // Looking up one name reports its effective level, which is inherited from an ancestor when
      // the logger has none of its own. log4j creates the logger if it did not exist yet.
      Logger logger = LogManager.getLogger(name);
      out.println(name + "\t" + logger.getEffectiveLevel());
      return;
    }
    // The full list is sorted by name and shows only levels that were set explicitly. Inherited
    // levels are left out.
    Map<String, Level> levels = new TreeMap<String, Level>();
    levels.put("root", LogManager.getRootLogger().getLevel());
    Enumeration<?> loggers = LogManager.getCurrentLoggers();
    while (loggers.hasMoreElements()) {
      Logger logger = (Logger) loggers.nextElement();
      if (logger.getLevel() != null) {
        levels.put(logger.getName(), logger.getLevel());
      }
    }
    for (Map.Entry<String, Level> e : levels.entrySet()) {
      out.println(e.getKey() + "\t" + e.getValue());
    }
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    String name = request.getParameter("logger");
    String level = request.getParameter("level");
    if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(level)) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "Parameters logger and level are required");
      return;
    }
    // With null as the default, an unrecognized level name yields null, so a misspelled level is
    // rejected with 400.
    Level newLevel = Level.toLevel(level, null);
    if (newLevel == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown level: " + level);
      return;
    }
    // The root logger is not reached through getLogger("root"), which would create an ordinary
    // logger of that name.
    Logger logger = "root".equals(name) ? LogManager.getRootLogger() : LogManager.getLogger(name);
    logger.setLevel(newLevel);
    // The request still carries logger, so the reply is that logger's new effective level.
    doGet(request, response);
  }
}
