package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.enterprise.JsonCollection;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.QueryTerm;
import com.wellerix.headlamp.api.QueryTerms;
import com.wellerix.server.web.cmf.CmfPath;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import org.apache.thrift.TException;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the predefined (canned) file searches.
 * Fields of time type are presented in days, but the terms and term specs
 * built here use milliseconds.
 */
public class FileSearchModel {
  public static final Logger LOG = LoggerFactory.getLogger(FileSearchModel.class);

  /**
   * One shared mapper serves every call to writeQueryTermsAsJson; it is only used to write, never
   * reconfigured.
   */
  private static ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Ids of the predefined queries, each with its i18n label key.
   */
  public static enum QueryId {
    BASIC                       ("basic"),
    ADVANCED                    ("advanced"),
    LARGE_FILES                 ("largeFiles"),
    LARGE_DIRS                  ("largeDirs"),
    LARGEST_NON_RECENT_DIRS     ("largestNonRecentDirs"),
    LARGEST_NON_RECENT_FILES    ("largestNonRecentFiles"),
    OWNED_BY_USER               ("ownedByUser"),
    OWNED_BY_GROUP              ("ownedByGroup"),
    CURRENT_DIRS                ("currentDirs"),
    DIRS_WITH_QUOTAS            ("dirsWithQuotas"),
    DIRS_WATCHED                ("dirsWatched"),
    UNDER_REPLICATED_FILES      ("underReplicatedFiles"),
    OVERPOPULATED_DIRS          ("overpopulatedDirs")
    ;


    private final String i18nKey;

    /**
     * The enum constant passes only the suffix; the full i18n key is built once here. For example,
     * LARGE_FILES gets "label.fileSearch.cannedQueries.largeFiles".
     */
    private QueryId(final String id) {
      this.i18nKey = "label.fileSearch.cannedQueries." + id;
    }

    public String getI18nKey() {
      return i18nKey;
    }
  };

  /**
   * @param suppliedData for configuring the predefined query.  It's interpreted differently
   *   depending on the query: as the query text of a term (file name, owner, group), or as
   *   a number that replaces the query's default threshold.
   */
  public static CannedQuery getCannedQuery(DbService service, String nsLabel,
          String queryIdStr, String suppliedData) {
    QueryId queryId;
    if (queryIdStr == null)  {
      queryId = QueryId.CURRENT_DIRS;
    } else {
      queryId = QueryId.valueOf(queryIdStr);
      if (queryId == null) {
        queryId = QueryId.CURRENT_DIRS;
      }
    }
    switch (queryId) {
      // default shares the ADVANCED branch, so any constant without its own case still yields the
      // advanced search instead of falling out of the switch.
      default:
      case ADVANCED:
        return getQueryForAdvanced(service, nsLabel);
      case LARGE_FILES:
        return getQueryForLargeFiles(service, nsLabel, suppliedData);
      case LARGE_DIRS:
        return getQueryForLargeDirs(service, nsLabel, suppliedData);
      case LARGEST_NON_RECENT_DIRS:
        return getQueryForLargestNonRecentDirs(service, nsLabel, suppliedData);
      case LARGEST_NON_RECENT_FILES:
        return getQueryForLargestNonRecentFiles(service, nsLabel, suppliedData);
      case OWNED_BY_USER:
        return getQueryForUserByRawSize(service, nsLabel, suppliedData);
      case OWNED_BY_GROUP:
        return getQueryForGroupByRawSize(service, nsLabel, suppliedData);
      case UNDER_REPLICATED_FILES:
        return getQueryForUnderReplicatedFiles(service, nsLabel);
      case OVERPOPULATED_DIRS:
        return getQueryForOverpopulatedDirs(service, nsLabel, suppliedData);
      case CURRENT_DIRS:
        return getQueryForCurrentDirs(service, nsLabel);
      case DIRS_WITH_QUOTAS:
        return getQueryForDirsWithQuotas(service, nsLabel);
      case DIRS_WATCHED:
        return getQueryForDirsWatched(service, nsLabel);
      case BASIC:
        return getQueryForBasic(service, nsLabel, suppliedData);
    }
  }

  /**
   * Built once when the class loads. It holds one metadata entry for each FileSearchType except
   * MODE, with the value class and the unit the UI uses for that field.
   */
  @VisibleForTesting
  final static JsonCollection<FileSearchMetadata> FILE_SEARCH_METADATAS = createFileSearchMetadataCollection();

  private static JsonCollection<FileSearchMetadata> createFileSearchMetadataCollection() {
    JsonCollection<FileSearchMetadata> metadatas = new JsonCollection<FileSearchMetadata>();
    // EnumSet.allOf gives declaration order, so the collection's order follows FileSearchType.
    for (FileSearchType type : EnumSet.allOf(FileSearchType.class)) {
      ParamUnits paramUnit = ParamUnits.NONE;
      String clazz;
      switch(type) {
        // special case
        case MODE:
          // MODE is skipped entirely, so it never appears in the metadata.
          continue;
        case MTIME:
        case ATIME:
          // Time fields are shown in days, while the terms built in this class carry milliseconds.
          clazz = "time";
          paramUnit = ParamUnits.DAYS;
          break;
        case SIZE:
        case DSQUOTA:
        case RAW_SIZE:
          clazz = "numeric";
          paramUnit = ParamUnits.BYTES;
          break;
        case NSQUOTA:
        // These count fields are numeric but have no unit, so paramUnit stays NONE.
        case FILECOUNT:
        case REPLICATION:
          clazz = "numeric";
          break;
        default:
          // Any type not listed above is treated as free text.
          clazz = "string";
          break;
      }
      metadatas.add(new FileSearchMetadata(type, clazz, paramUnit));
    }
    return metadatas;
  }

  /**
   * Constructs query terms with a single "parent" filter on the supplied path, matched
   * as a prefix when isPrefix is set.
   */
  public static QueryTerms getQueryTermsFromPath(String path, boolean isPrefix) {
    QueryTerms terms = new QueryTerms();
    terms.addToTerms(getQueryTermFromPath(path, isPrefix));
    return terms;
  }

  private static QueryTerm getQueryTermFromPath(String path, boolean isPrefix) {
    QueryTerm term = new QueryTerm()
        .setFileSearchType(FileSearchType.PARENT)
        .setQueryText(path);
    term.setIsPrefix(isPrefix);
    return term;
  }

  public static QueryTerm getQueryTermsFromExactPath(String path) {
    QueryTerm term = new QueryTerm()
        .setFileSearchType(FileSearchType.PATH)
        .setQueryText(path);
    term.setIsPrefix(false);
    return term;
  }

  /**
   * Parses client-supplied QueryTerms JSON, then appends a "parent" term for the path. The path
   * filter is therefore always present, whatever the JSON holds.
   */
  public static QueryTerms getQueryTermsFromJSON(String jsonString, String path, boolean isPrefix)
      throws TException, IOException {
    QueryTerms data = JsonUtil.valueFromString(QueryTerms.class, jsonString);
    data.addToTerms(getQueryTermFromPath(path, isPrefix));
    return data;
  }

  private static CannedQuery getQueryForBasic(DbService service, String nsLabel, String suppliedData) {
    final CannedQueryTermSpec term = new QueryTermSpecBuilder(FileSearchType.FILENAME)
        .queryText(suppliedData)
        .build();
    // A null or empty name only pre-fills the form; a search starts on load only when some text is
    // given.
    boolean searchOnLoad = suppliedData != null && suppliedData.length() > 0;
    return createQuery(QueryId.BASIC, term, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.FILENAME,
        false,  // sortReverse
        false,  // filterable
        searchOnLoad
        );
  }

  /**
   * Builds the canned search for advanced search.
   */
  private static CannedQuery getQueryForAdvanced(DbService service, String nsLabel) {
    return createQuery(QueryId.ADVANCED, (CannedQueryTermSpec) null, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.FILENAME,
        false,  // sortReverse
        true,   // filterable
        false   // searchOnLoad
        );
  }

  /**
   * Returns null for any text that is not a plain base-10 long, including null input. Callers then
   * fall back to their default threshold and do not search on load.
   */
  private static Long parseValue(String suppliedData) {
    try {
      return Long.parseLong(suppliedData);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }

  private static long useParsedValueOrDefault(Long parsedValue, long defaultValue) {
    if (parsedValue != null) {
      return parsedValue;
    } else {
      return defaultValue;
    }
  }


  /**
   * Builds the canned search for "large files".
   * @param suppliedData report files larger than this many bytes
   */
  private static CannedQuery getQueryForLargeFiles(DbService service, String nsLabel, String suppliedData) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();

    // mandatory term:
    final Long parsedValue = parseValue(suppliedData);
    // The default threshold is 10 MiB: 10*1024*1024 = 10485760 bytes. The product fits in an int
    // before it is widened to long.
    final long rawSize = useParsedValueOrDefault(parsedValue, 10*1024*1024);
    // The bound is exclusive, so a file of exactly rawSize bytes is not reported.
    terms.add(new QueryTermSpecBuilder(FileSearchType.RAW_SIZE)
        .greaterThan(rawSize)
        .makeMandatory()
        .build());
    terms.add(QueryTermSpecBuilder.onlyFiles());

    return createQuery(QueryId.LARGE_FILES, terms, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.RAW_SIZE,
        true,   // sortReverse
        true,   // filterable
        parsedValue != null
        );
  }

  /**
   * Builds the canned search for "large dirs".
   * @param suppliedData report directories larger than this many bytes
   */
  private static CannedQuery getQueryForLargeDirs(DbService service, String nsLabel, String suppliedData) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();
    // mandatory term:
    final Long parsedValue = parseValue(suppliedData);
    // The default threshold is 10 GiB. 10*1024*1024 = 10485760 fits in an int, and the trailing
    // 1024L makes the final multiply long, giving 10737418240.
    final long rawSize = useParsedValueOrDefault(parsedValue, 10*1024*1024*1024L);
    terms.add(new QueryTermSpecBuilder(FileSearchType.RAW_SIZE)
        .greaterThan(rawSize)
        .makeMandatory()
        .build());
    terms.add(QueryTermSpecBuilder.onlyDirs());
    return createQuery(QueryId.LARGE_DIRS, terms, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.RAW_SIZE,
        true,   // sortReverse
        true,   // filterable
        parsedValue != null
        );
  }

  /**
   * Builds the canned search for "largest non-recent files".
   * @param suppliedData report files not accessed within this many milliseconds
   */
  private static CannedQuery getQueryForLargestNonRecentFiles(DbService service, String nsLabel, String suppliedData) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();

    // The cutoff is fixed when the query is built, not when it runs. A page left open keeps its
    // original cutoff time.
    final Instant now = Instant.now();

    // mandatory filters
    final Long parsedValue = parseValue(suppliedData);
    // The default age is 90 days: 90*24*60*60*1000 = 7776000000 ms. Each factor is long, so no int
    // overflow occurs.
    final long duration = useParsedValueOrDefault(parsedValue, 90L*24L*60L*60L*1000L);
    // A negative supplied value moves the cutoff into the future, which matches every entry that
    // has an access time.
    final Instant cutoffTime = now.minus(duration);
    // The two bounds give the open range (0, cutoff). The lower bound drops entries whose access
    // time is zero.
    terms.add(new QueryTermSpecBuilder(FileSearchType.ATIME)
        .lessThan(cutoffTime.getMillis())
        .greaterThan(0L)  // skip entries without an access time
        .makeMandatory()
        .build());
    terms.add(QueryTermSpecBuilder.onlyFiles());

    return createQuery(QueryId.LARGEST_NON_RECENT_FILES, terms, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.RAW_SIZE,
        true, // sortReverse
        true,  // filterable
        parsedValue != null
        );
  }
  /**
   * Builds the canned search for "largest non-recent dirs".
   * @param suppliedData report directories not accessed within this many milliseconds
   */
  private static CannedQuery getQueryForLargestNonRecentDirs(DbService service, String nsLabel, String suppliedData) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();

    final Instant now = Instant.now();

    // mandatory filters
    final Long parsedValue = parseValue(suppliedData);
    // This uses the same 90-day default and cutoff rule as the non-recent files search. The two
    // differ only in onlyDirs versus onlyFiles.
    final long duration = useParsedValueOrDefault(parsedValue, 90L*24L*60L*60L*1000L);
    final Instant cutoffTime = now.minus(duration);
    terms.add(new QueryTermSpecBuilder(FileSearchType.ATIME)
        .lessThan(cutoffTime.getMillis())
        .greaterThan(0L)  // skip entries without an access time
        .makeMandatory()
        .build());
    terms.add(QueryTermSpecBuilder.onlyDirs());

    CannedQuery query = createQuery(QueryId.LARGEST_NON_RECENT_DIRS, terms, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.RAW_SIZE,
        true, // sortReverse
        true,  // filterable
        parsedValue != null
        );
    return query;
  }

  /**
   * Builds the canned search for "overpopulated directories".
   * @param suppliedData report directories with a file count above this number
   */
  private static CannedQuery getQueryForOverpopulatedDirs(DbService service, String nsLabel, String suppliedData) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();
    final Long parsedValue = parseValue(suppliedData);
    final long max = useParsedValueOrDefault(parsedValue, 1000L);
    // The bound is exclusive: with the default of 1000, a directory holding exactly 1000 entries
    // is not reported.
    terms.add(new QueryTermSpecBuilder(FileSearchType.FILECOUNT)
        .greaterThan(max)
        .makeMandatory()
        .build());
    terms.add(QueryTermSpecBuilder.onlyDirs());
    return createQuery(QueryId.OVERPOPULATED_DIRS, terms, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.FILECOUNT,
        true,  // sortReverse
        true,  // filterable
        parsedValue != null
        );
  }

  /**
   * Builds the canned search for "under-replicated files": files with replication
   * less than 3 and at least 1.
   */
  private static CannedQuery getQueryForUnderReplicatedFiles(DbService service, String nsLabel) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();

    // mandatory filters
    terms.add(new QueryTermSpecBuilder(FileSearchType.REPLICATION)
        .lessThan(3)
        .makeMandatory()
        .build());
    terms.add(new QueryTermSpecBuilder(FileSearchType.REPLICATION)
        .greaterOrEqualTo(1)
        .makeMandatory()
        .build());

    return createQuery(QueryId.UNDER_REPLICATED_FILES, terms, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.FILENAME,
        false, // sortReverse
        true,  // filterable
        true   // triggerImmediateSearchOnLoad
        );
  }

  /**
   * Builds the canned search for current directories, with no terms.
   */
  private static CannedQuery getQueryForCurrentDirs(DbService service, String nsLabel) {
    // With no terms, the search lists everything at the current path, so it always searches on
    // load.
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();
    return createQuery(QueryId.CURRENT_DIRS, terms, CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.FILENAME,
        false, // sortReverse
        false, // filterable
        true
        );
  }

  /**
   * Builds the canned search to get HDFS dirs with quotas.  It routes to the quota list page.
   */
  private static CannedQuery getQueryForDirsWithQuotas(DbService service, String nsLabel) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();
    // This query routes to the quota list page rather than the search page, so its sort and term
    // settings only fill the CannedQuery fields.
    return createQuery(QueryId.DIRS_WITH_QUOTAS, terms, CmfPath.Quota.getFullListUrl(service, nsLabel),
        FileSearchType.FILENAME,
        false, // sortReverse
        false, // filterable
        true
        );
  }

  /**
   * Builds the canned search to get watched HDFS dirs.  It routes to the watched directory list page.
   */
  private static CannedQuery getQueryForDirsWatched(DbService service, String nsLabel) {
    // no terms are passed
    return createQuery(QueryId.DIRS_WATCHED, (CannedQueryTermSpec) null,
        CmfPath.WatchedDir.getFullListUrl(service, nsLabel),
        FileSearchType.FILENAME,
        false, // sortReverse
        false, // filterable
        true
        );
  }

  /**
   * Returns a canned search for files owned by the given user, sorted in descending
   * size order.
   */
  private static CannedQuery getQueryForUserByRawSize(DbService service, String nsLabel, String username) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();
    terms.add(new QueryTermSpecBuilder(FileSearchType.OWNER)
        .queryText(username)
        .makeMandatory()
        .build());
    terms.add(QueryTermSpecBuilder.onlyFiles());

    // A null or empty user name leaves the owner term blank and does not search on load.
    boolean searchOnLoad = username != null && username.length() > 0;
    return createQuery(QueryId.OWNED_BY_USER, terms,
        CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.RAW_SIZE,
        true,  // sortReverse
        true,  // filterable
        searchOnLoad
        );
  }

  /**
   * Returns a canned search for files owned by the given group, sorted in descending
   * size order.
   */
  private static CannedQuery getQueryForGroupByRawSize(DbService service, String nsLabel, String group) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();
    terms.add(new QueryTermSpecBuilder(FileSearchType.GROUP)
        .queryText(group)
        .makeMandatory()
        .build());
    terms.add(QueryTermSpecBuilder.onlyFiles());
    boolean searchOnLoad = group != null && group.length() > 0;
    return createQuery(QueryId.OWNED_BY_GROUP, terms,
        CmfPath.HDFS.getFullSearchUrl(service, nsLabel),
        FileSearchType.RAW_SIZE,
        true, // sortReverse
        true, // filterable
        searchOnLoad
        );
  }

  /**
   * This wraps a single, possibly null, spec in a list. A null spec produces an empty list, not a
   * list that holds null.
   */
  private static CannedQuery createQuery(QueryId queryId, CannedQueryTermSpec term,
      String contentUrlBase, FileSearchType fileSearchType,
      boolean sortReverse, boolean filterable, boolean triggerImmediateSearchOnLoad) {
    CannedQueryTermSpecList terms = new CannedQueryTermSpecList();
    if (term != null) {
      terms.add(term);
    }
    return createQuery(queryId, terms, contentUrlBase, fileSearchType,
        sortReverse, filterable, triggerImmediateSearchOnLoad);
  }

  /**
   * Serialized by Jackson through the public specs field. The JSON form of this class is what the
   * canned query carries to the page.
   */
  public static class CannedQueryTermSpecList {
    @JsonProperty
    public final List<CannedQueryTermSpec> specs = Lists.newArrayList();

    public void add(CannedQueryTermSpec spec) {
      specs.add(spec);
    }

    /**
     * Keeps the order of specs. Mandatory and readonly flags are not carried into the resulting
     * QueryTerms.
     */
    public QueryTerms toQueryTerms() {
      QueryTerms terms = new QueryTerms();
      for (CannedQueryTermSpec spec : specs) {
        terms.addToTerms(spec.getTerm());
      }
      return terms;
    }
  }

  @VisibleForTesting static String writeQueryTermsAsJson(CannedQueryTermSpecList terms) {
    try {
      return objectMapper.writeValueAsString(terms);
    } catch (JsonProcessingException e) {
      // Failing to write JSON here is unexpected, so the checked exception is wrapped in an
      // unchecked one rather than returned as a partial query.
      throw new RuntimeException(e);
    }
  }

  private static CannedQuery createQuery(QueryId queryId, CannedQueryTermSpecList terms,
                                         String contentUrlBase, FileSearchType fileSearchType,
                                         boolean sortReverse, boolean filterable,
                                         boolean triggerImmediateSearchOnLoad) {
    String jsonQueryTerms = writeQueryTermsAsJson(terms);
    String labelId = queryId.getI18nKey();
    return new CannedQuery(queryId, labelId, jsonQueryTerms, contentUrlBase,
                           fileSearchType, sortReverse, filterable, triggerImmediateSearchOnLoad);
  }
}
