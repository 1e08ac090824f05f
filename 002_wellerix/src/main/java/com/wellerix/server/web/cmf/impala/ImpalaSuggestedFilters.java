/*
 * Supplies suggested filter expressions for searching Impala queries, each paired with a
 * translation key describing it. Four fixed filters are built once, in a static block, into an
 * immutable list. getFilters places a filter on the current user in front of them and builds it on
 * every call, because the username depends on who is logged in.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.cmf.work.WorkSuggestedFilter;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Some preconfigured filters that may be suggested to the user when they are
 * filling out queries.
 */
public class ImpalaSuggestedFilters {

  /**
   * Built once when the class loads and shared by all callers.
   */
  private static final ImmutableList<WorkSuggestedFilter> suggestedFilters;
  static {
    ImmutableList.Builder<WorkSuggestedFilter> builder = ImmutableList.builder();
    // None of the fixed expressions contains a format specifier, so String.format returns each
    // literal unchanged.
    builder.add(new WorkSuggestedFilter(
        String.format("query_duration > 10s"),
        new HumanizeBase.PreTranslatedResult("message.impala.suggestedFilter.longerThan10seconds")));
    builder.add(new WorkSuggestedFilter(
        String.format("query_state = EXCEPTION"),
        new HumanizeBase.PreTranslatedResult("message.impala.suggestedFilter.failedOrCancelledQueries")));
    builder.add(new WorkSuggestedFilter(
        String.format("query_type = DDL"),
        new HumanizeBase.PreTranslatedResult("message.impala.suggestedFilter.ddls")));
    builder.add(new WorkSuggestedFilter(
        String.format("statement RLIKE \".*left outer join.*\""),
        new HumanizeBase.PreTranslatedResult("message.impala.suggestedFilter.containingALeftOuterJoin")));

    suggestedFilters = builder.build();
  }

  /**
   * Returns a new mutable list of five filters on every call, with the user filter first, so
   * callers can change it without touching the shared list. For the username admin, the first
   * expression reads user = admin.
   */
  public static List<WorkSuggestedFilter> getFilters() {
    List<WorkSuggestedFilter> filters = Lists.newArrayList();
    // The username is read twice: once for the filter expression and once as the argument to the
    // translated description.
    filters.add(new WorkSuggestedFilter(String.format("user = %s", CurrentUser.getUsername()),
        new HumanizeBase.PreTranslatedResult("message.impala.suggestedFilter.currentUser",
            CurrentUser.getUsername())));
    filters.addAll(suggestedFilters);
    return filters;
  }

}
