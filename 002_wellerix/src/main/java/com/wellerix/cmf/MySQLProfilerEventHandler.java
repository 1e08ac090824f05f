/*
 * Receives MySQL driver profiler events and logs each one at info level with its text form and
 * creation point. The init and destroy hooks are empty, so the handler keeps no state between
 * events.
 */
package com.wellerix.cmf;

import com.mysql.jdbc.Connection;
import com.mysql.jdbc.profiler.ProfilerEvent;
import com.mysql.jdbc.profiler.ProfilerEventHandler;

import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLProfilerEventHandler implements ProfilerEventHandler {

  private static final Logger LOG = LoggerFactory
      .getLogger(MySQLProfilerEventHandler.class);

  @Override
  public void destroy() {

  }

  @Override
  public void init(Connection conn, Properties props) throws SQLException {

  }

  @Override
  public void consumeEvent(ProfilerEvent event) {
    LOG.info("event: {}, creation point: {}", event.toString(),
        event.getEventCreationPointAsString());
  }

}
