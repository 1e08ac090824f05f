/*
 * Serves Impala queries. It validates paging, turns the to and from strings into dates, then asks
 * the Impala queries DAO for the page, passing the caller's locale.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiImpalaQueryAttributeList;
import com.wellerix.api.model.ApiImpalaQueryResponse;
import com.wellerix.api.v4.ImpalaQueriesResource;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Date;

import org.joda.time.Duration;

/**
 * Impala queries, read through the Impala queries DAO.
 */
public class ImpalaQueriesResourceImpl implements ImpalaQueriesResource {
  /**
   * The largest page allowed: a limit of 1000 passes and 1001 is refused.
   */
  private static final int MAX_QUERY_LIMIT = 1000;
  /**
   * Always null; it is passed as the DAO's last argument.
   */
  private static final String NO_CONTINUATION = null;
  /** The window read when no start is given. */
  private static final Duration DEFAULT_TIME_WINDOW = Duration.standardMinutes(5);

  protected final DAOFactory daoFactory;

  public ImpalaQueriesResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ApiImpalaQueryResponse getImpalaQueries(String serviceName, String filter, String from,
      String to, int limit, int offset) {
    // The JAX-RS defaults keep filter and to non-null for HTTP callers. A null from a direct Java
    // call is refused with IllegalArgumentException.
    Preconditions.checkArgument(filter != null);
    Preconditions.checkArgument(to != null);
    ApiUtils.checkOffsetAndLimit(offset, limit);
    if (limit > MAX_QUERY_LIMIT) {
      throw new RuntimeException(I18n.t("error.work.exceededLimit",
          new Object[]{Integer.valueOf(MAX_QUERY_LIMIT)}));
    }
    // The end is parsed first because getFromDate takes it, along with the five-minute default
    // window, to settle the start.
    Date toDate = ApiUtils.newDateFromString(to);
    Date fromDate = ApiUtils.getFromDate(from, toDate, DEFAULT_TIME_WINDOW);
    // The DAO takes offset before limit, the reverse of this method's order.
    return daoFactory.newImpalaQueriesDao().getImpalaQueries(filter, fromDate.getTime(),
        toDate.getTime(), offset, limit, I18n.getLocale().toString(), serviceName,
        NO_CONTINUATION);
  }

  @Override
  public ApiImpalaQueryAttributeList getImpalaQueryAttributes() {
    return daoFactory.newImpalaQueriesDao().getImpalaAttributes(I18n.getLocale().toString());
  }
}
