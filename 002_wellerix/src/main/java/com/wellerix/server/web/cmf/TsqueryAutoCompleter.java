/*
 * Suggests completions for a tsquery string by scanning its tokens from the end to find the last
 * statement's FROM and WHERE and the last ';'. Only the text after the chosen point is handed to a
 * specialised completer. The WHERE clause goes to an Impala, YARN or entity predicate completer,
 * chosen by the table named after FROM. Text after FROM goes to a table completer, and anything
 * else goes to a select completer. Sub-completer suggestions are relative to that tail, so the
 * skipped prefix is prepended to each one and its cursor shifted. The entity filter list is built
 * once in the static block and shared by all instances.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.tsquery.QuerySpec;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmf.charts.LocaleToMetricTypeaheadMap;
import com.wellerix.server.web.cmf.impala.components.ImpalaDao;
import com.wellerix.server.web.cmf.yarn.components.YarnDao;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.antlr.runtime.Token;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides autocomplete suggestions for tsquery.
 */
public class TsqueryAutoCompleter extends AutoCompleter {

  /** Logger to use for this class. */
  protected static final Logger LOG = 
    LoggerFactory.getLogger(TsqueryAutoCompleter.class);
  /**
   * Wraps LOG with a five-minute duration; it is used for the predicate-loading error in the
   * constructor.
   */
  protected static final Logger THROTTLING_LOGGER = 
    new ThrottlingLogger(LOG, Duration.standardMinutes(5));
  /** The string "WHERE", all caps */
  public static final String WHERE = "WHERE";
  /** The string "SELECT", all caps */
  public static final String SELECT = "SELECT";
  /** The string "FROM", all caps */
  public static final String FROM = "FROM";
  /**
   * Entity predicate filters built once in the static block and shared by every instance; the list
   * is immutable after class initialization.
   */
  private static final List<AvroFilterMetadata> filterMetadata;

  static {
    ImmutableList.Builder<AvroFilterMetadata> filterMetadataBuilder =
        ImmutableList.builder();
    // Each of the five fixed filters gets a fresh builder, because a Guava ImmutableList.Builder
    // cannot be cleared after build.
    ImmutableList.Builder<String> validValues = ImmutableList.builder();
    for (TimeSeriesEntityType role : TimeSeriesEntityType.getRoleTypes()) {
      validValues.add(role.getAssociatedRoleType());
    }
    filterMetadataBuilder.add(AvroFilterMetadata.newBuilder().setDescription("")
        .setDisplayName("").setFilterType(AvroFilterType.STRING).setName("roleType")
        .setValidValues(validValues.build()).setSupportsHistograms(true).build());

    validValues = ImmutableList.builder();
    // Only long-lived category types are offered as values for the category filter.
    for (TimeSeriesEntityType categoryEntityType : TimeSeriesEntityType.getCategoryTypes()) {
      if (categoryEntityType.isLongLived()) {
        validValues.add(categoryEntityType.getCategory());
      }
    }
    filterMetadataBuilder.add(AvroFilterMetadata.newBuilder().setDescription("")
        .setDisplayName("").setFilterType(AvroFilterType.STRING).setName("category")
        .setValidValues(validValues.build()).setSupportsHistograms(true).build());

    validValues = ImmutableList.builder();
    for (TimeSeriesEntityType service : TimeSeriesEntityType.getServiceTypes()) {
      validValues.add(service.getAssociatedServiceType());
    }
    filterMetadataBuilder.add(AvroFilterMetadata.newBuilder().setDescription("")
        .setDisplayName("").setFilterType(AvroFilterType.STRING).setName("serviceType")
        .setValidValues(validValues.build()).setSupportsHistograms(true).build());

    validValues = ImmutableList.builder();
    for (RoleState state : RoleState.values()) {
      validValues.add(state.name());
    }
    filterMetadataBuilder.add(AvroFilterMetadata.newBuilder().setDescription("")
        .setDisplayName("").setFilterType(AvroFilterType.STRING).setName("roleState")
        .setValidValues(validValues.build()).setSupportsHistograms(true).build());

    validValues = ImmutableList.builder();
    for (ServiceState state : ServiceState.values()) {
      validValues.add(state.name());
    }
    filterMetadataBuilder.add(AvroFilterMetadata.newBuilder().setDescription("")
        .setDisplayName("").setFilterType(AvroFilterType.STRING).setName("serviceState")
        .setValidValues(validValues.build()).setSupportsHistograms(true).build());

    // Every other non-hidden attribute becomes a free-text STRING filter with no suggested values;
    // the excluded ones are either covered by the five filters above or not offered at all, as
    // with cluster id.
    for (TimeSeriesAttribute attribute : TimeSeriesAttribute.getAllAttributes()) {
      if (!attribute.equals(MonitoringTypes.CATEGORY_ATTRIBUTE) &&
          !attribute.equals(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE) &&
          !attribute.equals(MonitoringTypes.ROLE_TYPE_ATTRIBUTE) &&
          !attribute.equals(MonitoringTypes.ROLE_STATE_ATTRIBUTE) &&
          !attribute.equals(MonitoringTypes.SERVICE_STATE_ATTRIBUTE) &&
          !attribute.equals(MonitoringTypes.CLUSTER_ID_ATTRIBUTE) &&
          !attribute.isHidden()) {
        // all remaining attributes are offered as STRING filters.
        filterMetadataBuilder.add(AvroFilterMetadata.newBuilder().setDescription("")
            .setDisplayName("").setFilterType(AvroFilterType.STRING)
            .setName(attribute.toString()).setValidValues(ImmutableList.<String>of())
            .setSupportsHistograms(true).build());
      }
    }
    filterMetadata = filterMetadataBuilder.build();

    // sanity check: no duplicate names
    Set<String> names = Sets.newHashSet();
    for (AvroFilterMetadata metadata : filterMetadata) {
      // A repeated filter name throws IllegalStateException here, which aborts initialization of
      // the class.
      Preconditions.checkState(!names.contains(metadata.getName()));
      names.add(metadata.getName());
    }
  }

  private final SelectAutoCompleter selectAutoCompleter;
  private final PredicateAutoCompleter entityPredicateAutoCompleter;
  /**
   * Null when loading its predicates failed in the constructor; WHERE completion for Impala tables
   * then returns an empty list.
   */
  private final AutoCompleter impalaPredicateAutoCompleter;
  /**
   * Null when loading its predicates failed in the constructor; WHERE completion for YARN tables
   * then returns an empty list.
   */
  private final AutoCompleter yarnPredicateAutoCompleter;
  private final AutoCompleter fromAutoCompleter;

  public TsqueryAutoCompleter(LocaleToMetricTypeaheadMap typeaheadMap,
      ImpalaDao impalaDao, YarnDao yarnDao) {
    Preconditions.checkNotNull(typeaheadMap);
    Preconditions.checkNotNull(impalaDao);
    Preconditions.checkNotNull(yarnDao);

    // Impala and YARN filter metadata are fetched for the locale that is current when this
    // constructor runs.
    selectAutoCompleter = new SelectAutoCompleter(typeaheadMap,
        impalaDao.getFilterMetadata(I18n.getLocale().toString()),
        yarnDao.getFilterMetadata(I18n.getLocale().toString()));
    entityPredicateAutoCompleter =
        new TsqueryPredicateAutoCompleter(filterMetadata);
    AutoCompleter tempImpalaAutoCompleter = null;
    AutoCompleter tempYarnAutoCompleter = null;
    // Both completers are fetched inside one try block, so if the Impala call throws, the YARN
    // call is never attempted and both stay null.
    try {
      tempImpalaAutoCompleter = impalaDao.getAndUpdateAutoCompleter(
          I18n.getLocale().toString());
      tempYarnAutoCompleter = yarnDao.getAndUpdateAutoCompleter(
          I18n.getLocale().toString());
    } catch (MgmtServiceLocatorException e) {
      // ignored; the predicate completers stay null.
    } catch (Exception e) {
      // Any other failure is logged, and as with the locator exception, the constructor still
      // succeeds with the unset completers left null.
      THROTTLING_LOGGER.error("Error getting predicates", e);
    }
    impalaPredicateAutoCompleter = tempImpalaAutoCompleter;
    yarnPredicateAutoCompleter = tempYarnAutoCompleter;
    fromAutoCompleter = new FromAutoCompleter();
  }

  @Override
  public List<TypeaheadCompletion> getCompletionsInternal(String query,
                                                          int limit) {
    TokenInfo info = getTokenInfo(query);

    // figure out where the WHERE clause starts
    int indexAfterWhere = -1;
    int indexAfterSemicolon = -1;
    int indexAfterFrom = -1;
    boolean isImpalaTable = false;
    boolean isYarnTable = false;
    // Scanning backwards stops at the first ';' found, so FROM and WHERE offsets come only from
    // the last statement.
    for (int i = info.tokens.size() - 1; i >= 0; i--) {
      Token token = info.tokens.get(i);
      // token type 42: ';', 17: FROM, 45: WHERE
      if (token.getType() == 42) {
        // need to search the list in reverse because if there are multiple
        // Tsqueries, some may not have WHERE clauses and they will have defaulted
        // to the non-reverse
        indexAfterSemicolon = info.tokens.get(i).getCharPositionInLine() + 1;
        // multiple tsqueries, break fast
        break;
      } else if (token.getType() == 17) {
        // The offset points just past the keyword: for 'SELECT x FROM', FROM sits at 9, so this
        // gives 9 + 4 = 13.
        indexAfterFrom = info.tokens.get(i).getCharPositionInLine()
            + FROM.length();
        // The token after FROM, if there is one, names the table and decides which predicate
        // completer handles the WHERE clause; the match ignores case.
        if (info.tokens.size() > i + 1) {
          String text = info.tokens.get(i + 1).getText();
          isImpalaTable = text.equalsIgnoreCase(QuerySpec.TsqueryTable.IMPALA_QUERIES.toString()) ||
            text.equalsIgnoreCase(QuerySpec.TsqueryTable.IMPALA_QUERY_DETAILS.toString());
          isYarnTable = text.equalsIgnoreCase(QuerySpec.TsqueryTable.YARN_APPLICATIONS.toString());
        }
      } else if (token.getType() == 45) {
        indexAfterWhere = info.tokens.get(i).getCharPositionInLine()
            + WHERE.length();
      }
    }

    // WHERE takes priority over FROM, and an offset equal to the query length means nothing
    // follows the keyword, e.g. 'SELECT x WHERE' gives 9 + 5 = 14, equal to its length, so
    // completion falls through.
    if (indexAfterWhere != -1 && indexAfterWhere < query.length()) {
      AutoCompleter autoCompleterToUse = null;
      if (isImpalaTable) {
        autoCompleterToUse = impalaPredicateAutoCompleter;
      } else if (isYarnTable) {
        autoCompleterToUse = yarnPredicateAutoCompleter;
      } else {
        autoCompleterToUse = entityPredicateAutoCompleter;
      }
      if (autoCompleterToUse == null) {
        // it's possible we couldn't figure out what these predicates should be.
        // TODO: have this show an error? doing so might be a bit excessive
        return Lists.newArrayList();
      }
      return getCompletionsAndPrepend(query, indexAfterWhere, limit,
          autoCompleterToUse);
    } else if (indexAfterFrom != -1 && indexAfterFrom < query.length()) {
      return getCompletionsAndPrepend(query, indexAfterFrom, limit,
          fromAutoCompleter);
    } else if (indexAfterSemicolon != -1) {
      return getCompletionsAndPrepend(query, indexAfterSemicolon, limit,
          selectAutoCompleter);
    } else {
      // A single statement with no usable FROM or WHERE text is completed as a whole, with the
      // cursor at its end.
      return selectAutoCompleter.getCompletions(query, query.length(), limit);
    }
  }

  /**
   * Completes only the text from index onward, with the cursor at its end, then prepends the
   * cut-off prefix to every suggestion. prependString also shifts each cursor by the prefix
   * length, so a prefix of 13 characters and a cursor of 4 gives 17 in the full query.
   */
  private List<TypeaheadCompletion> getCompletionsAndPrepend(String query,
      int index, int limit, AutoCompleter autoCompleter) {
    String newQuery = query.substring(index);
    List<TypeaheadCompletion> completions =
        autoCompleter.getCompletions(newQuery, newQuery.length(), limit);
    String firstPartOfQuery = query.substring(0, index);
    for (TypeaheadCompletion completion : completions) {
      completion.getValue().prependString(firstPartOfQuery);
    }
    return completions;
  }
}
