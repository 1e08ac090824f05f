/*
 * Supplies the suggested query filters for the YARN applications view, each pairing a filter
 * expression with a message key for its label. The fixed filters are built once in the static
 * initializer, and getFilters puts a filter for the current user in front of them on every call.
 */
package com.wellerix.server.web.cmf.yarn;

import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.cmf.work.WorkSuggestedFilter;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class YarnSuggestedFilters {

  /**
   * Built once at class load, immutable and shared by all callers; only the user filter varies per
   * call.
   */
  private static final ImmutableList<WorkSuggestedFilter> suggestedFilters;

  static {
    ImmutableList.Builder<WorkSuggestedFilter> builder = ImmutableList.builder();
    // The format strings here contain no placeholders, so String.format returns them unchanged.
    builder.add(new WorkSuggestedFilter(
        String.format("application_duration > 1h"),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.longerThanOneHour")));

    builder.add(new WorkSuggestedFilter(
        String.format("state = SUCCEEDED"),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.succeededApplications")));

    builder.add(new WorkSuggestedFilter(
        String.format("state = RUNNING"),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.running")));

    builder.add(new WorkSuggestedFilter(
        String.format("state = FAILED"),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.failedMr2Jobs")));

    builder.add(new WorkSuggestedFilter(
        String.format("applicationType = SPARK"),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.sparkApplications")));

    // The regex .* matches any string; which applications it selects depends on how the query
    // handles applications lacking this attribute.
    builder.add(new WorkSuggestedFilter(
        String.format("hive_query_id RLIKE \".*\""),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.hiveApplications")));

    builder.add(new WorkSuggestedFilter(
        String.format("oozie_id RLIKE \".*\""),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.oozieApplications")));

    builder.add(new WorkSuggestedFilter(
        String.format("pig_id RLIKE \".*\""),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.pigApplications")));

    suggestedFilters = builder.build();
  }

  /**
   * Get a list of suggested filters based in yarn applications.
   */
  public static List<WorkSuggestedFilter> getFilters() {
    // A new mutable list is built on each call because the first entry depends on the user of the
    // current request.
    List<WorkSuggestedFilter> filters = Lists.newArrayList();
    // The username is used twice: in the filter text, and as the message argument for the
    // translated label.
    filters.add(new WorkSuggestedFilter(
        String.format("user = %s", CurrentUser.getUsername()),
        new HumanizeBase.PreTranslatedResult("message.yarn.suggestedFilter.currentUser",
            new String[] {CurrentUser.getUsername()})));

    // The shared fixed filters follow the user filter, in the order they were added.
    filters.addAll(suggestedFilters);

    return filters;
  }
}
