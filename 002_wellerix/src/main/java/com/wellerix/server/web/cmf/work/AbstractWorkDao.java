package com.wellerix.server.web.cmf.work;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.MonitoringParams.WorkListSetting;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.MgmtServiceNotRunningException;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.AutoCompleter;
import com.wellerix.server.web.cmf.FilterPredicateAutoCompleter;
import com.wellerix.server.web.cmf.TypeaheadCompletion;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for easy creation of DAOs to query work data from the
 * CMON firehose to support UI pages.  Provider interface to support HQL like filtering to sort/page per UI requests.
 *
 */
public abstract class AbstractWorkDao<T> {

  protected final static Logger LOG = LoggerFactory.getLogger(AbstractWorkDao.class);
  protected static final Logger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(5));

  /**
   * Read once at class load from a system property, defaulting to 25; a non-numeric value makes
   * class initialization fail with NumberFormatException. The same count is used for both top and
   * bottom histogram items.
   */
  private static final int NUM_TOP_ITEMS_IN_HISTOGRAM = Integer.parseInt(System.getProperty(
      "com.wellerix.server.web.cmf.work.AbstractWorkDao.NUM_TOP_ITEMS_IN_HISTOGRAM", Integer.toString(25)));

  /**
   * Passed as the continuation when no continuation applies, such as executing-work perfect beast
   * requests.
   */
  protected static final String NO_CONTINUATION = null;
  /**
   * Keys and defaults for the name=N parameters that getIntParamFromFilter reads out of a perfect
   * beast filter.
   */
  protected static final int DEFAULT_CONTINUATION_COUNT = 3;
  protected static final int DEFAULT_EMPTY_RESPONSE_COUNT = 0;
  protected static final String CONTINUATION_COUNT = "continuationCount";
  protected static final String CURRENT_CONTINUATION = "currentContinuation";
  protected static final String EMPTY_RESPONSE_COUNT = "emptyResponseCount";
  protected static final String WORK_ITEM_COUNT = "workCount";

  protected final CurrentUserManager currentUserMgr;
  protected final DatabaseExecutor databaseExecutor;
  protected final MgmtServiceLocator mgmtServiceLocator;

  protected final NozzleType nozzleType;

  private final ParamSpec<MonitoringParams.WorkListSetting> userVisibilityParam;
  private final ParamSpec<MonitoringParams.WorkListSetting> adminVisibilityParam;
  // Once we find the meta data we can cache and use to determine what filters should be displayed
  private volatile ImmutableList<AvroFilterMetadata> filterMetadata;
  // AutoCompleter used for drilldown
  private volatile AutoCompleter autoCompleter;
  // To help manage the time we get the metadata
  private volatile Instant lastTimeGotFilterMetadata;
  // If we fetched the metadata and it's more than this time, go ahead and fetch it again
  private static final Duration AUTO_COMPLETER_REFRESH = Duration.standardMinutes(5);

  protected AbstractWorkDao(CurrentUserManager currentUserMgr,
      DatabaseExecutor databaseExecutor,
      MgmtServiceLocator mgmtServiceLocator,
      NozzleType nozzleType,
      ParamSpec<MonitoringParams.WorkListSetting> userVisibilityParam,
      ParamSpec<MonitoringParams.WorkListSetting> adminVisibilityParam){
    Preconditions.checkNotNull(currentUserMgr);
    Preconditions.checkNotNull(databaseExecutor);
    Preconditions.checkNotNull(userVisibilityParam);
    Preconditions.checkNotNull(adminVisibilityParam);
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(nozzleType);
    this.currentUserMgr = currentUserMgr;
    this.databaseExecutor = databaseExecutor;
    this.userVisibilityParam = userVisibilityParam;
    this.adminVisibilityParam = adminVisibilityParam;
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.nozzleType = nozzleType;
  }

  /**
   * Fetches the auto completer.  We will get the metadata from the nozzle if we don't have it or need to refresh it.
   *
   * @return the latest AutoCompleter
   */
  public AutoCompleter getAndUpdateAutoCompleter(String locale) throws AvroRemoteException {
    Preconditions.checkNotNull(locale);
    // The two cached objects come from the same response but are assigned separately, so a
    // concurrent reader may briefly pair new metadata with the old completer. The timestamp is set
    // last, so a failed fetch leaves it unchanged and the next call retries.
    if (needToFetchMetadata()) {
      GetFilterMetadataResponse response = fetchFilterMetadata(locale);
      filterMetadata = ImmutableList.copyOf(response.getFilters());
      autoCompleter = new FilterPredicateAutoCompleter(response.getFilters());
      lastTimeGotFilterMetadata = new Instant();
    }
    return autoCompleter;
  }

  private boolean needToFetchMetadata() {
    // True on first use, or once more than five minutes have passed since the last fetch; exactly
    // five minutes old is still treated as fresh.
    return lastTimeGotFilterMetadata == null ||
        new Instant().minus(AUTO_COMPLETER_REFRESH).isAfter(lastTimeGotFilterMetadata);
  }

  /**
   * Gets all metadata about attributes that can be used in filters
   * @return list of filterMetadata (empty on error)
   */
  public ImmutableList<AvroFilterMetadata> getFilterMetadata(String locale) {
    // Any failure, including a null locale or a remote error, yields an empty list rather than an
    // exception.
    try {
      getAndUpdateAutoCompleter(locale);
      return filterMetadata;
    } catch (Exception e) {
      return ImmutableList.of();
    }
  }

  /**
   * Fetch metadata about attributes that can be used in filters
   * @return response with metadata
   */
  protected abstract GetFilterMetadataResponse fetchFilterMetadata(String locale) throws AvroRemoteException;


  /**
   * Fetches all possible auto-completions for the given query string.
   *
   * @param query the query string to auto complete
   * @param cursor the cursor position in the query string
   * @return the list of all possible completions of the query
   */
  public List<TypeaheadCompletion> getCompletions(String query, int cursor, int limit, String locale) {
    // Errors while fetching metadata or completing are swallowed and give an empty, mutable list.
    try {
      AutoCompleter autoCompleter = getAndUpdateAutoCompleter(locale);
      return autoCompleter.getCompletions(query, cursor, limit);
    } catch (Exception e) {
      return Lists.newArrayList();
    }
  }

  /**
   * Returns null when the service is unknown, its setting cannot be parsed, or the database task
   * throws; callers treat null as an internal error. Admins get the admin parameter, everyone else
   * the user one.
   */
  public WorkListSetting getWorkVisibilitySetting(final boolean adminSetting, final String serviceName) {
    try {
      Preconditions.checkNotNull(serviceName);

      return databaseExecutor.execReadonlyTask(new DatabaseTask<WorkListSetting>() {
        @Override
        public WorkListSetting run(CmfEntityManager em) {
          DbService service = em.findServiceByName(serviceName);
          if (service == null) {
            THROTTLING_LOGGER.warn("Couldn't find service: " + serviceName);
            return null;
          }

          try {
            if (adminSetting) {
              return adminVisibilityParam.extractFromStringMap(service.getServiceConfigsMap(),
                  service.getServiceVersion());
            } else {
              return userVisibilityParam.extractFromStringMap(service.getServiceConfigsMap(),
                  service.getServiceVersion());
            }
          } catch (ParamParseException e) {
            THROTTLING_LOGGER.warn("Unable to parse visibility settings", e);
            return null;
          }
        }
      });
    } catch (Exception e) {
      THROTTLING_LOGGER.warn("Error getting the visibility settings", e);
      return null;
    }
  }

  /**
   * Determines what to return for the continuation info for The Perfect Beast
   * @param currentContinuation the current continuation count
   * @param continuationCount the target continuation count
   * @return encoded continuation info for The Perfect Beast
   */
  public String getPerfectBeastContinuationInfo(int currentContinuation, int continuationCount) {
    // A target of 0 turns continuation off. Otherwise the count goes up by one per page until it
    // reaches the target; for example current 1 with target 3 returns "currentContinuation=2", and
    // current 3 returns null.
    if (continuationCount ==0 || currentContinuation >= continuationCount) {
      return null;
    } else {
      // keep the continuation on
      return CURRENT_CONTINUATION + "=" + (currentContinuation+1);
    }
  }


  /**
   * Builds a request to get histograms about the current set of results
   * @param histogramAttributes attributes to build histograms on
   * @return request to get the fields we care about
   */
  protected AvroHistogramsRequest buildHistogramsRequest(List<String> histogramAttributes) {
    List<AvroHistogramRequest> singleHistoRequests = Lists.newArrayList();
    for (String attribute : histogramAttributes) {
      singleHistoRequests.add(AvroHistogramRequest.newBuilder().setGroupingAttribute(attribute).build());
    }

    // An empty attribute list still builds a request, just with no histogram entries.
    return AvroHistogramsRequest.newBuilder()
        .setHistogramRequests(singleHistoRequests)
        .setNumBottomItems(NUM_TOP_ITEMS_IN_HISTOGRAM)
        .setNumTopItems(NUM_TOP_ITEMS_IN_HISTOGRAM).build();
  }
  /**
   * Utility to translate the response from the nozzle into the dao response
   * @param dao response to set
   * @param nozzle the response from the nozzle
   */
  protected void populateDaoResponse(WorkDaoResponse<?> dao, GetWorkResponse nozzle) {
    dao.setErrors(nozzle.getErrors());
    dao.setWarnings(nozzle.getWarnings());
    dao.setHasNext(nozzle.getHaveNext());
    dao.setSkipped(nozzle.getSkipped());
    dao.setScanned(nozzle.getScanned());
    dao.setScanTimeMs(nozzle.getScanTimeMs());
    dao.setHistograms(nozzle.getHistograms());
    dao.setEncodedContinuationInfo(nozzle.getEncodedContinuationInfo());
    // The nozzle may leave the next end time unset; it stays null instead of becoming an Instant
    // at epoch zero.
    Long nextEndTimeMs = nozzle.getNextEndTimeMs();
    dao.setNextEndTime(nextEndTimeMs == null ? null : new Instant(nextEndTimeMs));
  }

  /**
   * Fetches the list of completed work that matched the specified filter.
   *
   * @param filter the filter
   * @param startTime the start time (millis since epoch)
   * @param endTime the end time (millis since epoch)
   * @param offset the pagination element offset
   * @param limit the pagination element limit
   * @param locale the locale to use for gathering metadata
   * @param impalaService the impala service originating the work, either this is set or yarnService is
   * @param yarnService the yarn service originating the work, either this is set or impala service is
   * @return the DAO response
   * @throws IOException - can occur on communication with the nozzle
   * @throws MgmtServiceLocatorException - We couldn't locate the nozzle
   */
  public WorkDaoResponse<T> findCompletedWorkItems(String filter,
                                                   long startTime, long endTime,
                                                   int offset, int limit, String locale,
                                                   String impalaService, String yarnService,
                                                   List<String> histogramAttributes,
                                                   String continuationInfo)
      throws IOException, MgmtServiceLocatorException {

    // Only one or the other
    Preconditions.checkArgument(impalaService != null && yarnService == null ||
        impalaService == null && yarnService != null);

    // The case-insensitive prefix check runs before the visibility and nozzle lookups, so these
    // requests never contact the service.
    if (filter != null && filter.toLowerCase().startsWith("select the perfect beast")) {
      return createThePerfectBeast(filter, startTime, endTime, offset, limit, false, continuationInfo);
    }

    String filterUser = null;
    // The visibility setting decides what is returned: null gives an internal-error response, NONE
    // an empty response with no errors, and USER_ONLY limits results to the current user's work by
    // setting the user on the request.
    WorkListSetting setting = getWorkVisibilitySetting(currentUserMgr.hasAuthority("ROLE_ADMIN"),
        impalaService != null ? impalaService : yarnService);
    LOG.info("setting {} yarnService {}", setting, yarnService);
    if (setting == null) {
      WorkDaoResponse<T> response = new WorkDaoResponse<T>();
      response.getErrors().add(I18n.t("error.internalError"));
      return response;
    } else if (setting.equals(WorkListSetting.NONE)) {
      return new WorkDaoResponse<T>();
    } else if (setting.equals(WorkListSetting.USER_ONLY)) {
      filterUser = currentUserMgr.getUsername();
    }

    NozzleIPC nozzle;
    try {
      // Locator failures become error entries in the response instead of exceptions, so the
      // declared throws clause is not reached from here.
      nozzle = mgmtServiceLocator.getNozzleIPC(nozzleType, true);
    } catch (MgmtServiceNotRunningException e) {
      LOG.info("exception {} ", e);
      WorkDaoResponse<T> response = new WorkDaoResponse<T>();
      response.getErrors().add(TimeSeriesQueryService.getErrorMessage(nozzleType,
          TimeSeriesQueryService.ServiceErrorType.NOZZLE_NOT_RUNNING));
      return response;
    } catch (MgmtServiceLocatorException e) {
      LOG.info("exception {} ", e);
      WorkDaoResponse<T> response = new WorkDaoResponse<T>();
      response.getErrors().add(TimeSeriesQueryService.getErrorMessage(nozzleType,
          TimeSeriesQueryService.ServiceErrorType.INVALID_NOZZLE));
      return response;
    }

    try {
      // Only one of the impala and yarn service lists is non-null, as the precondition at the top
      // of the method guarantees.
      return toDaoResponse(nozzle.getCompletedWork(GetWorkRequest.newBuilder()
          .setFilter(filter)
          .setStartTimeMillis(startTime)
          .setEndTimeMillis(endTime)
          .setOffset(offset)
          .setLimit(limit)
          .setLocale(locale)
          .setImpalaServices(impalaService == null ? null : ImmutableList.of(impalaService) )
          .setYarnServices(yarnService == null ? null : ImmutableList.of(yarnService) )
          .setUser(filterUser)
          .setEncodedContinuationInfo(continuationInfo)
          .setHistogramsRequest(buildHistogramsRequest(histogramAttributes))
          .build()) );
    } catch (Exception e) {
      // Any nozzle failure comes back as an UNKNOWN error entry in the response.
      LOG.info("exception getting completedItems {}", e);
      THROTTLING_LOGGER.warn("Error getting completed work items", e);
      WorkDaoResponse<T> response = new WorkDaoResponse<T>();
      response.getErrors().add(TimeSeriesQueryService.getErrorMessage(nozzleType,
          TimeSeriesQueryService.ServiceErrorType.UNKNOWN));
      return response;
    }
  }

  /**
   * Fetches the list of executing work that matched the specified filter.
   *
   * @param filter the filter
   * @param startTime the start time (millis since epoch)
   * @param endTime the end time (millis since epoch)
   * @param offset the pagination element offset
   * @param limit the pagination element limit
   * @param locale the locale to use for gathering metadata
   * @param impalaService the impala service originating the work, either this is set or yarnService is
   * @param yarnService the yarn service originating the work, either this is set or impala service is
   * @return the DAO response
   * @throws IOException - can occur on communication with the nozzle
   * @throws MgmtServiceLocatorException - We couldn't locate the nozzle
   */
  public WorkDaoResponse<T> findExecutingWorkItems(String filter,
      long startTime, long endTime,
      int offset, int limit, String locale,
      String impalaService, String yarnService)
      throws IOException, MgmtServiceLocatorException {

    // Only one or the other
    Preconditions.checkArgument(impalaService != null && yarnService == null ||
        impalaService == null && yarnService != null);

    // Executing-work requests never carry continuation info, which is why no continuation is
    // passed here.
    if (filter != null && filter.toLowerCase().startsWith("select the perfect beast")) {
      return createThePerfectBeast(filter, startTime, endTime, offset, limit, true, NO_CONTINUATION);
    }

    String filterUser = null;
    WorkListSetting setting = getWorkVisibilitySetting(currentUserMgr.hasAuthority("ROLE_ADMIN"),
        impalaService != null ? impalaService : yarnService);
    if (setting == null) {
      WorkDaoResponse<T> response = new WorkDaoResponse<T>();
      response.getErrors().add(I18n.t("error.internalError"));
      return response;
    } else if (setting.equals(WorkListSetting.NONE)) {
      return new WorkDaoResponse<T>();
    } else if (setting.equals(WorkListSetting.USER_ONLY)) {
      filterUser = currentUserMgr.getUsername();
    }

    NozzleIPC nozzle;
    try {
      nozzle = mgmtServiceLocator.getNozzleIPC(nozzleType, true);
    } catch (MgmtServiceNotRunningException e) {
      WorkDaoResponse<T> response = new WorkDaoResponse<T>();
      response.getErrors().add(TimeSeriesQueryService.getErrorMessage(nozzleType,
          TimeSeriesQueryService.ServiceErrorType.NOZZLE_NOT_RUNNING));
      return response;
    } catch (MgmtServiceLocatorException e) {
      WorkDaoResponse<T> response = new WorkDaoResponse<T>();
      response.getErrors().add(TimeSeriesQueryService.getErrorMessage(nozzleType,
          TimeSeriesQueryService.ServiceErrorType.INVALID_NOZZLE));
      return response;
    }

    try {
      // Unlike the completed-work request, this one has no continuation info and no histogram
      // request.
      return toDaoResponse(nozzle.getExecutingWork(GetWorkRequest.newBuilder()
          .setFilter(filter)
          .setStartTimeMillis(startTime)
          .setEndTimeMillis(endTime)
          .setOffset(offset)
          .setLimit(limit)
          .setLocale(locale)
          .setImpalaServices(impalaService == null ? null : ImmutableList.of(impalaService) )
          .setYarnServices(yarnService == null ? null : ImmutableList.of(yarnService) )
          .setUser(filterUser)
          .build()) );
    } catch (Exception e) {
      THROTTLING_LOGGER.warn("Error getting executing work items", e);
      WorkDaoResponse<T> response = new WorkDaoResponse<T>();
      response.getErrors().add(TimeSeriesQueryService.getErrorMessage(nozzleType,
          TimeSeriesQueryService.ServiceErrorType.UNKNOWN));
      return response;
    }
  }

  /**
   * Utility to be specific about the type of WorkDaoReponse this class can work with
   * @param nozzle the response from nozzle
   * @return the WorkDaoResponse
   */
  protected abstract WorkDaoResponse<T> toDaoResponse(GetWorkResponse nozzle);


  /**
   * Easter egg function to generate a dummy list of work items with certain values.
   *
   * Parameters:
   *   SELECT THE PERFECT BEAST [currentContinuation=N][workCount=N][emptyResponseCount=N][continuationCount=N]
   * @param filter the filter parameter
   * @param startTime the start time parameter
   * @param endTime the end time paramter
   * @param offset the pagination offset
   * @param limit the number of work item to return
   * @param executing - is this search for executing items.  false if is completed
   * @param continuationInfo the current page of work
   * @return the work the queries follow the "SELECT THE PEREFCT BEAST" filter
   */
  protected abstract WorkDaoResponse<T> createThePerfectBeast(String filter,
      long startTime, long endTime,
      int offset, int limit, Boolean executing,
      String continuationInfo);

  /**
   * Class to provide a human readable version of an attribute and its value.
   * Has a special Comparator that will sort based on display name instead of name
   */
  public static class HumanizedAttribute implements Comparable<HumanizedAttribute> {
    /**
     * displayName, rawValue and humanizedValue are never null; the tooltip may be null when no
     * metadata exists.
     */
    private final String displayName;
    private final String rawValue;
    private final String humanizedValue;
    private final String tooltip;

    HumanizedAttribute(String displayName, String rawValue, String humanizedValue, String tooltip) {
      Preconditions.checkNotNull(displayName);
      Preconditions.checkNotNull(rawValue);
      Preconditions.checkNotNull(humanizedValue);
      this.displayName = displayName;
      this.rawValue = rawValue;
      this.humanizedValue = humanizedValue;
      this.tooltip = tooltip;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getRawValue() {
      return rawValue;
    }

    public String getHumanizedValue() {
      return humanizedValue;
    }

    public String getTooltip() {
      return tooltip;
    }

    /**
     * Sort based on display name
     * @param attribute the other attribute
     * @return the comparison of the two display names
     */
    @Override
    public int compareTo(HumanizedAttribute attribute) {
      Preconditions.checkNotNull(attribute);
      // The order is case-sensitive String order by display name and is not consistent with
      // equals, which is not overridden.
      return displayName.compareTo(attribute.displayName);
    }
  }

  /**
   * Returns list of attributes sorted by display name
   *
   * @param attributes all the attributes to humanize
   * @param attributeMetadata the metadata to the use
   * @return the collection of attributes, ordered by display name of the attributes
   */
  public static List<HumanizedAttribute> humanizeAttributes(Map<String, String> attributes,
      Map<String, AvroFilterMetadata> attributeMetadata) {
    // Keeps every attribute, since the predicate never skips one.
    return humanizeAttributes(attributes, attributeMetadata, Predicates.<String>alwaysFalse());
  }

  /**
   *
   * Returns list of attributes sorted by display name
   *
   * @param attributes all the attributes to humanize
   * @param skipAttributePredicate Predicate evaluated on attribute name to determine if attribute should be skipped
   * @return the collection of attributes, ordered by display name of the attributes
   */
  public static List<HumanizedAttribute> humanizeAttributes(Map<String, String> attributes,
      Map<String, AvroFilterMetadata> attributeMetadata, Predicate<String> skipAttributePredicate) {
    Preconditions.checkNotNull(attributes);
    Preconditions.checkNotNull(attributeMetadata);
    Preconditions.checkNotNull(skipAttributePredicate);
    List<HumanizedAttribute> orderedAttributes = Lists.newArrayList();
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      String name = entry.getKey();
      String rawValue = entry.getValue();

      if (skipAttributePredicate.apply(name)) {
        continue;
      }

      String tooltip = null;
      String displayName = name;
      String humanizedValue = rawValue;

      // Attributes that have no metadata keep their raw name and value. For typed values the raw
      // string is parsed as a double and, for the long-based humanizers, truncated; for example
      // "1536.7" for BYTES becomes 1536. A non-numeric value throws NumberFormatException out of
      // this method.
      AvroFilterMetadata metadata = attributeMetadata.get(name);
      if (metadata != null) {
        tooltip = metadata.getDescription();
        displayName = metadata.getDisplayName();
        if (metadata.getFilterType().equals(AvroFilterType.BYTES)) {
          humanizedValue = Humanize.humanizeBytes((long)Double.parseDouble(rawValue));
        } else if (metadata.getFilterType().equals(AvroFilterType.MILLISECONDS)) {
          humanizedValue = Humanize.humanizeMilliseconds((long)Double.parseDouble(rawValue));
        } else if (metadata.getFilterType().equals(AvroFilterType.BYTES_PER_SECOND)) {
          humanizedValue = Humanize.humanizeBytesPerSec((long)Double.parseDouble(rawValue));
        } else if (metadata.getFilterType().equals(AvroFilterType.NUMBER)) {
          humanizedValue = Humanize.humanizeNumber(Double.parseDouble(rawValue), 0);
        } else if (metadata.getFilterType().equals(AvroFilterType.BYTE_SECONDS)) {
          humanizedValue = Humanize.humanizeByteSeconds(Double.parseDouble(rawValue));
        }
      }

      orderedAttributes.add(new HumanizedAttribute(displayName, rawValue, humanizedValue, tooltip));
    }

    Collections.sort(orderedAttributes);
    return orderedAttributes;
  }

  /**
   * Determines if the given attribute supports charts
   * Boolean and string attributes do not support charts
   * @param metadata attribute metadata
   * @return true if the attribute supports charts
   */
  public boolean filterSupportsCharts(AvroFilterMetadata metadata) {
    Preconditions.checkNotNull(metadata);
    // Every type other than BOOLEAN and STRING, including any added later, is treated as
    // chartable.
    switch (metadata.getFilterType()) {
      case BOOLEAN:
      case STRING:
        return false;
      default:
        return true;
    }
  }

  /**
   * Retrieve an int embedded in the filter string
   * @param filter the filter to look at
   * @param paramName the name of the param we want to grab
   * @param defaultValue if we could not find the param in the string, return this value back at the user
   * @return the value of the parameter or the default if it didn't parse correctly
   */
  protected int getIntParamFromFilter(String filter, String paramName, int defaultValue) {
    // If null, return immediatly
    if (filter == null) { return defaultValue; }

    int ret;
    // paramName is inserted into the regex without quoting, so any regex metacharacters in it take
    // effect. The pattern must match the whole filter, case-insensitively, and the greedy ".*"
    // prefix means the last occurrence wins; for example "x workCount=5 workCount=7" gives 7.
    String stremsRegEx = ".*" + paramName + "=(\\d+).*";
    try {
      Pattern pattern = Pattern.compile(stremsRegEx, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(filter);
      if (matcher.matches()) {
        // Digits too large for an int make parseInt throw, and the default is returned instead.
        ret = Integer.parseInt(matcher.group(1));
      } else {
        ret = defaultValue;
      }
    } catch (Exception ex) {
      ret = defaultValue;
    }
    return ret;
  }
}
