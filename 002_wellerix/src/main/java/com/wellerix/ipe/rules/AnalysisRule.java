package com.wellerix.ipe.rules;

import java.util.List;
import java.util.Map;

/**
 * A rule that derives attributes of a work item from its details (an Impala query's runtime
 * profile, a YARN application's details).
 *
 * @param <T> the type of the details the rule reads
 */
public interface AnalysisRule<T> {

  /** The attributes that the rule may produce. */
  List<AttributeMetadata> getFilterMetadata();

  /**
   * Derives the attributes from the details: attribute name to value, as a string. Attributes
   * that the details don't allow to work out are left out.
   */
  Map<String, String> process(T input);
}
