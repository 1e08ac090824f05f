/*
 * Deletes every command schedule stored for the host-statistics collection command, using the
 * schedule manager from the service data provider. Being abstract, it takes effect only through
 * subclasses that add a version annotation. A run that finds no schedules only logs and returns.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the {@link com.wellerix.cmf.model.DbCommandSchedule}s of the host
 * statistics collection command from the database.
 */
public abstract class CommandScheduleUpgradeHandler
    extends AbstractAutoUpgradeHandler {
  private static final Logger LOG = LoggerFactory.getLogger(
      CommandScheduleAutoUpgradeHandler555.class
  );

  @VisibleForTesting
  static final String COMMAND_NAME = "global-collect-host-statistics-api";

  static final String REV_MSG = "Removed GlobalCollectHostStatisticsApiCommand"
      + " schedule from database";

  @Override
  public void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp) {
    Preconditions.checkNotNull(em);
    Preconditions.checkArgument(em.isOpen());

    // Schedules are looked up by COMMAND_NAME through the upgrade entity manager.
    List<DbCommandSchedule> commandScheduleList =
        em.findCommandSchedulesByName(COMMAND_NAME);

    // With an empty list there is nothing to remove, so only an info line is written.
    if (commandScheduleList.size() == 0) {
      LOG.info("No schedules found for {} command.", COMMAND_NAME);
      return;
    }

    for (DbCommandSchedule commandSchedule : commandScheduleList) {
      LOG.info("Removing {} from database.", commandSchedule.toString());
      // Each removal is delegated to the schedule manager and is given the same entity manager
      // that did the lookup.
      sdp.getScheduleManager().removeCommandSchedule(em, commandSchedule);
    }
  }

  @Override
  public String getRevisionMessage(CmfEntityManager em) {
    return REV_MSG;
  }
}
