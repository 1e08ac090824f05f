/*
 * Reads audit records through the audits DAO after bounding the page size by a limit read once at
 * class load. The end time is parsed first, and the start time is derived from it by the version 4
 * helper. Both bounds therefore reach the DAO in milliseconds.
 */
package com.wellerix.api.v8.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiAuditList;
import com.wellerix.api.v4.impl.AuditsResourceImpl;
import com.wellerix.api.v8.AuditsResourceV8;
import com.wellerix.cmf.security.components.SslHelper;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

/**
 * Provides access to audits.
 */
public class AuditsResourceV8Impl implements AuditsResourceV8 {

  private static int MAX_RESULTS = 10000;

  static {
    Integer defaultMaxResults = 10000;
    int maxResults;
    try {
      // A missing or non-numeric "auditsresource.max_results" property falls back to 10000. For
      // example, "500" caps each request at 500 results.
      maxResults = Integer.parseInt(System.getProperty("auditsresource.max_results",
          defaultMaxResults.toString()));
    } catch (Exception ex) {
      maxResults = defaultMaxResults;
    }
    MAX_RESULTS = maxResults;
  }

  protected final DAOFactory daoFactory;

  protected SslHelper sslHelper;

  /**
   * Creates a new Audits API implementation.
   *
   * @param daoFactory
   *        The DAO factory.
   */
  public AuditsResourceV8Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    this.daoFactory = daoFactory;
    this.sslHelper = sslHelper;
  }

  @Override
  @RolesAllowed("AUTH_AUDITS")
  public ApiAuditList readAudits(Integer maxResults, Integer resultOffset,
      String startTime, String endTime, String query) {
    // A null maxResults throws NullPointerException on unboxing. With the default cap, 10000
    // passes and 10001 is rejected with IllegalArgumentException naming the limit.
    Preconditions.checkArgument(maxResults >= 0 && maxResults <= MAX_RESULTS,
        "Request exceeds the upper limit of %s results.", MAX_RESULTS);
    // The end time is resolved before the start so that the start can be computed relative to it.
    long endTimeMillis = ApiUtils.newInstantFromString(endTime).getMillis();
    return daoFactory.newAuditsDao(null).readAudits(maxResults, resultOffset,
        AuditsResourceImpl.getStartMillis(startTime, endTimeMillis),
        endTimeMillis, query, sslHelper);
  }
}
