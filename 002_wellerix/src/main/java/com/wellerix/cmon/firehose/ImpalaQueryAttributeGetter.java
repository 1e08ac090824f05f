/*
 * Turns an attribute name into the text value of one Impala query. The predefined names of
 * ImpalaQueryFilterHandlerFactory read the query's own fields, and any other name is looked up in
 * its synthetic attributes.
 */
package com.wellerix.cmon.firehose;

import com.google.common.base.Preconditions;

/**
 * Reads the attributes of an Impala query: the predefined ones from the query's own fields, the
 * others from the attributes that the analysis rules derived.
 */
public class ImpalaQueryAttributeGetter implements FilterHandlerFactory.AttributeGetter<ImpalaQuery> {

  @Override
  public String getAttribute(ImpalaQuery query, String attribute) {
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(attribute);
    switch (attribute) {
    case ImpalaQueryFilterHandlerFactory.QUERY_ID:
      return query.getQueryId();
    case ImpalaQueryFilterHandlerFactory.STATEMENT:
      return query.getStatement();
    case ImpalaQueryFilterHandlerFactory.QUERY_TYPE:
      return query.getQueryType();
    case ImpalaQueryFilterHandlerFactory.QUERY_STATE:
      return query.getQueryState();
    case ImpalaQueryFilterHandlerFactory.QUERY_DURATION:
      // With no recorded duration the result is null, as for a missing attribute; otherwise it is
      // milliseconds, so a 2.5 s query gives "2500".
      return query.getDuration() == null ?
          null : String.valueOf(query.getDuration().getMillis());
    case ImpalaQueryFilterHandlerFactory.ROWS_PRODUCED:
      return query.getRowsProduced() == null ? null : String.valueOf(query.getRowsProduced());
    case ImpalaQueryFilterHandlerFactory.USER:
      return query.getUser();
    case ImpalaQueryFilterHandlerFactory.DATABASE:
      return query.getDefaultDatabase();
    case ImpalaQueryFilterHandlerFactory.COORDINATOR_HOST_ID:
      return query.getFrontEndHostId();
    case ImpalaQueryFilterHandlerFactory.EXECUTING:
      // True while the query has no end time.
      return String.valueOf(!query.isCompleted());
    default:
      // Attributes derived by the analysis rules land here; null when the map or the key is
      // absent.
      return query.getSyntheticAttributes() == null ?
          null : query.getSyntheticAttributes().get(attribute);
    }
  }
}
