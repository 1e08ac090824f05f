/*
 * Predicate completer for tsquery entity filters: every comparator supported by the leaf filter
 * handler is registered upper-cased, both as a string operator and in the full operator set, while
 * the number and boolean operator maps stay empty.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.tsquery.filter.TimeSeriesLeafFilterHandler;
import com.google.common.collect.ImmutableMap;

import java.util.List;

public class TsqueryPredicateAutoCompleter extends PredicateAutoCompleter {

  public TsqueryPredicateAutoCompleter(List<AvroFilterMetadata> filters) {
    super(filters);

    ImmutableMap.Builder<String, String> allOperatorsBuilder =
        ImmutableMap.builder();
    ImmutableMap.Builder<String, String> stringOperatorBuilder =
        ImmutableMap.builder();
    // The builders throw at build time on duplicate keys, so two comparators that differ only in
    // case would make construction fail.
    for (Comparator op : TimeSeriesLeafFilterHandler.getSupportedFilterOps()) {
      String upperCaseOp = op.getComparator().toUpperCase();
      stringOperatorBuilder.put(upperCaseOp, upperCaseOp);
      allOperatorsBuilder.put(upperCaseOp, upperCaseOp);
    }
    validNumberOperators = ImmutableMap.of();
    validStringOperators = stringOperatorBuilder.build();
    validBooleanOperators = ImmutableMap.of();
    allValidOperators = allOperatorsBuilder.build();
  }

}
