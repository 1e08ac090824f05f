package com.wellerix.server.web.cmf.events;

import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.QueryBuilder;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.server.filter.AutoCompleteFilterDefinition;
import com.wellerix.server.filter.EnumFilterDefinition;
import com.wellerix.server.filter.SetFilterDefinition;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.logs.LogLevel;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryParser.QueryParser;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Access Object for events.
 */
public class EventDao {
  protected static final Logger LOG = LoggerFactory.getLogger(EventDao.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * A list of attributes that are not valid for filtering.
   */
  protected static final ImmutableSet<EventAttribute> HIDDEN_ATTRIBUTES =
      ImmutableSet.of(EventAttribute.BAD_TEST_RESULTS,
          EventAttribute.CONCERNING_TEST_RESULTS, EventAttribute.DISABLED_TEST_RESULTS,
          EventAttribute.GOOD_TEST_RESULTS, EventAttribute.UNKNOWN_TEST_RESULTS,
          EventAttribute.STACKTRACE, EventAttribute.COMMAND_ARGS, EventAttribute.COMMAND_ID,
          EventAttribute.HBASE_CANARY_TABLE_RESULTS, EventAttribute.HEALTH_TEST_RESULTS,
          EventAttribute.HOST_IDS, EventAttribute.MESSAGE_CODES, EventAttribute.PATH,
          EventAttribute.URL, EventAttribute.HBASE_CANARY_ERRORS, EventAttribute.EVENT_VERSION,
          EventAttribute.DURATION, EventAttribute.ALERT_SUPPRESSED,
          EventAttribute.ALERT_SUPPRESSION_REASON, EventAttribute.CLUSTER_ID,
          EventAttribute.CLUSTER_DISPLAY_NAME, EventAttribute.CREATE_TIMESTAMP,
          EventAttribute.HOST_IDS, EventAttribute.NEW_USER_NAME, EventAttribute.ROLE_DISPLAY_NAME,
          EventAttribute.SERVICE_DISPLAY_NAME);

  private final MgmtServiceLocator mgmtServiceLocator;
  private final ServiceHandlerRegistry shr;
  private volatile ImmutableSet<FilterDefinition> filters;

  /**
   * Constructs an EventDao.
   *
   * @param emf entity manager factory
   * @param sdp service data provider
   */
  public EventDao(EntityManagerFactory emf, ServiceDataProvider sdp) {
    this(new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry()),
        sdp.getServiceHandlerRegistry());
  }

  public EventDao(MgmtServiceLocator mgmtServiceLocator, ServiceHandlerRegistry serviceHandlerRegistry) {
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(serviceHandlerRegistry);
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.shr = serviceHandlerRegistry;
    buildFilters();
    shr.addListener(new ServiceHandlerRegistry.Listener() {
      @Override
      public void added(ServiceHandler sh) {
        buildFilters();
      }

      @Override
      public void removed(ServiceHandler sh) {
        buildFilters();
      }
    });
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void buildFilters() {
    ImmutableSet.Builder<FilterDefinition> b = ImmutableSet.builder();
    for (EventAttribute attribute : EventAttribute.values()) {
      if (HIDDEN_ATTRIBUTES.contains(attribute)) {
        continue;
      }
      FilterDefinition fd;
      if (attribute.getFieldType() == EventAttribute.AttributeFieldType.LONG) {
        fd =
            new EventAttributeFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                CompareType.forNumber());
      } else {
        switch (attribute) {
          case CATEGORY:
            fd =
                new EnumFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    EventAttributeFilterDefinition.FOR_UNORDERED_ENUMS_OR_SETS,
                    EventCategory.values());
            break;

          case SEVERITY:
            fd =
                new EnumFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    CompareType.forNumber(), EventSeverity.values());
            break;
          case LOG_LEVEL:
            fd =
                new EnumFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    CompareType.forNumber(), LogLevel.values());
            break;
          case EVENTCODE:
            fd =
                new EnumFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    EventAttributeFilterDefinition.FOR_UNORDERED_ENUMS_OR_SETS,
                    EventCode.values());
            break;

          // TODO: do we need to escape attribute.name() here?
          case CLUSTER:
          case HOSTS:
          case NAMESERVICE:
          case RACK_ID:
          case ROLE:
          case SERVICE:
          case USER:
            URI uri = null;
            try {
              uri = new URI(CmfPath.Events.buildTypeaheadUrl(attribute));
            } catch (URISyntaxException ex) {
              LOG.error("Failed to construct URI for " + attribute + " filter definition.", ex);
            }
            // standard text attributes only have contains queries, all others only have eq
            fd =
                new AutoCompleteFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    STANDARD_FILTERS.containsKey(attribute)
                        ? EventAttributeFilterDefinition.JUST_CONTAINS
                        : EventAttributeFilterDefinition.JUST_EQ_WITH_OR, uri);
            break;
          case ROLE_TYPE:
            fd =
                new SetFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    EventAttributeFilterDefinition.FOR_UNORDERED_ENUMS_OR_SETS,
                    shr.getAllRoleTypes());
            break;
          case SERVICE_TYPE:
            fd =
                new SetFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    EventAttributeFilterDefinition.FOR_UNORDERED_ENUMS_OR_SETS,
                    shr.getAllServiceTypes());
            break;
          case MONITOR_STARTUP:
            fd =
                new SetFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    EventAttributeFilterDefinition.JUST_EQ, BOOLEAN_VALUES);
            break;
          case ALERT:
            fd =
                new EnumFilterDefinition(attribute.geti18nLabel(), // name
                    attribute.name(),   // property name
                    EventAttributeFilterDefinition.JUST_EQ_WITH_OR, // compare type
                    AlertFilterValues.values()); // enum values
            break;
          case COMMAND_STATUS:
            fd =
                new EnumFilterDefinition(attribute.geti18nLabel(), // name
                    attribute.name(),   // property name
                    EventAttributeFilterDefinition.JUST_EQ_WITH_OR, // compare type
                    CommandStatus.values()); // enum values
            break;
          case COMMAND_RESULT:
            fd =
                new EventAttributeFilterDefinition(attribute.geti18nLabel(), // name
                    attribute.name(), // property name
                    EventAttributeFilterDefinition.JUST_CONTAINS); // compare type
            break;
          case HEALTH_TEST_NAME:
            fd = new SetFilterDefinition(attribute.geti18nLabel(),
                attribute.name(), EventAttributeFilterDefinition.FOR_UNORDERED_ENUMS_OR_SETS,
                AllTestDescriptors.getName2Test().keySet());
            break;
          default:
            fd =
                new EventAttributeFilterDefinition(attribute.geti18nLabel(), attribute.name(),
                    getCompareTypes(attribute));
            break;
        }
      }
      b.add(fd);
    }
    this.filters = b.build();
  }

  /**
   * Adjusts the given filter for a user without global read authority.
   *
   * The user can "read" the events for the passed in clusters. The passed in filter could be
   * viewing a different set of clusters which we need to avoid.
   *
   * If an existing cluster filter overlaps the allowed clusters, that filter is narrowed in place
   * and the passed in filters are returned; otherwise a new collection with an added cluster
   * filter is returned.
   */
  private Collection<Filter> adjustFilterForUserWithoutGlobalRead(Collection<Filter> filters,
      List<String> clusterNames) {
    // check if there is an existing filter for in place for clusters. if so, change otherwise
    // return a new one
    if (adjustedExistingClusterNameFilter(filters, clusterNames)) {
      return filters;
    }
    List<Filter> newFilters = Lists.newArrayListWithCapacity(filters.size() + 1);
    newFilters.addAll(filters);
    newFilters.add(
        new Filter(CLUSTER_PROP_NAME, CompareType.EQ, clusterNames));
    return newFilters;
  }

  private boolean adjustedExistingClusterNameFilter(Collection<Filter> filters,
      Collection<String> allowedClusterNames) {
    for (Filter f : filters) {
      if (CLUSTER_PROP_NAME.equals(f.getPropertyName())) {
        // Intersect the allowed clusters and the clusters in the filter
        Collection<String> intersection =
            CollectionUtils.intersection(allowedClusterNames, f.getValues());
        if (CollectionUtils.isEmpty(intersection)) {
          // This filter has list of clusters which, inspite of intersection, end up empty.
          // We'll ignore it and add our own later.
          continue;
        }

        f.setValues(Lists.newArrayList(intersection));
        return true;
      }
    }
    return false;
  }

  private List<String> getClusterNames(CmfEntityManager cmfEM) {
    List<DbCluster> clusters = cmfEM.findAllClusters();
    List<String> clusterNames = Lists.newArrayListWithExpectedSize(clusters.size());
    for (DbCluster cluster : clusters) {
      clusterNames.add(cluster.getName());
    }
    return clusterNames;
  }

  private List<CompareType> getCompareTypes(EventAttribute attribute) {
    // Standard text fields only have contains search (see STANDARD_FILTERS)
    if (STANDARD_FILTERS.containsKey(attribute)) {
      return EventAttributeFilterDefinition.JUST_CONTAINS;
    }
    // orrable attributes accept several values
    return attribute.isOrrable() ?
        EventAttributeFilterDefinition.JUST_EQ_WITH_OR : EventAttributeFilterDefinition.JUST_EQ;

  }

  public Set<FilterDefinition> eventFilters() {
    return filters;
  }

  /**
   * Finds events where creation time falls in the specified interval.
   *
   * @param filters the filter defining the event set, {@code null} for no filtering
   * @param startTime start date or {@code null} for unlimited
   * @param endTime end date or {@code null} for unlimited
   * @param offset the offset to being returning events on the page
   * @param limit the standard limit to the number of events returned
   * @return a matching set of events in the interval, shorter than limit
   * @throws MessageException for problem with filter data
   * @throws IOException for problem talking with the event store
   * @throws MgmtServiceLocatorException for problem talking with the event store
   */
  public List<Event> findEvents(Collection<Filter> filters, Long startTime, Long endTime,
      Integer offset, Integer limit) throws IOException, MgmtServiceLocatorException {
    return findEvents(null, filters, startTime, endTime, offset, limit);
  }

  private final Histogram eventServerQuery = Metrics
      .newHistogram(EventDao.class, "eventServerQuery");

  /**
   * Same as {@link #findEvents(java.util.Collection, java.lang.Long, java.lang.Long,
   * java.lang.Integer, java.lang.Integer) } except allows passing in an entity manager.
   *
   * @param cmfEM the entity manager to use to talk with the database (if this query will
   * result in database access) or {@code null} if this should not talk to the database used.
   * @param filters the filter defining the event set, {@code null} for no filtering
   * @param startTime start date or {@code null} for unlimited
   * @param endTime end date or {@code null} for unlimited
   * @param offset the offset to being returning events on the page
   * @param limit the standard limit to the number of events returned
   * @return a matching set of events in the interval, shorter than limit
   * @throws MessageException for problem with filter data
   * @throws IOException for problem talking with the event store
   * @throws MgmtServiceLocatorException for problem talking with the event store
   */
  public List<Event> findEvents(CmfEntityManager cmfEM, Collection<Filter> filters, Long startTime,
      Long endTime, Integer offset, Integer limit) throws MessageException, IOException,
      MgmtServiceLocatorException {

    EventStoreQueryAPI proxy = mgmtServiceLocator.getEventStoreQueryProxy();
    try {
      QueryBuilder b =
          new QueryBuilder().setCreateInterval(startTime, endTime)
              .setFirstResultIndex(offset).setMaxResults(limit).setTimeSortedDescending(true);

      // If the user doesn't have global authority we need to ensure that they don't circumvent our
      // authorization by using a filter to view data from other clusters.
      if (filters == null) {
        filters = ImmutableList.of();
      }
      boolean hasGlobalAuthority = CurrentUser.hasGlobalAuthority("ROLE_USER");
      if (!hasGlobalAuthority) {
        // Without an entity manager the clusters the user may read can't be looked up, so none are.
        List<String> clusterNames =
            cmfEM == null ? ImmutableList.<String>of() : getClusterNames(cmfEM);
        if (clusterNames.isEmpty()) {
          return ImmutableList.of();
        }
        filters = adjustFilterForUserWithoutGlobalRead(filters, clusterNames);
      }

      for (Filter f : filters) {
        b.addSubQuery(filterToQuery(f, cmfEM), QueryBuilder.Operator.AND);
      }
      EventQuery query = b.build();
      Instant start = Instant.now();
      EventStoreQueryAPI.QueryResult result = proxy.doQuery(query);
      Duration d = new Duration(start, null);
      eventServerQuery.update(d.getMillis());
      return result.getEvents();
    } finally {
      try {
        proxy.closeQueryAPI();
      } catch (IOException ex) {
        LOG.error("Failed to close query API.", ex);
      }
    }
  }

  //
  // Filters
  //

  private static final StringToEnumConverter EVENT_SEVERITY_CONVERTER =
      new StringToEnumConverter() {
        @Override
        public Enum<?> convertToEnum(String s) {
          return EventSeverity.valueOf(s);
        }
      };

  private static final StringToEnumConverter LOG_LEVEL_CONVERTER =
      new StringToEnumConverter() {
        @Override
        public Enum<?> convertToEnum(String s) {
          return LogLevel.valueOf(s);
        }
      };

  private QueryBuilder filterToQuery(Filter f, CmfEntityManager cmfEM) {
    EventAttribute attr = EventAttribute.valueOf(f.getPropertyName());
    // Some enumerations attributes should be handled a bit specially since the filter has nothing
    // to help us.
    if (ORDERED_ENUM_FILTERS.containsKey(attr)) {
      OrderedEnumInfo fInfo = ORDERED_ENUM_FILTERS.get(attr);
      return orderedEnumFilterToQuery(f, fInfo.stringValues, fInfo.converter, fInfo.attr);
    }

    // An unordered filter with allowed values
    if (UNORDERED_ENUM_AND_SET_FILTERS.containsKey(attr)) {
      @SuppressWarnings("rawtypes")
      Collection<String> values = UNORDERED_ENUM_AND_SET_FILTERS.get(attr);
      return unorderedEnumOrSetFilterToQuery(f, values);
    }

    // The service type filter
    if (EventAttribute.SERVICE_TYPE.equals(attr)) {
      return unorderedEnumOrSetFilterToQuery(f, shr.getAllServiceTypes());
    }

    // The role type filter
    if (EventAttribute.ROLE_TYPE.equals(attr)) {
      return unorderedEnumOrSetFilterToQuery(f, shr.getAllRoleTypes());
    }

    // The health test name filter
    if (EventAttribute.HEALTH_TEST_NAME.equals(attr)) {
      return unorderedEnumOrSetFilterToQuery(f, AllTestDescriptors.getName2Test().keySet());
    }

    // Attributes analyzed as standard text fields
    if (STANDARD_FILTERS.containsKey(attr)) {
      String fieldName = STANDARD_FILTERS.get(attr);
      return standardAnalyzedFieldFilterToQuery(fieldName, f);
    }

    // These attributes also match their related id or display name attributes.
    switch (attr) {
      case CLUSTER:
        return clusterFilterToQuery(f, cmfEM);
      case HOSTS:
        return hostsFilterToQuery(f);
      case ROLE:
        return roleFilterToQuery(f);
      case SERVICE:
        return serviceFilterToQuery(f);
      case USER:
        return userFilterToQuery(f);
      case ALERT:
        return alertFilterToQuery(f);
    }

    // If we haven't caught them above, we'll catch the numeric and text generics here.
    switch (attr.getFieldType()) {
      case LONG:
        return genericLongFieldTypeQuery(f, attr);
      default:
        return genericStringFieldTypeQuery(f, attr, cmfEM);
    }
  }


  private QueryBuilder unorderedEnumOrSetFilterToQuery(Filter f,
      Collection<String> stringValues) {
    QueryBuilder result = new QueryBuilder();
    List<String> valuesToInclude = null;
    switch (f.getCompareType()) {
      case EQ_WITH_OR:
        valuesToInclude = f.getValues();
        break;
      case NE:
        valuesToInclude = Lists.newArrayList();
        Set<String> valuesToExclude = Sets.newHashSet(f.getValues());
        for (String value : stringValues) {
          if (!valuesToExclude.contains(value)) {
            valuesToInclude.add(value);
          }
        }
        break;
      default:
        throw new IllegalArgumentException("Unexpected CompareType " + f.getCompareType() +
            "; expected EQ_WITH_OR or NE");
    }
    for (String value : valuesToInclude) {
      result.addTermClause(f.getPropertyName(), QueryParser.escape(value),
          QueryBuilder.Operator.OR);
    }
    return result;
  }

  private QueryBuilder standardAnalyzedFieldFilterToQuery(String fieldName, Filter f) {
    return new QueryBuilder().addKeywordClause(fieldName, f.getValues(),
        QueryBuilder.Operator.OR);
  }

  private QueryBuilder userFilterToQuery(Filter f) {
    QueryBuilder result = new QueryBuilder();
    for (String value : f.getValues()) {
      result.addPhraseQuery(EventAttribute.USER, value, QueryBuilder.Operator.OR);
      result.addPhraseQuery(EventAttribute.NEW_USER_NAME, value, QueryBuilder.Operator.OR);
    }
    return result;
  }

  public enum AlertFilterValues {
    YES,
    NO,
    SUPPRESSED
  }

  private QueryBuilder alertFilterToQuery(Filter f) {
    QueryBuilder result = new QueryBuilder();
    for (String value : f.getValues()) {
      QueryBuilder component = new QueryBuilder();
      switch (AlertFilterValues.valueOf(value)) {
        case YES:
          component.addTermClause(EventAttribute.ALERT, Boolean.toString(true), QueryBuilder.Operator.AND);
          break;
        case NO:
          component.addTermClause(EventAttribute.ALERT, Boolean.toString(false), QueryBuilder.Operator.AND);
          component.addTermClause(EventAttribute.ALERT_SUPPRESSED,
              Boolean.toString(false), QueryBuilder.Operator.AND);
          break;
        case SUPPRESSED:
          component.addTermClause(EventAttribute.ALERT_SUPPRESSED,
              Boolean.toString(true), QueryBuilder.Operator.AND);
          break;
        default:
          throw new IllegalArgumentException("Invalid value: " + value);
      }
      result.addSubQuery(component, QueryBuilder.Operator.OR);
    }
    return result;
  }

  private QueryBuilder genericLongFieldTypeQuery(Filter f, EventAttribute attr)
      throws MessageException {
    String value = Iterables.getOnlyElement(f.getValues());
    try {
      return new QueryBuilder().addNumericClause(attr, Long.parseLong(value), f.getCompareType());
    } catch (NumberFormatException e) {
      throw new MessageException(
          I18n.t("message.invalidFilterValueLong", I18n.t(attr.geti18nLabel()),
              value));
    }
  }

  private QueryBuilder genericStringFieldTypeQuery(Filter f, EventAttribute attr,
      CmfEntityManager cmfEM) {
    QueryBuilder result = new QueryBuilder();
    for (String value : f.getValues()) {
      switch(f.getCompareType()) {
        case EQ_WITH_OR:
        case EQ:
          result.addPhraseQuery(f.getPropertyName(), value, QueryBuilder.Operator.OR);
          break;
        case CONTAINS:
          result.addTermClause(f.getPropertyName(), QueryParser.escape(value),
              QueryBuilder.Operator.OR);
          break;
        default:
          THROTTLED_LOG.warn("Unexpected compare type: " + f.getCompareType());
      }
    }
    return result;
  }

  // Special treatment of CLUSTER filtering to add in the ID of the cluster, looked up by name
  // in the DB when an entity manager is available.
  private QueryBuilder clusterFilterToQuery(Filter f, CmfEntityManager cmfEM) {
    QueryBuilder result = new QueryBuilder();
    for (String value : f.getValues()) {
      // match against possible attributes referring to the name
      result.addPhraseQuery(EventAttribute.CLUSTER, value, QueryBuilder.Operator.OR);
      result.addPhraseQuery(EventAttribute.CLUSTER_ID, value, QueryBuilder.Operator.OR);
      result.addPhraseQuery(EventAttribute.CLUSTER_DISPLAY_NAME, value, QueryBuilder.Operator.OR);
      // Add in the ID if it's found
      if (cmfEM != null) {
        DbCluster cluster = cmfEM.findClusterByName(value);
        if (cluster != null) {
          result.addTermClause(EventAttribute.CLUSTER_ID,
              Long.toString(cluster.getId()), QueryBuilder.Operator.OR);
        }
      }
    }
    return result;
  }

  private QueryBuilder hostsFilterToQuery(Filter f) {
    QueryBuilder result = new QueryBuilder();
    for (String value : f.getValues()) {
      // match against possible attributes referring to the name
      result.addPhraseQuery(EventAttribute.HOSTS, value, QueryBuilder.Operator.OR);
      // match against possible attributes referring to the id
      result.addPhraseQuery(EventAttribute.HOST_IDS, value, QueryBuilder.Operator.OR);
    }
    return result;
  }

  private QueryBuilder serviceFilterToQuery(Filter f) {
    QueryBuilder result = new QueryBuilder();
    for (String value : f.getValues()) {
      result.addPhraseQuery(EventAttribute.SERVICE, value, QueryBuilder.Operator.OR);
      result.addPhraseQuery(EventAttribute.SERVICE_DISPLAY_NAME, value, QueryBuilder.Operator.OR);
    }
    return result;
  }

  private QueryBuilder roleFilterToQuery(Filter f) {
    QueryBuilder result = new QueryBuilder();
    for (String value : f.getValues()) {
      result.addPhraseQuery(EventAttribute.ROLE, value, QueryBuilder.Operator.OR);
      result.addPhraseQuery(EventAttribute.ROLE_DISPLAY_NAME, value, QueryBuilder.Operator.OR);
    }
    return result;
  }

  /**
   * A mapping of the EventAttributes that have ORDERED enum values to the StringToEnumConverters
   * for that type.
   */
  @VisibleForTesting
  static final ImmutableMap<EventAttribute, OrderedEnumInfo> ORDERED_ENUM_FILTERS =
      ImmutableMap.of(EventAttribute.SEVERITY,
          new OrderedEnumInfo(EventSeverity.STRING_VALUES, EVENT_SEVERITY_CONVERTER,
              EventAttribute.SEVERITY), EventAttribute.LOG_LEVEL,
          new OrderedEnumInfo(LogLevel.STRING_VALUES, LOG_LEVEL_CONVERTER,
              EventAttribute.LOG_LEVEL));


  private static class OrderedEnumInfo {
    final List<String> stringValues;
    final StringToEnumConverter converter;
    final EventAttribute attr;

    private OrderedEnumInfo(List<String> stringValues, StringToEnumConverter converter,
        EventAttribute attr) {
      this.stringValues = stringValues;
      this.converter = converter;
      this.attr = attr;
    }
  }

  private static final ImmutableSet<String> BOOLEAN_VALUES = ImmutableSet.of(
      Boolean.toString(true), Boolean.toString(false));
  /**
   * A mapping of unordered enums to values to allow keyword search.
   */
  @VisibleForTesting
  @SuppressWarnings({ "rawtypes" })
  static final ImmutableMap<EventAttribute, List<String>> UNORDERED_ENUM_AND_SET_FILTERS =
      ImmutableMap.of(
          EventAttribute.CATEGORY, EventCategory.STRING_VALUES,
          EventAttribute.EVENTCODE, EventCode.STRING_VALUES);

  /**
   * The list of attributes that should be matched against the standard disjunction string. Also
   * maps to the query term to query against.
   */
  private static final ImmutableMap<EventAttribute, String> STANDARD_FILTERS = ImmutableMap.of(
      EventAttribute.CONTENT, SystemTag.CATCH_ALL.getTagName(),
      EventAttribute.COMMAND_RESULT, EventAttribute.COMMAND_RESULT.name(),
      EventAttribute.ALERT_SUMMARY, EventAttribute.ALERT_SUMMARY.name(),
      EventAttribute.RACK_ID, EventAttribute.RACK_ID.name());


  /**
   * Translates an ordered enumeration filter query into a boolean disjunctive query.
   */
  private QueryBuilder orderedEnumFilterToQuery(final Filter f, List<String> options,
      final StringToEnumConverter converter, EventAttribute attribute) {
    // Why is this ok? We are supporting filtering on open-ended enums that allow for comparisons
    // of ordinality. We have to do this in a disjunctive fashion because such filtering cannot
    // be done on with a term query.
    //   + We know that the the option set is complete - confited to the enum options.
    //   + We know that the enumOptionsInOrder are in ordinal order.
    // Therefore, we can accomplish the exact semantics of the filter on this closed-set by
    // simply disjoining those terms that meet the comparison
    Predicate<String> predicate = new Predicate<String>() {
      @Override
      public boolean apply(String severity) {
        Enum<?> s = converter.convertToEnum(severity);
        Enum<?> fromFilter =
            converter.convertToEnum(Iterables.getOnlyElement(f.getValues()));
        switch (f.getCompareType()) {
          case NE:
            return s.ordinal() != fromFilter.ordinal();
          case EQ:
            return s.ordinal() == fromFilter.ordinal();
          case LT:
            return s.ordinal() < fromFilter.ordinal();
          case LTE:
            return s.ordinal() <= fromFilter.ordinal();
          case GT:
            return s.ordinal() > fromFilter.ordinal();
          case GTE:
            return s.ordinal() >= fromFilter.ordinal();
          default:
            throw new IllegalArgumentException("Unsupported filter compare type: "
                + f.getCompareType());
        }
      }
    };
    return new QueryBuilder().addTermClauseList(attribute,
        Collections2.filter(options, predicate), QueryBuilder.Operator.OR);
  }

  private interface StringToEnumConverter {
    Enum<?> convertToEnum(String s);
  }

  /**
   * Filter definition for a single event attribute.
   */
  private static class EventAttributeFilterDefinition implements FilterDefinition {
    private String displayNameKey;
    private String propertyName;
    private List<CompareType> compareTypes;
    public static List<CompareType> JUST_EQ = ImmutableList.of(CompareType.EQ);
    public static List<CompareType> JUST_EQ_WITH_OR = ImmutableList.of(CompareType.EQ_WITH_OR);
    public static List<CompareType> JUST_CONTAINS = ImmutableList.of(CompareType.CONTAINS);
    public static List<CompareType> FOR_UNORDERED_ENUMS_OR_SETS = ImmutableList.of(
        CompareType.EQ_WITH_OR, CompareType.NE);

    EventAttributeFilterDefinition(String displayNameKey, String propertyName,
        List<CompareType> compareTypes) {
      Preconditions.checkNotNull(displayNameKey);
      Preconditions.checkNotNull(propertyName);
      Preconditions.checkNotNull(compareTypes);
      this.displayNameKey = displayNameKey;
      this.propertyName = propertyName;
      this.compareTypes = compareTypes;
    }

    public String getDisplayName() {
      return I18n.t(displayNameKey);
    }

    @Override
    public String getPropertyName() {
      return propertyName;
    }

    public void setPropertyName(String propertyName) {
      this.propertyName = propertyName;
    }

    public List<CompareType> getCompareTypes() {
      return compareTypes;
    }

    public void setCompareTypes(List<CompareType> compareTypes) {
      this.compareTypes = compareTypes;
    }
  }

  //
  // Constants
  //

  /**
   * The property name in {@link Filter} that refers to the clusters attribute.
   */
  private static final String CLUSTER_PROP_NAME = "CLUSTER";

}
