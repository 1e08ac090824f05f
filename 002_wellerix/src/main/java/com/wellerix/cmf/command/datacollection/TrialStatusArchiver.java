/*
 * Writes one JSON entry, trial_status.json, built from the trial manager at the moment archive()
 * runs. It holds four string values: whether the trial is on, whether it was tried, the days left,
 * and the expiration date formatted as year-month-day.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.TrialManager;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores information about the trial status.
 */
public class TrialStatusArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(TrialStatusArchiver.class);

  /**
   * Joda formatters are immutable and thread-safe, so one shared static instance serves every
   * archiver.
   */
  private static final DateTimeFormatter EXPIRATION_DATE_FORMATTER =
      DateTimeFormat.forPattern("yyyy-MM-dd");

  public TrialStatusArchiver(File archiveDir, ServiceDataProvider sdp) {
    super(archiveDir, sdp);
  }

  @Override
  protected void archive() throws Exception {
    LOG.info("Adding trial status information to archive");

    TrialManager trialMgr = sdp.getTrialManager();
    // Every value is converted with String.valueOf or the formatter, so the map holds only
    // strings, as mapToJsonString's parameter type requires.
    Map<String, String> resultMap = ImmutableMap.of(
        "isOn", String.valueOf(trialMgr.isOn()),
        "hasTried", String.valueOf(trialMgr.hasTried()),
        "daysLeft", String.valueOf(trialMgr.getDaysLeft()),
        "expirationDate", EXPIRATION_DATE_FORMATTER.print(trialMgr.getExpirationDate()));
    addToArchive("trial_status.json", JsonUtil.mapToJsonString(resultMap));
  }
}
