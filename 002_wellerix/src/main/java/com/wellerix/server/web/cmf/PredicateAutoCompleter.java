package com.wellerix.server.web.cmf;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.handler.QueryNumberFilterHandler;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.antlr.runtime.Token;

/**
 * A common auto-completer class that supports logic for predicates.
 */
public abstract class PredicateAutoCompleter extends AutoCompleter {
  /**
   * Keys of predicatesMap are upper-cased so that token lookups are case-insensitive.
   */
  private final ImmutableMap<String, String> validBooleans;
  private final ImmutableMap<String, AvroFilterMetadata> predicatesMap;
  protected ImmutableMap<String, String> allValidOperators;
  protected ImmutableMap<String, String> validStringOperators;
  protected ImmutableMap<String, String> validNumberOperators;
  protected ImmutableMap<String, String> validBooleanOperators;
  private final ImmutableMap<String, String> predicateToSelfMap;

  /**
   * Constructs a PredicateAutoCompleter given a list of AvroFilterMetadata.
   * 
   * @param filters
   *          The filters data, which is a list of metadata AvroFilterMetadata's.
   */
  public PredicateAutoCompleter(List<AvroFilterMetadata> filters) {
    // A null filter list fails at once; an empty list gives a completer with no predicates.
    Preconditions.checkNotNull(filters);

    ImmutableMap.Builder<String, AvroFilterMetadata> predicateBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String, String> predicateToSelfMapBuilder = ImmutableMap.builder();
    for (AvroFilterMetadata filter: filters) {
      // ImmutableMap.Builder rejects duplicate keys at build time, so two filters whose names
      // differ only in case make construction throw.
      predicateBuilder.put(filter.getName().toUpperCase(), filter);
      // Keeps the original casing for display; exact duplicate names also throw when building.
      predicateToSelfMapBuilder.put(filter.getName(), filter.getName());
    }
    predicateToSelfMap = predicateToSelfMapBuilder.build();

    predicatesMap = predicateBuilder.build();
    // The operator maps are left unset here; subclasses must assign them before completions are
    // asked for, or lookups on them throw NullPointerException.
    validBooleans = ImmutableMap.of("AND", "AND", "OR", "OR");
  }

  @Override
  public List<TypeaheadCompletion> getCompletionsInternal(String query, int limit) {
    // Branches below are tried in order: predicate names, AND/OR, operators for a field, values
    // after an operator, then AND/OR after a value.
    TokenInfo info = getTokenInfo(query);

    if (info.tokens.size() == 0) {
      // If there exist no tokens, we return the list of predicates.
      return getFullCompletions(query, predicateToSelfMap);
    } else if (info.oneBack == null) {
      // Return the filters if there exists one token, this token
      // potentially is partially done.
      return getPartialCompletions(info.current, predicateToSelfMap, query);
    } else if (validBooleans.containsKey((info.oneBack.getText().toUpperCase()))) {
      // Return the filters if the last completed token is AND/OR.
      return getCompletions(info.current, predicateToSelfMap, query);
    } else if (predicatesMap.containsKey(info.oneBack.getText().toUpperCase())) {
      // Return the comparisons depending on the type of the field.
      AvroFilterMetadata metadata = predicatesMap.get(info.oneBack.getText().toUpperCase());

      // BYTES and MILLISECONDS fields are compared like numbers.
      if (metadata.getFilterType().equals(AvroFilterType.NUMBER)
          || metadata.getFilterType().equals(AvroFilterType.BYTES)
          || metadata.getFilterType().equals(AvroFilterType.MILLISECONDS)) {
        return getCompletions(info.current, validNumberOperators, query);
      } else if (metadata.getFilterType().equals(AvroFilterType.STRING)) {
        return getCompletions(info.current, validStringOperators, query);
      } else {
        // Any other filter type, including BYTES_PER_SECOND, is offered the boolean operators.
        return getCompletions(info.current, validBooleanOperators, query);
      }

    } else if (allValidOperators.containsKey(info.oneBack.getText().toUpperCase())
        && !info.oneBack.getText().equalsIgnoreCase(Comparator.RLIKE.toString())) {
      // The previous token is a valid operator. But if the comparison is an RLIKE, don't return value completions.
      return getValueTypeahead(info.twoBack, info.current, query);
    } else if (info.twoBack != null && (allValidOperators.containsKey(info.twoBack.getText().toUpperCase()))) {
      // If two tokens back is an operator, a value was given; suggest AND/OR next.
      return getCompletions(info.current, validBooleans, query);
    } else {
      // Returns a mutable empty list when the token sequence fits none of the patterns.
      return Lists.newArrayList();
    }
  }

  /**
   * Helper method to obtain a list of typeahead completions for valid values on a partial line.
   * 
   * @param twoBack
   *        The token two tokens back from the partial token
   * @param currentToken
   *        The current partial token
   * @param query
   *        The query that we're getting completions for. 
   * @return The list of typeaheads for the partial token
   */
  private final List<TypeaheadCompletion> getValueTypeahead(Token twoBack, Token currentToken, String query) {
    // Nothing is two back, which is weird.
    if (twoBack == null) {
      // Returns empty when there is no predicate two tokens back to look up.
      return ImmutableList.of();
    }

    // The token two back is expected to be the predicate name, as in "name = val".
    AvroFilterMetadata metadata = predicatesMap.get(twoBack.getText().toUpperCase());
    if (metadata == null) {
      return ImmutableList.of();
    }

    Map<String, String> validValuesMap = Maps.newHashMap();
    for (String value: metadata.getValidValues()) {
      validValuesMap.put(value, value);
    }

    // Unit suggestions are added only when the filter lists no valid values of its own; other
    // types with no values get no suggestions.
    if (metadata.getValidValues().isEmpty()) {
      List<String> typeaheadValues = Lists.newArrayList();
      if (metadata.getFilterType().equals(AvroFilterType.BYTES)) {
        typeaheadValues = QueryNumberFilterHandler.getTypeaheadValidValues(QueryNumberFilterHandler.Format.BYTES);
      } else if (metadata.getFilterType().equals(AvroFilterType.MILLISECONDS)) {
        typeaheadValues = QueryNumberFilterHandler.getTypeaheadValidValues(QueryNumberFilterHandler.Format.MILLISECONDS);
      } else if (metadata.getFilterType().equals(AvroFilterType.BYTES_PER_SECOND)) {
        typeaheadValues = QueryNumberFilterHandler.getTypeaheadValidValues(QueryNumberFilterHandler.Format.BYTES_PER_SECOND);
      }
      for (String typeahead: typeaheadValues) {
        validValuesMap.put(typeahead, typeahead);
      }
    }

    return getCompletions(currentToken, validValuesMap, query);
  }
}
