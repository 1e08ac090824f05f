/*
 * Holds the criteria of a log search, parsed from request strings. A builder fills one shared
 * instance field by field, splitting comma lists into sets, and validateAndBuild checks the
 * required values and returns that same instance. Because the builder keeps its reference, builder
 * calls made after validateAndBuild still change the returned filters. The getters return the
 * internal sets themselves, so changes made through them affect this object.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.logs.LogLevel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Set;

import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.isNumeric;
import static org.apache.commons.lang.StringUtils.split;
import org.joda.time.DateTime;

public class LogSearchFilters {

  /**
   * Upper bound for the timeout; validateAndBuild accepts values 1 through 90 inclusive.
   */
  @VisibleForTesting
  static final int MAX_SEARCH_TIMEOUT = 90;

  /**
   * Builder for the {@link LogSearchFilters}
   */
  public static class LogSearchFiltersBuilder {

    /**
     * The only object the builder ever creates; every with-method mutates it in place.
     */
    private final LogSearchFilters instance = new LogSearchFilters();

    LogSearchFiltersBuilder() {
    }

    public LogSearchFiltersBuilder withStartTimeInMills(String timeInMills) {
      // Long.parseLong throws NumberFormatException for null or non-digit input, so a bad start
      // value fails here rather than in validateAndBuild.
      instance.startTime = new DateTime(Long.parseLong(timeInMills));
      return this;
    }

    public LogSearchFiltersBuilder withEndTimeInMills(String timeInMills) {
      instance.endTime = new DateTime(Long.parseLong(timeInMills));
      return this;
    }

    public LogSearchFiltersBuilder withLogLevel(String levelStr) {
      instance.logLevel = LogLevel.safeLogLevel(levelStr);
      return this;
    }

    public LogSearchFiltersBuilder withTimeout(String timeoutStr) {
      // commons-lang isNumeric accepts digits only, so "-5" and "1.5" are rejected here; an empty
      // string passes this test but then fails in Integer.valueOf, as do digit strings too large
      // for an int.
      if (!isNumeric(timeoutStr)) {
        throw new IllegalArgumentException("Search request must have "
            + "integer timeout parameter 'timeout'");
      }
      instance.timeout = Integer.valueOf(timeoutStr);
      return this;
    }

    public LogSearchFiltersBuilder withQuery(String query) {
      instance.query = query;
      return this;
    }

    public LogSearchFiltersBuilder withNumResults(Integer numResults) {
      // A null argument throws NullPointerException on unboxing here, before validateAndBuild can
      // report the missing count.
      instance.numResults = new Long(numResults);
      return this;
    }

    public LogSearchFiltersBuilder withHostnames(String hostNamesStr) {
      if (isNotBlank(hostNamesStr)) {
        // commons-lang split drops empty tokens, so "a,,b" yields two names, each trimmed; the set
        // removes duplicates, and repeated calls add to the names already stored.
        String[] hostNames = split(hostNamesStr, ",");
        for (String hostName : hostNames) {
          instance.hostnames.add(hostName.trim());
        }
      }
      return this;
    }

    public LogSearchFiltersBuilder withRoleTypes(String roleTypesStr) {
      if (isNotBlank(roleTypesStr)) {
        String[] roleTypes = split(roleTypesStr, ",");
        for (String roleType : roleTypes) {
          // Only the text after the first colon is kept, so "a:b" stores "b" and "a:b:c" stores
          // "b:c"; tokens are not trimmed here.
          int colonIdx = roleType.indexOf(':');
          if (colonIdx != -1) {
            instance.roleTypes.add(roleType.substring(colonIdx + 1));
          } else {
            instance.roleTypes.add(roleType);
          }
        }
      }
      return this;
    }

    public LogSearchFiltersBuilder withRoleIds(String roleIdsStr) {
      if (isNotBlank(roleIdsStr)) {
        String[] roleIds = split(roleIdsStr, ",");
        for (String roleId : roleIds) {
          // Tokens are not trimmed, so "1, 2" throws NumberFormatException on " 2".
          instance.roleIds.add(Long.valueOf(roleId));
        }
        // -1 and -2 are pseudo role IDs selecting the agent and server logs.
        instance.includeAgentLogs = instance.roleIds.contains(-1L);
        // Example: "3,-1" leaves roleIds {3} with includeAgentLogs true; a second call with "4"
        // recomputes the flags from the set, which no longer holds -1, so includeAgentLogs becomes
        // false.
        instance.roleIds.remove(-1L);
        instance.includeServerLogs = instance.roleIds.contains(-2L);
        instance.roleIds.remove(-2L);
      }
      return this;
    }

    public LogSearchFiltersBuilder withServiceIds(String serviceIdsStr) {
      if (isNotBlank(serviceIdsStr)) {
        String[] roleIds = split(serviceIdsStr, ",");
        for (String roleId : roleIds) {
          // Parsed like role IDs, with no pseudo IDs removed.
          instance.serviceIds.add(Long.valueOf(roleId));
        }
      }
      return this;
    }

    public LogSearchFilters validateAndBuild() {

      // Checks run in a fixed order and the first failure is thrown, so a request missing both
      // start and end reports only start.
      if (instance.startTime == null) {
        throw new IllegalArgumentException("Search request must have parameter" + " 'start'");
      }

      if (instance.endTime == null) {
        throw new IllegalArgumentException("Search request must have parameter" + " 'end'");
      }

      if (instance.logLevel == null) {
        throw new IllegalArgumentException("Search request must have parameter" + " 'level'");
      }

      if (instance.numResults == null) {
        throw new IllegalArgumentException("Search request must have integer" + " parameters 'num'");
      }

      // Example: 0 and 91 are rejected, 1 and 90 pass; a timeout never set stays null and fails
      // here.
      if (instance.timeout == null || instance.timeout < 1 || instance.timeout > MAX_SEARCH_TIMEOUT) {
        throw new IllegalArgumentException("Search request must have integer" + " timeout parameter 'timeout' "
            + "greater than 0 and less than or equal to " + MAX_SEARCH_TIMEOUT);
      }
      return instance;
    }

  }

  /* Default private constructor */
  private LogSearchFilters() {
  }

  public static LogSearchFiltersBuilder builder() {
    return new LogSearchFiltersBuilder();
  }

  private DateTime startTime;
  private DateTime endTime;
  private Integer timeout;
  private LogLevel logLevel;
  private String query;
  private Long numResults;
  /**
   * The sets start empty, so a filter never given in the request reads as an empty set, not null.
   */
  private Set<String> hostnames = Sets.newHashSet();
  private Set<String> roleTypes = Sets.newHashSet();
  private Set<Long> roleIds = Sets.newHashSet();
  private Set<Long> serviceIds = Sets.newHashSet();
  private boolean includeAgentLogs;
  private boolean includeServerLogs;

  public DateTime getStartTime() {
    return startTime;
  }

  public DateTime getEndTime() {
    return endTime;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  public String getQuery() {
    return query;
  }

  public Long getNumResults() {
    return numResults;
  }

  public Set<String> getHostnames() {
    return hostnames;
  }

  public Set<String> getRoleTypes() {
    return roleTypes;
  }

  public Set<Long> getRoleIds() {
    return roleIds;
  }

  /**
   * The set of service IDs used to filter the log messages.
   */
  public Set<Long> getServiceIds() {
    return serviceIds;
  }

  public boolean isIncludeAgentLogs() {
    return includeAgentLogs;
  }

  public boolean isIncludeServerLogs() {
    return includeServerLogs;
  }

}
