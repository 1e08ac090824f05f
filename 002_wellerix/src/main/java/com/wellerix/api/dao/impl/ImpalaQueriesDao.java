package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiImpalaQueryAttributeList;
import com.wellerix.api.model.ApiImpalaQueryResponse;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.CancelWorkResponse;
import com.wellerix.server.web.cmf.impala.ImpalaGetProfileResponse;
import com.wellerix.server.web.cmf.impala.ProfileFormat;
import com.wellerix.server.web.cmf.impala.components.ImpalaDao;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO class for impala queries.
 */
public class ImpalaQueriesDao {

  protected static final Logger LOG = LoggerFactory.getLogger(ImpalaQueriesDao.class);
  /**
   * Messages through this logger are throttled to a five-minute window to limit log volume.
   */
  protected static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  private final ImpalaDao dao;
  private final ApiModelFactory modelFactory;
  private final WorkDaoHelper helper;

  /**
   * Creates an instance of this class.
   *
   * @param daoFactory used to create the API model factory.
   * @param sdp used to create the Impala DAO and the API model factory.
   * @param eventClientFactory passed on to the Impala DAO.
   * @param serverLocale passed on to the Impala DAO.
   * @param currentUserMgr passed on to the Impala DAO.
   * @param sslHelper passed on to the Impala DAO.
   */
  public ImpalaQueriesDao(DAOFactory daoFactory, ServiceDataProvider sdp,
      EventPublishClientFactory eventClientFactory,
      SupportedLocale serverLocale,
      CurrentUserManager currentUserMgr,
      SslHelper sslHelper) {
    // All dependencies are checked here so that a missing one fails at construction instead of on
    // first use.
    Preconditions.checkNotNull(daoFactory);
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(eventClientFactory);
    Preconditions.checkNotNull(serverLocale);
    Preconditions.checkNotNull(currentUserMgr);
    Preconditions.checkNotNull(sslHelper);

    dao = new ImpalaDao(sdp.getEntityManagerFactory(), sdp, eventClientFactory,
        serverLocale, currentUserMgr, sslHelper);
    modelFactory = new ApiModelFactory(daoFactory, sdp);
    helper = new WorkDaoHelper();
  }

  /**
   * Only used for testing. Gives the ability to pass in a mock ImpalaDao object.
   */
  @VisibleForTesting
  ImpalaQueriesDao(DAOFactory daoFactory,
      ServiceDataProvider sdp,
      ImpalaDao dao) {
    Preconditions.checkNotNull(daoFactory);
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(dao);
    this.dao = dao;
    modelFactory = new ApiModelFactory(daoFactory, sdp);
    helper = new WorkDaoHelper();
  }

  //------------------
  // Public Methods
  //------------------

  /**
   * Fetches the impala queries that match the given criteria.
   *
   * @param filter expression based filter.
   * @param startTime the start time of results wanted.
   * @param endTime the end time of results wanted.
   * @param offset ignore the first `offset` records when returning the list.
   * @param limit return at most `limit` records.
   * @param locale passed on to the work item lookup.
   * @param serviceName passed on to the work item lookup.
   * @param continuationInfo passed on to the work item lookup.
   * @return the result of the query as a {@link ApiImpalaQueryResponse}.
   */
  public ApiImpalaQueryResponse getImpalaQueries(String filter,
      long startTime,
      long endTime,
      int offset,
      int limit,
      String locale,
      String serviceName,
      String continuationInfo) {
    // The Impala query lookup passes no YARN service.
    WorkDaoHelper.WorkApiResponse<ImpalaQuery> response =
        helper.getWorkItems(dao, filter, startTime, endTime, offset, limit,
        locale, serviceName, WorkDaoHelper.NULL_YARN_SERVICE, continuationInfo);

    return modelFactory.newImpalaQueryResponse(
        response.getWorkItems(),
        response.getWarnings());
  }

  /**
   * Returns a list of attribute metadata that can be used for an impala query filter.
   *
   * @param locale passed on to the metadata lookup.
   * @return list of available attributes as a {@link ApiImpalaQueryAttributeList}.
   */
  public ApiImpalaQueryAttributeList getImpalaAttributes(String locale) {
    // A null locale is rejected before any metadata lookup.
    Preconditions.checkNotNull(locale);
    List<AvroFilterMetadata> list = dao.getFilterMetadata(locale);
    return modelFactory.newImpalaQueryAttributeResponse(list);
    }

  /**
   * Fetches the formatted profile of a query from the Impala DAO.
   */
  public String getFormattedProfile(String queryId, ProfileFormat format) {
    ImpalaGetProfileResponse profileResponse = null;
    try {
      profileResponse = dao.getFormattedProfile(queryId, format);
    } catch (Exception e) {
      throw new RuntimeException(I18n.t("error.impala.internalError"), e);
    }

    // An error reported in the response is raised as an exception instead of returning a partial
    // profile.
    if (profileResponse.getError() != null) {
      throw new RuntimeException(profileResponse.getError());
    }
    return profileResponse.getProfile();
  }

  /**
   * Forwards the cancellation request to the Impala DAO. Returns the first warning,
   * if any.
   */
  public String cancelImpalaQuery(String queryId, String serviceName) {
    CancelWorkResponse cancelResponse = null;
    try {
      cancelResponse = dao.cancelQuery(queryId, serviceName);
    } catch (Exception e) {
      throw new RuntimeException(I18n.t("error.impala.internalError"), e);
    }

    // Errors take priority over warnings. Only the first of each is reported, and null means the
    // query was cancelled with no warnings.
    if (!cancelResponse.getErrors().isEmpty()) {
      throw new RuntimeException(cancelResponse.getErrors().get(0));
    } else if (!cancelResponse.getWarnings().isEmpty()) {
      return cancelResponse.getWarnings().get(0);
    } else {
      return null;
    }
  }
}
