package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiAuditList;
import com.wellerix.api.v4.AuditsResource;
import com.wellerix.cmf.security.components.SslHelper;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

import org.joda.time.Duration;

/**
 * Provides access to audits.
 */
public class AuditsResourceImpl implements AuditsResource {
  /** The window read when no start time is given. */
  private static final Duration DEFAULT_WINDOW = Duration.standardDays(1);

  protected final DAOFactory daoFactory;
  protected final SslHelper sslHelper;

  public AuditsResourceImpl(DAOFactory daoFactory, SslHelper sslHelper) {
    this.daoFactory = daoFactory;
    this.sslHelper = sslHelper;
  }

  /**
   * The start of the audit window ending at endMillis: the parsed start time, or one day before
   * the end (not before the epoch) when none is given. A start after the end is refused.
   */
  public static long getStartMillis(String startTime, long endMillis) {
    if (startTime == null) {
      return Math.max(0L, endMillis - DEFAULT_WINDOW.getMillis());
    }
    long startMillis = ApiUtils.newInstantFromString(startTime).getMillis();
    Preconditions.checkArgument(startMillis <= endMillis,
        "Start time must not be after end time.");
    return startMillis;
  }

  @Override
  @RolesAllowed("AUTH_AUDITS")
  public ApiAuditList readAudits(Integer maxResults, Integer resultOffset, String startTime,
      String endTime, String query) {
    long endMillis = ApiUtils.newInstantFromString(endTime).getMillis();
    return daoFactory.newAuditsDao(null).readAudits(maxResults, resultOffset,
        getStartMillis(startTime, endMillis), endMillis, query, sslHelper);
  }
}
