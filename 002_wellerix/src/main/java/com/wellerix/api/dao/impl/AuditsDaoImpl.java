/*
 * Reads audit history by turning a FIQL query into property/compare/value filters and handing
 * them, with a time window and paging, to HistoryDao.findHistoryEvents. readAudits converts the
 * whole result into an ApiAuditList, while iterator wraps it in an ApiAuditIterator so events are
 * converted as they are read. Both parse the query before the try block, so query errors escape as
 * IllegalArgumentException while lookup failures come back wrapped in RuntimeException.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.AuditsDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.fiql.FIQLParser;
import com.wellerix.api.fiql.FIQLParserException;
import com.wellerix.api.fiql.SearchComparator;
import com.wellerix.api.fiql.SearchConstraint;
import com.wellerix.api.fiql.SearchTree;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiAuditList;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.server.web.cmf.history.HistoryDao;
import com.wellerix.server.web.cmf.history.HistoryEventIterator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AuditsDaoImpl implements AuditsDao {
  /**
   * Allowed property names; when null, any property is accepted.
   */
  private final Set<String> validSearchArgs;
  private final HistoryDao historyDao;
  private final ApiModelFactory modelFactory;

  public AuditsDaoImpl(DAOFactory daoFactory, ServiceDataProvider sdp,
      HistoryDao historyDao,
      Set<String> validSearchArgs) {
    this.historyDao = historyDao;
    this.validSearchArgs = validSearchArgs;
    this.modelFactory = new ApiModelFactory(daoFactory, sdp);
  }

  @VisibleForTesting
  List<Filter> makeAuditFilters(String fiqlQuery) {
    List<Filter> filters = Lists.newArrayList();

    final SearchTree tree;
    try {
      tree = new FIQLParser().parse(fiqlQuery);
    } catch (FIQLParserException e) {
      throw new IllegalArgumentException("Invalid audit query syntax: '" + fiqlQuery + "'. "
          + e.getMessage());
    }

    for (SearchConstraint sc : tree.getConstraints()) {
      String prop = sc.getProperty();
      CompareType cmp = toCompareType(sc.getComparator());
      String value = sc.getValue();

      // Only equality and inequality are supported, and the comparator is checked before the
      // property name.
      if (cmp == null) {
        throw new IllegalArgumentException(
            "Unsupported comparator '" + sc.getComparator() + "'.");
      }
      if (validSearchArgs != null && !validSearchArgs.contains(prop)) {
        throw new IllegalArgumentException("Unknown search selector '" + prop + "'.");
      }
      // An asterisk turns equality into a pattern match: name==ab* becomes LIKE with value ab%,
      // and the not-equals form becomes NOTLIKE the same way.
      if (cmp == CompareType.EQ && value.contains("*")) {
        filters.add(makeFilter(prop, CompareType.LIKE,
                               value.replace("*", "%")));
        continue;
      }
      if (cmp == CompareType.NE && value.contains("*")) {
        filters.add(makeFilter(prop, CompareType.NOTLIKE,
                               value.replace("*", "%")));
        continue;
      }
      // Without an asterisk the value is passed through unchanged.
      filters.add(makeFilter(prop, cmp, value));
    }
    return filters;
  }

  private Filter makeFilter(String prop, CompareType cmp, String val) {
    Filter filter = new Filter();
    filter.setPropertyName(prop);
    filter.setCompareType(cmp);
    filter.setValue(val);
    return filter;
  }

  private CompareType toCompareType(SearchComparator sc) {
    switch (sc) {
      case EQUALS:
        return CompareType.EQ;
      case NOT_EQUALS:
        return CompareType.NE;
      default:
        // null marks every other comparator as unsupported, which makeAuditFilters reports as an
        // error.
        return null;
    }
  }

  @Override
  public ApiAuditList readAudits(Integer maxResults, Integer resultsOffset,
      long startTime, long endTime, String query, SslHelper sslHelper) {
    final List<Filter> filters = makeAuditFilters(query);
    try {
      final HistoryEventIterator historyEventIterator =
        historyDao.findHistoryEvents(filters, startTime, endTime,
                                     resultsOffset, maxResults, true,
                                     sslHelper);
      // newAuditList runs inside the try, so any exception it throws is wrapped as well.
      return modelFactory.newAuditList(historyEventIterator);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Iterator<ApiAudit> iterator(Integer maxResults, Integer resultsOffset,
      long startTime, long endTime, String query, SslHelper sslHelper) {
    final List<Filter> filters = makeAuditFilters(query);
    try {
      final HistoryEventIterator historyEventIterator =
          historyDao.findHistoryEvents(filters, startTime, endTime,
              resultsOffset, maxResults, true,
              sslHelper);
      // Only the lookup runs inside the try, so errors raised later while iterating reach the
      // caller unwrapped.
      return new com.wellerix.api.dao.impl.ApiAuditIterator(historyEventIterator, modelFactory);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
