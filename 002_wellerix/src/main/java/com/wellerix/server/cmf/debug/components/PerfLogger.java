package com.wellerix.server.cmf.debug.components;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;
import com.jamonapi.http.JAMonServletFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class responsible for logging performance data for diagnosability.
 * Currently logs the JAMon monitor data periodically, once an hour by default.
 */
@Component
public class PerfLogger {
  private static final Logger LOG = LoggerFactory.getLogger(PerfLogger.class);

  // logging period in seconds, can be overridden through a system property
  private static final long JAMON_LOGGING_PERIOD_SECONDS = Long
      .getLong("com.wellerix.server.cmf.debug.components.PerfLogger.JAMON_LOGGING_PERIOD", 3600);
  // initial delay in seconds, can be overridden through a system property
  private static final long JAMON_LOGGING_INITIAL_DELAY = Long
      .getLong(
          "com.wellerix.server.cmf.debug.components.PerfLogger.JAMON_LOGGING_INITIAL_DELAY", 10);
  /**
   * One daemon thread, so the logger never keeps the JVM alive and runs never overlap.
   */
  private ScheduledExecutorService perfLoggingPool = Executors.newScheduledThreadPool(1,
      new ThreadFactoryBuilder().setDaemon(true)
          .setNameFormat("PerfLoggingThread-%d").build());

  public PerfLogger() {
    // Each instance starts its own schedule. With the defaults the first dump is 10 seconds after
    // construction, then every 3600 seconds. An exception thrown from logJamon cancels all later
    // runs.
    perfLoggingPool.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        logJamon();
      }
    }, JAMON_LOGGING_INITIAL_DELAY, JAMON_LOGGING_PERIOD_SECONDS, TimeUnit.SECONDS);
  }

  private void logJamon() {
    LOG.info("____________JAMon stats start____________");
    Monitor[] rootMonitors = MonitorFactory.getRootMonitor().getMonitors();
    List<Monitor> monitors;
    // A null monitor array is treated as no monitors, which still logs two header-only tables.
    if(rootMonitors == null) {
      monitors = Lists.newArrayList();
    } else {
      // Arrays.asList is fixed-size but can be sorted, and sorting it also reorders rootMonitors.
      monitors = Arrays.asList(rootMonitors);
    }
    // sort the monitors to make it easier to search
    Collections.sort(monitors, new Comparator<Monitor>() {
      @Override
      public int compare(Monitor monitor1, Monitor monitor2) {
        return monitor1.getLabel().compareTo(monitor2.getLabel());
      }
    });

    // sort the monitors into http and programatically timed stats
    List<Monitor> progMonitors = Lists.newArrayList();
    List<Monitor> httpMonitors = Lists.newArrayList();
    for (Monitor mon : monitors) {
      if(mon == null) {
        continue;
      }
      // Checked before the "fdsapi" test, so HTTP monitors are kept even if their label contains
      // "fdsapi".
      if(mon.getLabel().startsWith(JAMonServletFilter.class.getCanonicalName())) {
        httpMonitors.add(mon);
      } else if(mon.getLabel().contains("fdsapi")) {
        // Monitors labelled with "fdsapi" appear in neither table.
        continue;
      } else {
        progMonitors.add(mon);
      }
    }

    LOG.info("Monitor Timing Info\n" + renderMonitorsAsTSV(progMonitors));
    LOG.info("HTTP Access Info\n" + renderMonitorsAsTSV(httpMonitors));
    LOG.info("____________JAMon stats end____________");
  }

  /**
   * Renders the monitors as a tab separated table with a header line.
   */
  private String renderMonitorsAsTSV(List<Monitor> monitors) {
    StringBuilder monitorsTable = new StringBuilder();
    monitorsTable.append("Name\tEnabled\tHits\tMin\tAvg\tMax\tLast\tLast Access\n");
    // Locale.US fixes the decimal separator to '.', so the numbers read the same whatever the
    // default locale is.
    Formatter formatter = new Formatter(monitorsTable, Locale.US);
    for (Monitor mon : monitors) {
      formatter.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\n",
          mon.getLabel(),
          mon.isEnabled(),
          mon.getHits(),
          mon.getMin(),
          mon.getAvg(),
          mon.getMax(),
          mon.getLastValue(),
          mon.getLastAccess()
          );
    }
    // Writes go straight into monitorsTable; closing the Formatter does not discard them.
    formatter.close();
    return monitorsTable.toString();
  }
}
