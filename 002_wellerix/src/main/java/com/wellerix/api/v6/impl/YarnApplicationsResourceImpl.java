/*
 * Serves YARN application queries, kills and attribute listings, creating a new
 * YarnApplicationsDao from the factory on each call. The query path checks its arguments, caps the
 * limit, turns the time strings into a millisecond window, and passes the current locale so the
 * DAO can work with the caller's language.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.YarnApplicationsDao;
import com.wellerix.api.model.ApiYarnApplicationAttributeList;
import com.wellerix.api.model.ApiYarnApplicationResponse;
import com.wellerix.api.model.ApiYarnKillResponse;
import com.wellerix.api.v6.YarnApplicationsResource;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Date;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnApplicationsResourceImpl implements YarnApplicationsResource {
  private final DAOFactory daoFactory;
  /**
   * Upper bound on limit: 1000 is accepted, while 1001 throws after the generic offset and limit
   * checks pass.
   */
  private static final int MAX_QUERY_LIMIT = 1000;
  /**
   * Passed as the last DAO argument, so every query is made without a continuation value.
   */
  private static final String NO_CONTINUATION = null;

  // default time window is 5 minutes
  private static final Duration DEFAULT_TIME_WINDOW = Duration.standardMinutes(5);
  private static Logger LOG = LoggerFactory.getLogger(YarnApplicationsResourceImpl.class);

  public YarnApplicationsResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  /**
   * {@inheritDoc}
   */
  public ApiYarnApplicationResponse getYarnApplications(String serviceName,
      String filter, String from, String to,
      int limit, int offset) {
    LOG.info("serviceName {}, filter {}, from {} to {}, limit {} offset {}",
      new Object[]{serviceName, filter, from, to, limit, offset});

    // filter and to are required and a null for either throws IllegalArgumentException; from may
    // be null and is handled by getFromDate.
    Preconditions.checkArgument(filter != null);
    Preconditions.checkArgument(to != null);
    ApiUtils.checkOffsetAndLimit(offset, limit);
    if (limit > MAX_QUERY_LIMIT) {
      throw new RuntimeException(I18n.t("error.work.exceededLimit", new Object[]{Integer.valueOf(MAX_QUERY_LIMIT)}));
    }

    Date toDate = ApiUtils.newDateFromString(to);
    // from is computed from the parsed to date together with the five-minute default window.
    Date fromDate = ApiUtils.getFromDate(from, toDate, DEFAULT_TIME_WINDOW);

    YarnApplicationsDao applicationsDao = daoFactory.newYarnApplicationsDao();
    // Both ends of the window are passed as epoch milliseconds, followed by offset, limit, the
    // locale string and the service name.
    ApiYarnApplicationResponse apiYarnApplicationResponse =
      applicationsDao.getYarnApplications(filter,
        fromDate.getTime(),
        toDate.getTime(),
        offset,
        limit,
        I18n.getLocale().toString(),
        serviceName,
        NO_CONTINUATION);
    LOG.info("applications {} warnings {} fromDate {} toDate{} locale {}",
      new Object[]{apiYarnApplicationResponse.getApplications(),
        apiYarnApplicationResponse.getWarnings(),
        fromDate, toDate, I18n.getLocale()});
    return apiYarnApplicationResponse;
  }

  /**
   * {@inheritDoc}
   */
  public ApiYarnKillResponse killYarnApplication(String serviceName, String applicationId) {
    // Both identifiers must be non-null, or IllegalArgumentException is thrown before any DAO is
    // created.
    Preconditions.checkArgument(serviceName != null);
    Preconditions.checkArgument(applicationId != null);

    YarnApplicationsDao applicationsDao = daoFactory.newYarnApplicationsDao();
    // Wraps the DAO's kill result in the API response type.
    return new ApiYarnKillResponse(applicationsDao.killYarnApplication(applicationId, serviceName));
  }

  /**
   * {@inheritDoc}
   */
  public ApiYarnApplicationAttributeList getYarnApplicationAttributes() {
    YarnApplicationsDao appsDao = daoFactory.newYarnApplicationsDao();
    // Passes the current locale string so the attribute list matches the caller's language.
    return appsDao.getYarnAttributes(I18n.getLocale().toString());
  }
}
