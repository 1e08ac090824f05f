/*
 * Dumps the JAMon monitors listed under the root monitor into the archive as
 * cm_http_instrumentation.json. archive() copies each Monitor into a Datum holding its label, hit
 * count, average, min, max, last value and access times, then serializes the list.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CmServerHttpInstrumentationArchiver extends DataArchiver {

  protected CmServerHttpInstrumentationArchiver(File archiveDir,
      ServiceDataProvider sdp) {
    super(archiveDir, sdp);
  }

  /**
   * Non-static inner class whose public fields are the JSON shape of one monitor; access times are
   * epoch milliseconds from Date.getTime().
   */
  public class Datum {
    public String label;
    public double avg;
    public double hits;
    public double max;
    public double min;
    public long firstAccess;
    public long lastAccess;
    public double lastValue;
  }

  @Override
  protected void archive() throws Exception {
    Monitor[] rootMonitors = MonitorFactory.getRootMonitor().getMonitors();
    List<Monitor> monitors;
    // A null monitor array becomes an empty list, so the loop runs zero times and an empty list is
    // serialized.
    if (rootMonitors == null) {
      monitors = Lists.newArrayList();
    } else {
      monitors = Arrays.asList(rootMonitors);
    }

    List<Datum> ret = Lists.newArrayList();
    for (Monitor m : monitors) {
      Datum d = new Datum();
      d.avg = m.getAvg();
      d.hits = m.getHits();
      d.max = m.getMax();
      d.min = m.getMin();
      d.label = m.getLabel();
      d.firstAccess = m.getFirstAccess().getTime();
      d.lastAccess = m.getLastAccess().getTime();
      d.lastValue = m.getLastValue();
      ret.add(d);
    }

    addToArchive("cm_http_instrumentation.json", JsonUtil2.valueAsString(ret));
  }
}
