/*
 * Carries the state of a context table (parent id, page, sort key, filters, context, service names
 * and the search-all-jobs flag) and converts it to and from a URL query string. fromQueryString
 * fills a fresh instance field by field, building indexed filter entries through
 * ensureFilterParametersExist and populateFilterFromQueryString, while toQueryString writes the
 * same keys back in a fixed order so the two round-trip. The getAvro methods turn the decoded sort
 * string and filter list into the nozzle query types, adding time-window filters on request.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.Paginator;
import com.wellerix.cmon.firehose.nozzle.AggregationType;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.SortDirection;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class that holds and marshalls/demarshalls the parameters for the context
 * table.
 */
public class ContextTableParameters {
  String parentId;
  Paginator.PageDescriptor pageDescriptor;
  String sort;
  List<FilterParameters> filters;
  CMONSchema.MetricContextEnum contextEnum;
  /**
   * Filled only through the setter; neither query-string method reads or writes it.
   */
  List<String> serviceNames;
  // this is "nullable" instead of "boolean" because we need to know if this
  // option is used at all, or if it's defaulted
  Boolean searchAllJobs = null;

    public List<String> getServiceNames() {
        return serviceNames;
    }

    public void setServiceNames(List<String> serviceNames) {
        this.serviceNames = serviceNames;
    }

    public ContextTableParameters() {
    // Only the page descriptor gets a non-null default, so toQueryString always writes both page
    // keys unless a caller sets it to null.
    this.parentId = null;
    this.sort = null;
    this.filters = null;
    this.pageDescriptor = new Paginator.PageDescriptor();
    contextEnum = null;
  }


  /**
   * Parses a query such as "parentId=x&filters[0].value=5&pageDescriptor.pageSize=20"; unknown
   * keys are skipped, and later duplicates overwrite earlier ones.
   */
  public static ContextTableParameters fromQueryString(String queryString) {
    ContextTableParameters result = new ContextTableParameters();
    // Null or empty input yields the default instance, not null.
    if (StringUtils.isEmpty(queryString)) {
      return result;
    }
    try {
      // Prepending "?" makes the whole string the URI's query part so URLEncodedUtils can split
      // and decode it.
      URI uri = new URI("?" + queryString);

      List<NameValuePair> queries = URLEncodedUtils.parse(uri, "UTF8");
      for (NameValuePair nv : queries) {
        String name = nv.getName();
        String value = nv.getValue();
        if ("parentId".equals(name)) {
          result.setParentId(value);
        } else if ("sort".equals(name)) {
          result.sort = value;
        } else if (name.indexOf("filters[") == 0) {
          // every filter index has at least one parameter of its own, so an
          // index can never reach the number of parameters in the query
          if (parseFilterIndexFromName(name) < queries.size()) {
            result.populateFilterFromQueryString(name, value);
          }
        } else if ("pageDescriptor.pageSize".equals(name)) {
          // A non-numeric page size or number throws NumberFormatException, and an unknown
          // contextEnum name throws IllegalArgumentException; only URISyntaxException is caught
          // below.
          result.pageDescriptor.setPageSize(Integer.parseInt(value));
        } else if ("pageDescriptor.pageNumber".equals(name)) {
          result.pageDescriptor.setPageNumber(Integer.parseInt(value));
        } else if ("contextEnum".equals(name)) {
          result.contextEnum = CMONSchema.MetricContextEnum.valueOf(value);
        } else if ("searchAllJobs".equals(name)) {
          result.searchAllJobs = Boolean.valueOf(value);
        }
      }
    } catch (URISyntaxException e) {
      // ignore, then.
    }
    return result;
  }

  /**
   * Any key creates or pads the filter entry even when it is not one of the five known keys. Enum
   * keys need exact constant names, and metricID must be an integer.
   */
  private void populateFilterFromQueryString(String name, String value) {
    FilterParameters filterParameters = ensureFilterParametersExist(name);
    String key = parseFilterKeyFromName(name);
    if ("aggregation".equals(key)) {
      filterParameters.aggregation = AggregationType.valueOf(value);
    } else if ("compareType".equals(key)) {
      filterParameters.compareType = CompareType.valueOf(value);
    } else if ("value".equals(key)) {
      filterParameters.value = value;
    } else if ("metricSelectorParameters.metricID".equals(key)) {
      filterParameters.metricSelectorParams.metricID = Integer.parseInt(value);
    } else if ("metricSelectorParameters.selectorType".equals(key)) {
      filterParameters.metricSelectorParams.selectorType = SelectorType.valueOf(value);
    }

  }

  /**
   * Grows the list with empty entries up to the index, so "filters[2].value" arriving first leaves
   * entries 0 and 1 blank; keys for one index may come in any order.
   */
  private FilterParameters ensureFilterParametersExist(String name) {
    if (filters == null) {
      filters = Lists.newArrayList();
    }
    int index = parseFilterIndexFromName(name);
    while (index >= filters.size()) {
      filters.add(new FilterParameters());
    }
    return filters.get(index);
  }

  /**
   * Reads the digits between the first '[' and the first ']', e.g. "filters[3].value" gives 3; a
   * non-numeric index throws NumberFormatException.
   */
  private static int parseFilterIndexFromName(String name) {
    int startPos = name.indexOf("[") + 1;
    int endPos = name.indexOf("]");
    String indexStr = name.substring(startPos, endPos);
    return Integer.parseInt(indexStr);
  }

  /**
   * Returns everything after "].", e.g. "filters[0].metricSelectorParameters.metricID" gives
   * "metricSelectorParameters.metricID".
   */
  private static String parseFilterKeyFromName(String name) {
    int pos = name.indexOf("].");
    return name.substring(pos + 2);
  }



  /**
   * Writes each present field in the key names fromQueryString expects, so the output parses back
   * into an equal set of fields.
   */
  public String toQueryString() {
    List<NameValuePair> queries = Lists.newLinkedList();
    if (parentId != null) {
      queries.add(new BasicNameValuePair("parentId", parentId));
    }

    if (sort != null) {
      queries.add(new BasicNameValuePair("sort", sort));
    }

    if (filters != null) {

      for (int i = 0; i < filters.size(); i++) {
        FilterParameters filter = filters.get(i);
        // Each filter emits all five keys under its list position, so indices come out dense from
        // 0 whatever they were on input.
        queries.add(new BasicNameValuePair("filters[" + i + "].aggregation",
                filter.getAggregation().toString()));
        queries.add(new BasicNameValuePair("filters[" + i + "].compareType",
                filter.getCompareType().toString()));
        queries.add(new BasicNameValuePair("filters[" + i + "].value", filter.getValue()));

        queries.add(new BasicNameValuePair("filters[" + i + "].metricSelectorParameters.metricID",
                String.valueOf(filter.getMetricSelectorParameters().getMetricID())));
        queries.add(new BasicNameValuePair("filters[" + i + "].metricSelectorParameters.selectorType",
                String.valueOf(filter.getMetricSelectorParameters().getSelectorType())));
      }
    }

    if (pageDescriptor != null) {
      queries.add(new BasicNameValuePair("pageDescriptor.pageSize", String.valueOf(pageDescriptor.getPageSize())));
      queries.add(new BasicNameValuePair("pageDescriptor.pageNumber", String.valueOf(pageDescriptor.getPageNumber())));
    }

    if (contextEnum != null) {
      queries.add(new BasicNameValuePair("contextEnum", String.valueOf(contextEnum)));
    }

    if (searchAllJobs != null) {
      queries.add(new BasicNameValuePair("searchAllJobs", searchAllJobs ? "true" : "false"));
    }

    return URLEncodedUtils.format(queries, "UTF8");

  }


  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parent) {
    this.parentId = parent;
  }


  public Paginator.PageDescriptor getPageDescriptor() {
    return pageDescriptor;
  }

  public void setPageDescriptor(Paginator.PageDescriptor pageDescriptor) {
    this.pageDescriptor = pageDescriptor;
  }

  public Boolean getSearchAllJobs() {
    return searchAllJobs;
  }

  /**
   * Null is ignored, so once set the flag cannot be cleared back to "unused" through this setter.
   */
  public void setSearchAllJobs(Boolean value) {
    if (value != null) {
      this.searchAllJobs = value.booleanValue();
    }
  }


  /**
   * Decodes a sort of the form "[-]<metricId>_<selectorType>": "-12_NONE" splits into ["-12",
   * "NONE"], the '-' selects DSC and is stripped, giving metric 12 with selector NONE. Anything
   * without exactly one '_' yields null, and without '-' the direction is left at SortParameters'
   * default.
   */
  public SortParameters getSortParameters() {
    if (sort == null) {
      return null;
    }
    String[] sortEncodedParts = sort.split("_");
    if (sortEncodedParts.length != 2) {
      return null;
    }

    SortParameters sortParams = new SortParameters();
    if (sort.charAt(0) == '-') {
      sortParams.setDirection(SortDirection.DSC);
      sortEncodedParts[0] = sortEncodedParts[0].substring(1);
    }

    MetricSelectorParameters selectParams = new MetricSelectorParameters();
    // An unknown selector name or non-numeric metric id throws here instead of returning null.
    selectParams.setSelectorType(SelectorType.valueOf(sortEncodedParts[1]));
    selectParams.setMetricID(Integer.parseInt(sortEncodedParts[0]));
    sortParams.setSelector(selectParams);
    return sortParams;
  }

  /**
   * Returns the raw column key and a direction token for the table header, e.g. "-foo" gives
   * ["foo", "sorting_desc"]; a null or empty sort gives two nulls.
   */
  public String[] getSortColumnAndDirection() {
    if (sort == null || sort.isEmpty()) {
      return new String[]{null, null};
    }

    if (sort.charAt(0) == '-') {
      return new String[]{sort.substring(1), "sorting_desc"};
    } else {
      return new String[]{sort, "sorting_asc"};
    }

  }

  public String getSort() {
    return sort;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }


  public List<FilterParameters> getFilters() {
    return filters;
  }

  public void setFilters(List<FilterParameters> filters) {
    this.filters = filters;
  }

  /**
   * Lets Collections2.transform convert each FilterParameters into the nozzle Filter type.
   */
  final Function<FilterParameters, Filter> filterToAvro = new Function<FilterParameters, Filter>() {
    @Override
    public Filter apply(FilterParameters input) {
      return input.toAvroFilter();
    }
  };

  /**
   * Builds a filter comparing one metric with a timestamp written as decimal text, using no
   * selector and no aggregation.
   */
  FilterParameters getTimeFilter(int metricId, long timestamp, CompareType compareType) {
    FilterParameters filter = new FilterParameters();
    filter.setCompareType(compareType);
    filter.setValue("" + timestamp);
    MetricSelectorParameters params = new MetricSelectorParameters();
    params.setMetricID(metricId);
    params.setSelectorType(SelectorType.NONE);
    filter.setMetricSelectorParameters(params);
    filter.setAggregation(AggregationType.NONE);
    return filter;
  }

  /**
   * Returns the caller's filters followed by optional time bounds; addAll copies the lazy
   * transformed view at once into a new list.
   */
  List<Filter> getAvroFilterList(Long startTime, Long endTime) {

    List<Filter> avroFilters = new ArrayList<Filter>();

    if (this.filters != null) {
      avroFilters.addAll(Collections2.transform(this.filters, filterToAvro));
    }

    // Keeping items that finish at or after startTime and start before endTime selects those
    // overlapping the window [startTime, endTime).
    if (startTime != null) {
      FilterParameters filter = getTimeFilter(MetricEnum.FINISH_TIME.getUniqueMetricId(), startTime, CompareType.GTE);
      avroFilters.add(filter.toAvroFilter());
    }

    if (endTime != null) {
      FilterParameters filter = getTimeFilter(MetricEnum.START_TIME.getUniqueMetricId(), endTime, CompareType.LT);
      avroFilters.add(filter.toAvroFilter());
    }

    return avroFilters;
  }


  public Sort getAvroSort() {
    if (sort == null) {
      return null;
    }
    SortParameters sortParams = getSortParameters();
    // a sort that isn't of the form "<metricId>_<selectorType>" has no Avro form
    if (sortParams == null) {
      return null;
    }
    return sortParams.toAvroSort();
  }

  public CMONSchema.MetricContextEnum getContextEnum() {
    return contextEnum;
  }

  public void setContextEnum(CMONSchema.MetricContextEnum contextEnum) {
    this.contextEnum = contextEnum;
  }
}
