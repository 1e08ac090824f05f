/*
 * Builds the operator lists that predicate auto-completion checks against, one instance at a time.
 * It covers the comparators supported by each of the string, number and boolean filter handlers,
 * plus every Comparator value. Each comparator's text is upper-cased and stored as a key mapped to
 * itself.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.handler.QueryBooleanFilterHandler;
import com.wellerix.cmf.tsquery.handler.QueryNumberFilterHandler;
import com.wellerix.cmf.tsquery.handler.QueryStringFilterHandler;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.google.common.collect.ImmutableMap;

import java.util.List;

public class FilterPredicateAutoCompleter extends PredicateAutoCompleter {

  public FilterPredicateAutoCompleter(List<AvroFilterMetadata> filterInfos) {
    // The superclass constructor runs before any operator map below is assigned, so nothing it
    // does can see them.
    super(filterInfos);
    
    ImmutableMap.Builder<String,String> allOperatorsBuilder = ImmutableMap.builder();
    
    ImmutableMap.Builder<String,String> stringOperatorBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String,String> numberOperatorsBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String,String> booleanOperatorsBuilder = ImmutableMap.builder();

    // Guava's ImmutableMap.Builder.build() throws IllegalArgumentException on duplicate keys, so
    // two comparators whose text upper-cases to the same string would make construction fail.
    for (com.wellerix.cmf.tsquery.Comparator o :
        QueryStringFilterHandler.getSupportedFilterOps()) {
      String str = o.getComparator().toUpperCase();
      stringOperatorBuilder.put(str, str);
    }
    for (com.wellerix.cmf.tsquery.Comparator o :
        QueryNumberFilterHandler.getSupportedFilterOps()) {
      String str = o.getComparator().toUpperCase();
      numberOperatorsBuilder.put(str, str);
    }
    for (com.wellerix.cmf.tsquery.Comparator o :
        QueryBooleanFilterHandler.getSupportedFilterOps()) {
      String str = o.getComparator().toUpperCase();
      booleanOperatorsBuilder.put(str, str);
    }
    for (com.wellerix.cmf.tsquery.Comparator o : com.wellerix.cmf.tsquery.Comparator.values()) {
      String str = o.getComparator().toUpperCase();
      allOperatorsBuilder.put(str, str);
    }
    
    // Each map is immutable once built; these four fields are not declared in this class and come
    // from PredicateAutoCompleter.
    this.validNumberOperators = numberOperatorsBuilder.build();
    this.validStringOperators = stringOperatorBuilder.build();
    this.validBooleanOperators = booleanOperatorsBuilder.build();
    this.allValidOperators = allOperatorsBuilder.build();
  }
}
