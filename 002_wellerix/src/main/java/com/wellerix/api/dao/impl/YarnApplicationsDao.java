package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiYarnApplicationAttributeList;
import com.wellerix.api.model.ApiYarnApplicationResponse;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.CancelWorkResponse;
import com.wellerix.server.web.cmf.yarn.components.YarnDao;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO for Yarn applications.
 *
 */
public class YarnApplicationsDao {

  protected static final Logger LOG =
      LoggerFactory.getLogger(YarnApplicationsDao.class);
  protected static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  private final YarnDao dao;
  private final ApiModelFactory modelFactory;
  private final WorkDaoHelper helper;

  public YarnApplicationsDao(DAOFactory daoFactory,
      ServiceDataProvider sdp,
      EventPublishClientFactory eventClientFactory, SupportedLocale serverLocale, CurrentUserManager currentUserMgr) {
    Preconditions.checkNotNull(daoFactory);
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(eventClientFactory);
    Preconditions.checkNotNull(serverLocale);
    Preconditions.checkNotNull(currentUserMgr);


    // This constructor builds its own YarnDao; the test constructor takes one instead.
    this.dao = new YarnDao(
        sdp.getEntityManagerFactory(), sdp, eventClientFactory, serverLocale, currentUserMgr);
    this.modelFactory = new ApiModelFactory(daoFactory, sdp);
    this.helper = new WorkDaoHelper();
  }

  @VisibleForTesting
  YarnApplicationsDao(DAOFactory daoFactory,
      ServiceDataProvider sdp,
      YarnDao dao) {
    Preconditions.checkNotNull(daoFactory);
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(dao);

    this.dao = dao;
    this.modelFactory = new ApiModelFactory(daoFactory, sdp);
    this.helper = new WorkDaoHelper();
  }

  /**
   * Get the list of yarn applications matching the search criteria.
   * @param filter filter string
   * @param startTime start time in ms from the epoch
   * @param endTime end time in ms from the epoch
   * @param offset offset in the list to start requesting the data
   *        (used for paging)
   * @param limit maximum number of applications requested.
   * @param locale locale to use to generate localized messages
   * @param serviceName name of the YARN service that contains applications
   */
  public ApiYarnApplicationResponse getYarnApplications(
      String filter, long startTime, long endTime, int offset, int limit,
      String locale, String serviceName, String continuationInfo) {

    // No Impala service applies to YARN applications, so only the YARN service name is passed.
    WorkDaoHelper.WorkApiResponse<YarnApplication> response =
        helper.getWorkItems(this.dao,
            filter, startTime, endTime, offset, limit, locale,
            WorkDaoHelper.NULL_IMPALA_SERVICE,
            serviceName, continuationInfo);
    LOG.info("response applications {} warnings {}", response.getWorkItems(), response.getWarnings());

    return modelFactory.newYarnApplicationResponse(
        response.getWorkItems(), response.getWarnings());
  }

  /**
   * Kill an application
   */
  public String killYarnApplication(String applicationId,
      String serviceName) {
    CancelWorkResponse response = null;
    try {
      response = this.dao.killApplication(applicationId, serviceName);
    } catch (Exception e) {
      // The original exception is dropped; callers only see a localized internal error.
      throw new RuntimeException(I18n.t("error.internalError"));
    }

    // Errors win over warnings: the first error is thrown and any extras are only logged.
    if (!response.getErrors().isEmpty()) {
      if (response.getErrors().size() > 1) {
        LOG.warn("More than one error in killing yarn application: " + response.getErrors());
      }
      throw new RuntimeException(response.getErrors().get(0));
    }

    if (!response.getWarnings().isEmpty()) {
      if (response.getWarnings().size() > 1) {
        LOG.warn("More than one warning in killing yarn application: " + response.getWarnings());
      }
      // Only the first warning is returned; null means the kill finished with no warnings or
      // errors.
      return response.getWarnings().get(0);
    }

    return null;
  }

  /**
   * Get the attributes of a yarn application with localization.
   * @param locale name of the locale to use (i.e. "en")
   * @return a list containing the localized attributes of the application.
   */
  public ApiYarnApplicationAttributeList getYarnAttributes(String locale) {
    Preconditions.checkNotNull(locale);
    List<AvroFilterMetadata> metadata = dao.getFilterMetadata(locale);
    return modelFactory.newYarnApplicationAttributeResponse(metadata);
  }
}
