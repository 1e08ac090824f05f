/*
 * Turns optional command criteria into a JPQL query over commands. Each setter stores one
 * criterion in a field, and null means the criterion is unset. createQuery and
 * createQueryForLongColumn build the text through queryString, where and order; while where writes
 * the text, it also puts each named parameter into a map. That map is bound onto the query
 * afterwards, and offset and limit are applied last, so the text, the parameters and the paging
 * all come from the same field values.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.joda.time.Instant;

/**
 * Builds a command search from the criteria that are set; unset criteria do not filter. Times are
 * epoch millis; "after" and "before" bounds are exclusive.
 */
public class CommandSearchBuilder {
  /** The names a search may be ordered by (in any case), and the command property of each. */
  private static final Map<String, String> ORDER_PROPERTIES = ImmutableMap.<String, String>builder()
      .put("id", "id")
      .put("name", "name")
      .put("state", "state")
      .put("active", "active")
      .put("success", "success")
      .put("starttime", "startInstant")
      .put("endtime", "endInstant")
      .build();
  /**
   * Used whenever orderBy is unset: newest start first, and sortOrder is then ignored.
   */
  private static final String DEFAULT_ORDER = "c.startInstant DESC";

  /**
   * Offset and limit become setFirstResult and setMaxResults in page; while they are null, no
   * paging is applied.
   */
  private Integer offset;
  private Integer limit;
  private Long startTimeAfter;
  private Long startTimeBefore;
  private Long endTimeAfter;
  private Long endTimeBefore;
  private String command;
  private Boolean topLevel;
  private Boolean serviceTopLevel;
  private String orderBy;
  private String sortOrder;
  private String state;
  private Boolean resultDataReaped;
  private Boolean active;
  private Boolean success;
  private DbHost host;
  private DbRole role;
  private DbService service;
  private DbCluster cluster;

  public CommandSearchBuilder setOffset(Integer offset) {
    this.offset = offset;
    return this;
  }

  public CommandSearchBuilder setLimit(Integer limit) {
    this.limit = limit;
    return this;
  }

  public CommandSearchBuilder setStartTimeAfter(Long startTimeAfter) {
    this.startTimeAfter = startTimeAfter;
    return this;
  }

  /**
   * Each primitive overload boxes its argument and delegates, so the two setters of a pair write
   * the same field.
   */
  public CommandSearchBuilder setStartTimeAfter(long startTimeAfter) {
    return setStartTimeAfter(Long.valueOf(startTimeAfter));
  }

  public CommandSearchBuilder setStartTimeBefore(Long startTimeBefore) {
    this.startTimeBefore = startTimeBefore;
    return this;
  }

  public CommandSearchBuilder setStartTimeBefore(long startTimeBefore) {
    return setStartTimeBefore(Long.valueOf(startTimeBefore));
  }

  public CommandSearchBuilder setEndTimeAfter(Long endTimeAfter) {
    this.endTimeAfter = endTimeAfter;
    return this;
  }

  public CommandSearchBuilder setEndTimeAfter(long endTimeAfter) {
    return setEndTimeAfter(Long.valueOf(endTimeAfter));
  }

  public CommandSearchBuilder setEndTimeBefore(Long endTimeBefore) {
    this.endTimeBefore = endTimeBefore;
    return this;
  }

  public CommandSearchBuilder setEndTimeBefore(long endTimeBefore) {
    return setEndTimeBefore(Long.valueOf(endTimeBefore));
  }

  public CommandSearchBuilder setCommand(String command) {
    this.command = command;
    return this;
  }

  /**
   * True searches only commands without a parent, false only child commands.
   */
  public CommandSearchBuilder setTopLevel(Boolean topLevel) {
    this.topLevel = topLevel;
    return this;
  }

  public CommandSearchBuilder searchTopLevel() {
    return setTopLevel(Boolean.TRUE);
  }

  public CommandSearchBuilder skipTopLevel() {
    return setTopLevel(Boolean.FALSE);
  }

  /**
   * With it, a command counts as top level also when its parent belongs to no service or to
   * another service: the top of the command's own service.
   */
  public CommandSearchBuilder searchServiceTopLevel() {
    return setServiceTopLevel(Boolean.TRUE);
  }

  /**
   * Searches the deleted commands.
   */
  public CommandSearchBuilder searchDeleted() {
    // There is only one state field, so this replaces any state set before and makes
    // includeDeletedCommands return true.
    return setState(CommandState.DELETED.name());
  }

  /**
   * The search is read for command ids (see createQueryForLongColumn).
   */
  public CommandSearchBuilder selectId() {
    return this;
  }

  /**
   * "asc" or "desc" (any case) for the order by property; ascending when unset.
   */
  public CommandSearchBuilder setSortOrder(String sortOrder) {
    this.sortOrder = sortOrder;
    return this;
  }

  /**
   * Applies to the top level search: see searchServiceTopLevel.
   */
  public CommandSearchBuilder setServiceTopLevel(Boolean serviceTopLevel) {
    this.serviceTopLevel = serviceTopLevel;
    return this;
  }

  /**
   * A command property to order by; another value throws IllegalArgumentException when the query
   * is built.
   */
  public CommandSearchBuilder setOrderBy(String orderBy) {
    this.orderBy = orderBy;
    return this;
  }

  public CommandSearchBuilder setState(String state) {
    this.state = state;
    return this;
  }

  public CommandSearchBuilder setResultDataReaped(Boolean resultDataReaped) {
    this.resultDataReaped = resultDataReaped;
    return this;
  }

  public CommandSearchBuilder setActive(Boolean active) {
    this.active = active;
    return this;
  }

  public CommandSearchBuilder setSuccess(Boolean success) {
    this.success = success;
    return this;
  }

  public CommandSearchBuilder setHost(DbHost host) {
    this.host = host;
    return this;
  }

  public CommandSearchBuilder setRole(DbRole role) {
    this.role = role;
    return this;
  }

  public CommandSearchBuilder setService(DbService service) {
    this.service = service;
    return this;
  }

  public CommandSearchBuilder setCluster(DbCluster cluster) {
    this.cluster = cluster;
    return this;
  }

  /**
   * Deleted commands are hidden from searches unless they are searched for by state.
   */
  public boolean includeDeletedCommands() {
    // This is true only for the exact name DELETED. Apart from that state filter, where adds no
    // condition about deleted commands.
    return CommandState.DELETED.name().equals(state);
  }

  /**
   * Conditions are added in a fixed order, each with a parameter of the same name; no criteria
   * gives "". For example, startTimeAfter 1000 and command "X" give " WHERE c.startInstant >
   * :startTimeAfter AND c.name = :command", with both values in params.
   */
  private String where(Map<String, Object> params) {
    List<String> conds = Lists.newArrayList();
    if (startTimeAfter != null) {
      conds.add("c.startInstant > :startTimeAfter");
      // Millis are bound as a Joda Instant, not as a raw long.
      params.put("startTimeAfter", new Instant(startTimeAfter));
    }
    if (startTimeBefore != null) {
      conds.add("c.startInstant < :startTimeBefore");
      params.put("startTimeBefore", new Instant(startTimeBefore));
    }
    if (endTimeAfter != null) {
      conds.add("c.endInstant > :endTimeAfter");
      params.put("endTimeAfter", new Instant(endTimeAfter));
    }
    if (endTimeBefore != null) {
      conds.add("c.endInstant < :endTimeBefore");
      params.put("endTimeBefore", new Instant(endTimeBefore));
    }
    if (command != null) {
      conds.add("c.name = :command");
      params.put("command", command);
    }
    // topLevel true alone adds "par IS NULL"; together with serviceTopLevel that condition is
    // replaced by the broader one below. topLevel false adds "par IS NOT NULL" and, with
    // serviceTopLevel, the service condition as well, so only children of another service's or no
    // service's commands match.
    boolean serviceTop = serviceTopLevel != null && serviceTopLevel;
    if (topLevel != null && topLevel && !serviceTop) {
      conds.add("par IS NULL");
    } else if (topLevel != null && !topLevel) {
      conds.add("par IS NOT NULL");
    }
    if (serviceTop) {
      // With the left join, par is null for a command that has no parent, so such a command passes
      // the first alternative.
      conds.add("(par IS NULL OR par.service IS NULL OR par.service <> c.service)");
    }
    if (state != null) {
      conds.add("c.state = :state");
      params.put("state", state);
    }
    if (resultDataReaped != null) {
      conds.add("c.resultDataReaped = :resultDataReaped");
      params.put("resultDataReaped", resultDataReaped);
    }
    if (active != null) {
      conds.add("c.active = :active");
      params.put("active", active);
    }
    if (success != null) {
      conds.add("c.success = :success");
      params.put("success", success);
    }
    if (host != null) {
      conds.add("c.host = :host");
      params.put("host", host);
    }
    if (role != null) {
      conds.add("c.role = :role");
      params.put("role", role);
    }
    if (service != null) {
      conds.add("c.service = :service");
      params.put("service", service);
    }
    if (cluster != null) {
      conds.add("c.cluster = :cluster");
      params.put("cluster", cluster);
    }
    // Conditions are joined with AND, so every criterion that is set must hold.
    return conds.isEmpty() ? "" : " WHERE " + Joiner.on(" AND ").join(conds);
  }

  private String order() {
    if (orderBy == null) {
      return " ORDER BY " + DEFAULT_ORDER;
    }
    // orderBy is matched case-insensitively. For example, "StartTime" with sortOrder "desc" gives
    // " ORDER BY c.startInstant DESC", and a null sortOrder gives ASC.
    String property = ORDER_PROPERTIES.get(orderBy.toLowerCase());
    Preconditions.checkArgument(property != null, "Invalid order: %s", orderBy);
    // sortOrder is only checked when orderBy is set; an invalid value throws
    // IllegalArgumentException while the query is being built.
    Preconditions.checkArgument(sortOrder == null || sortOrder.equalsIgnoreCase("asc")
        || sortOrder.equalsIgnoreCase("desc"), "Invalid sort order: %s", sortOrder);
    return " ORDER BY c." + property + " "
        + (sortOrder == null ? "ASC" : sortOrder.toUpperCase());
  }

  private String queryString(String select, Map<String, Object> params) {
    // A left join keeps commands that have no parent, with par null, which the top-level
    // conditions test; an inner join would drop them.
    return "SELECT " + select + " FROM " + DbCommand.class.getName() + " c LEFT JOIN c.parent par"
        + where(params) + order();
  }

  /**
   * The JPQL of the search.
   */
  public String createQueryString() {
    // The parameters collected here are thrown away, so the text keeps its named placeholders with
    // nothing bound to them.
    return queryString("c", Maps.<String, Object>newHashMap());
  }

  public TypedQuery<DbCommand> createQuery(EntityManager em) {
    Map<String, Object> params = Maps.newHashMap();
    // The query string is built before bind runs, and where fills params during that build, so the
    // map is complete when it is bound.
    return page(bind(em.createQuery(queryString("c", params), DbCommand.class), params));
  }

  /**
   * The same search for the ids of the commands.
   */
  public TypedQuery<Long> createQueryForLongColumn(EntityManager em) {
    Map<String, Object> params = Maps.newHashMap();
    // Same conditions and order, selecting only c.id, so the results are Long ids.
    return page(bind(em.createQuery(queryString("c.id", params), Long.class), params));
  }

  private <T> TypedQuery<T> bind(TypedQuery<T> q, Map<String, Object> params) {
    // Every name in params was added together with the condition that uses it, so each bound name
    // appears in the query text.
    for (Map.Entry<String, Object> e : params.entrySet()) {
      q.setParameter(e.getKey(), e.getValue());
    }
    return q;
  }

  private <T> TypedQuery<T> page(TypedQuery<T> q) {
    // Paging is applied after binding, and only for values that were set.
    if (offset != null) {
      q.setFirstResult(offset);
    }
    if (limit != null) {
      q.setMaxResults(limit);
    }
    return q;
  }
}
