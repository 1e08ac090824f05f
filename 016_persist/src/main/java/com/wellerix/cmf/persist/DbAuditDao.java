/*
 * Reads audit records through a caller-supplied entity manager and builds new audit records for
 * the server's actions. Each read assembles a JPQL query from optional conditions, keeps the time
 * window half-open (start inclusive, end exclusive), sorts newest first and pages with offset and
 * limit. The entity-based reads funnel into one private query helper; the filter-based and
 * AuditParams-based reads build their own query text the same way. The static factories never
 * touch the entity manager: each fills the cluster, service, role, host, command, user, host
 * template or external account the action concerns, picks an AuditType and writes a readable
 * message, and persisting the result is left to the caller.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Decommissionable;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Enums.AuditType;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.joda.time.Instant;

/**
 * Reads audits, newest first, and makes the audit records of the server's actions.
 */
public class DbAuditDao {
  /**
   * For each filter property, the JPQL condition on the audit "a" that it stands for; ":p" is
   * replaced by the parameter of the filter's values.
   */
  private static final Map<String, String> FILTER_CONDITIONS =
      ImmutableMap.<String, String>builder()
          .put("service", "a.serviceId IN (SELECT s.id FROM DbService s WHERE s.name IN (:p))")
          .put("role", "a.roleId IN (SELECT r.id FROM DbRole r WHERE r.name IN (:p))")
          .put("command", "a.commandId IN (SELECT c.id FROM DbCommand c WHERE c.name IN (:p))")
          .put("cluster", "a.clusterId IN (SELECT c.id FROM DbCluster c WHERE c.name IN (:p))")
          .put("username",
              "a.actingUserId IN (SELECT u.id FROM DbUser u WHERE u.name IN (:p))")
          .put("host_ip_address",
              "a.hostId IN (SELECT h.id FROM DbHost h WHERE h.address IN (:p))")
          .put("host_name", "a.hostId IN (SELECT h.id FROM DbHost h WHERE h.name IN (:p))")
          .put("ip_address", "a.ipAddress IN (:p)")
          .put("message", "a.message IN (:p)")
          .put("audit_type", "a.auditType IN (:p)")
          .build();

  /**
   * Supplied by the caller and never opened, closed or committed here, so every read runs in
   * whatever transaction the caller holds.
   */
  private final EntityManager em;

  public DbAuditDao(EntityManager em) {
    this.em = em;
  }

  /**
   * The audits created in [startTime, endTime), newest first; -1 leaves a bound open.
   */
  public List<DbAudit> getAudits(long startTime, long endTime, int offset, int limit) {
    // Leaves user, audit type and allowed unset, so only the time window and paging narrow the
    // result.
    return getAudits(AuditParams.builder().setStartTime(startTime).setEndTime(endTime)
        .setOffset(offset).setLimit(limit).build());
  }

  /**
   * The audits of the service, created in [startTime, endTime), newest first; -1 leaves a bound
   * open.
   */
  public List<DbAudit> getAudits(DbService service, long startTime, long endTime, int offset,
      int limit) {
    // The service must be non-null, since its id is read before any query is built.
    return getAudits("a.serviceId = :id", ImmutableMap.<String, Object>of("id", service.getId()),
        startTime, endTime, offset, limit);
  }

  /**
   * The audits of the service's roles of the role type, created in [startTime, endTime), newest
   * first; -1 leaves a bound open.
   */
  public List<DbAudit> getAudits(DbService service, String roleType, long startTime,
      long endTime, int offset, int limit) {
    // The subquery takes roles of that type from every service; ANDing it with the service id
    // keeps only audits of this service's roles, so an audit with no role is left out.
    return getAudits("a.serviceId = :id AND a.roleId IN "
        + "(SELECT r.id FROM DbRole r WHERE r.roleType = :roleType)",
        ImmutableMap.<String, Object>of("id", service.getId(), "roleType", roleType),
        startTime, endTime, offset, limit);
  }

  /**
   * The audits of the role, created in [startTime, endTime), newest first; -1 leaves a bound open.
   */
  public List<DbAudit> getAudits(DbRole role, long startTime, long endTime, int offset,
      int limit) {
    return getAudits("a.roleId = :id", ImmutableMap.<String, Object>of("id", role.getId()),
        startTime, endTime, offset, limit);
  }

  /**
   * The audits of the host, created in [startTime, endTime), newest first; -1 leaves a bound open.
   */
  public List<DbAudit> getAudits(DbHost host, long startTime, long endTime, int offset,
      int limit) {
    return getAudits("a.hostId = :id", ImmutableMap.<String, Object>of("id", host.getId()),
        startTime, endTime, offset, limit);
  }

  /**
   * The audits of the external account, created in [startTime, endTime), newest first; -1 leaves
   * a bound open.
   */
  public List<DbAudit> getAudits(DbExternalAccount account, long startTime, long endTime,
      int offset, int limit) {
    // Same shape as the other entity reads, keyed on the external account id.
    return getAudits("a.externalAccountId = :id",
        ImmutableMap.<String, Object>of("id", account.getId()), startTime, endTime, offset, limit);
  }

  private List<DbAudit> getAudits(String condition, Map<String, Object> conditionParams,
      long startTime, long endTime, int offset, int limit) {
    // The caller's condition comes first, so the optional time bounds can always be appended with
    // " AND ".
    StringBuilder jpql = new StringBuilder("SELECT a FROM DbAudit a WHERE ").append(condition);
    // A mutable copy is needed because callers pass an ImmutableMap, which would throw on the puts
    // below.
    Map<String, Object> params = Maps.newHashMap(conditionParams);
    // Only exactly -1 opens a bound; any other value, negative ones included, is turned into an
    // Instant and compared. For example startTime 1000 and endTime 2000 keep an audit created at
    // 1000 and drop one created at 2000.
    if (startTime != -1L) {
      jpql.append(" AND a.createdInstant >= :startTime");
      params.put("startTime", new Instant(startTime));
    }
    if (endTime != -1L) {
      jpql.append(" AND a.createdInstant < :endTime");
      params.put("endTime", new Instant(endTime));
    }
    // Sorting is by creation instant alone, so audits created at the same instant come back in an
    // order the query leaves unspecified, and paging across such a tie can shift between calls.
    jpql.append(" ORDER BY a.createdInstant DESC");
    TypedQuery<DbAudit> q = em.createQuery(jpql.toString(), DbAudit.class);
    // Every name put into params appears in the text, and every name in the text was put into
    // params, so each placeholder gets exactly one binding.
    for (Map.Entry<String, Object> e : params.entrySet()) {
      q.setParameter(e.getKey(), e.getValue());
    }
    // The offset is applied after the descending sort: offset 20 with limit 10 returns the 21st to
    // 30th newest audits. JPA rejects a negative offset or limit with IllegalArgumentException.
    q.setFirstResult(offset);
    q.setMaxResults(limit);
    return q.getResultList();
  }

  /**
   * The audits that match every filter (the values of one filter are alternatives) and were
   * created in [startTime, endTime), newest first. Only EQ filters on the properties of
   * FILTER_CONDITIONS are supported; others throw IllegalArgumentException.
   */
  public List<DbAudit> getAudits(Collection<Filter> filters, Instant startTime, Instant endTime,
      int offset, int limit) {
    // "1 = 1" lets every filter and bound be appended uniformly with " AND "; with no filters and
    // both instants null the query returns all audits, newest first.
    StringBuilder jpql = new StringBuilder("SELECT a FROM DbAudit a WHERE 1 = 1");
    Map<String, Object> params = Maps.newHashMap();
    int i = 0;
    // Filters are combined with AND; the values inside a single filter become one IN list, so they
    // act as alternatives.
    for (Filter f : filters) {
      // An unknown property name fails here, before any query text reaches the entity manager.
      String condition = FILTER_CONDITIONS.get(f.getPropertyName());
      Preconditions.checkArgument(condition != null, "Unsupported audit filter %s",
          f.getPropertyName());
      // Only EQ is accepted, because each condition template expresses equality through IN; any
      // other comparison fails before the query is built.
      Preconditions.checkArgument(f.getCompareType() == CompareType.EQ,
          "Unsupported comparison %s for audit filter %s", f.getCompareType(),
          f.getPropertyName());
      // Each filter gets its own parameter name, p0, p1 and so on, so two filters on the same
      // property do not share one binding.
      String p = "p" + i++;
      // Each template holds ":p" once, and the replacement runs on the template rather than on the
      // growing query. For example filters on service and then host_name produce "... WHERE s.name
      // IN (:p0)" and "... WHERE h.name IN (:p1)".
      jpql.append(" AND ").append(condition.replace(":p", ":" + p));
      // The values are copied into a list so that the IN clause is bound to a collection.
      params.put(p, Lists.newArrayList(f.getValues()));
    }
    // Here a null Instant, not -1, leaves the bound open.
    if (startTime != null) {
      jpql.append(" AND a.createdInstant >= :startTime");
      params.put("startTime", startTime);
    }
    if (endTime != null) {
      jpql.append(" AND a.createdInstant < :endTime");
      params.put("endTime", endTime);
    }
    jpql.append(" ORDER BY a.createdInstant DESC");
    TypedQuery<DbAudit> q = em.createQuery(jpql.toString(), DbAudit.class);
    for (Map.Entry<String, Object> e : params.entrySet()) {
      q.setParameter(e.getKey(), e.getValue());
    }
    q.setFirstResult(offset);
    q.setMaxResults(limit);
    return q.getResultList();
  }

  /**
   * The audits that match the parameters, newest first.
   */
  public List<DbAudit> getAudits(AuditParams p) {
    // Starts from "1 = 1" for the same reason as the filter query: every unset field simply adds
    // nothing.
    StringBuilder jpql = new StringBuilder("SELECT a FROM DbAudit a WHERE 1 = 1");
    Map<String, Object> params = Maps.newHashMap();
    // Matches the user who performed the action, not the user an audit is about.
    if (p.user != null) {
      jpql.append(" AND a.actingUserId = :userId");
      params.put("userId", p.user.getId());
    }
    if (p.auditType != null) {
      jpql.append(" AND a.auditType = :auditType");
      // Bound by the enum's name string rather than the enum value itself.
      params.put("auditType", p.auditType.name());
    }
    // A null Boolean means no filter; once setAllowed has been called, only audits with that exact
    // flag are returned.
    if (p.allowed != null) {
      jpql.append(" AND a.allowed = :allowed");
      params.put("allowed", p.allowed);
    }
    // Same -1 convention as the entity-based reads: start inclusive, end exclusive.
    if (p.startTime != -1L) {
      jpql.append(" AND a.createdInstant >= :startTime");
      params.put("startTime", new Instant(p.startTime));
    }
    if (p.endTime != -1L) {
      jpql.append(" AND a.createdInstant < :endTime");
      params.put("endTime", new Instant(p.endTime));
    }
    jpql.append(" ORDER BY a.createdInstant DESC");
    TypedQuery<DbAudit> q = em.createQuery(jpql.toString(), DbAudit.class);
    for (Map.Entry<String, Object> e : params.entrySet()) {
      q.setParameter(e.getKey(), e.getValue());
    }
    // With the builder defaults, offset 0 and limit Integer.MAX_VALUE, every matching audit is
    // returned.
    q.setFirstResult(p.offset);
    q.setMaxResults(p.limit);
    return q.getResultList();
  }

  /**
   * What to read audits by; unset fields do not filter. Times are epoch millis, -1 for open.
   */
  public static class AuditParams {
    /**
     * Only the user's id is used, so a detached user with a valid id works.
     */
    private DbUser user;
    private AuditType auditType;
    /**
     * Boxed so that null can stand for "either value"; the builder's setter takes a primitive, so
     * there is no way to set it back to null.
     */
    private Boolean allowed;
    /**
     * -1 is the sentinel that leaves the bound open, in epoch milliseconds like the other
     * overloads.
     */
    private long startTime = -1L;
    private long endTime = -1L;
    private int offset = 0;
    /**
     * Integer.MAX_VALUE means no practical cap on the number of results.
     */
    private int limit = Integer.MAX_VALUE;

    private AuditParams() {
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      /**
       * The builder mutates this one instance and build hands out that same instance, so calling a
       * setter after build changes params already handed out; use a fresh builder for each query.
       */
      private final AuditParams p = new AuditParams();

      public Builder setUser(DbUser user) {
        p.user = user;
        return this;
      }

      public Builder setAuditType(AuditType auditType) {
        p.auditType = auditType;
        return this;
      }

      /**
       * Autoboxes into the Boolean field, which turns the allowed filter on.
       */
      public Builder setAllowed(boolean allowed) {
        p.allowed = allowed;
        return this;
      }

      public Builder setStartTime(long startTime) {
        p.startTime = startTime;
        return this;
      }

      public Builder setEndTime(long endTime) {
        p.endTime = endTime;
        return this;
      }

      public Builder setOffset(int offset) {
        p.offset = offset;
        return this;
      }

      public Builder setLimit(int limit) {
        p.limit = limit;
        return this;
      }

      /**
       * Does no validation: offsets, limits and time bounds are used as given when the query runs.
       */
      public AuditParams build() {
        return p;
      }
    }
  }

  // The audit records.

  private static DbAudit audit(AuditType type, DbUser actingUser, String ip, DbCluster cluster,
      DbService service, DbRole role, DbHost host, DbCommand command, DbUser user,
      DbHostTemplate hostTemplate, DbExternalAccount account, String message, boolean allowed) {
    // Every factory goes through here, so every record carries the acting user, the address and
    // the allowed flag in the same constructor positions; two constructor positions are always
    // passed null by this class.
    return new DbAudit(type, actingUser, cluster, service, role, host, command, null, user,
        null, hostTemplate, account, message, ip, allowed);
  }

  /**
   * An audit of a cluster, service, role or host, filed under the entity's kind.
   */
  private static DbAudit auditEntity(DbUser actingUser, String ip, Object entity, String action) {
    // Checked in the order cluster, service, role, host; the first match sets the AuditType and
    // which related entities are filled. A role, for instance, also records its cluster and
    // service.
    if (entity instanceof DbCluster) {
      DbCluster c = (DbCluster) entity;
      return audit(AuditType.CLUSTER, actingUser, ip, c, null, null, null, null, null, null,
          null, action + " cluster " + c.getName(), true);
    } else if (entity instanceof DbService) {
      DbService svc = (DbService) entity;
      // A service audit is also filed under the service's cluster, so cluster-level reads can see
      // it.
      return audit(AuditType.SERVICE, actingUser, ip, svc.getCluster(), svc, null, null, null,
          null, null, null, action + " service " + svc.getName(), true);
    } else if (entity instanceof DbRole) {
      DbRole r = (DbRole) entity;
      return audit(AuditType.ROLE, actingUser, ip, r.getCluster(), r.getService(), r,
          null, null, null, null, null, action + " role " + r.getName(), true);
    } else if (entity instanceof DbHost) {
      DbHost h = (DbHost) entity;
      return audit(AuditType.HOST, actingUser, ip, h.getCluster(), null, null, h, null, null,
          null, null, action + " host " + h.getName(), true);
    }
    // Reached for any entity of a fifth kind, so callers passing a Maintainable or
    // Decommissionable must give one of these four or get IllegalArgumentException.
    throw new IllegalArgumentException("Cannot audit " + entity);
  }

  public static DbAudit auditEnteredMaintenanceMode(DbUser actingUser, String ip,
      Maintainable entity) {
    return auditEntity(actingUser, ip, entity, "Entered Maintenance Mode for");
  }

  public static DbAudit auditExitedMaintenanceMode(DbUser actingUser, String ip,
      Maintainable entity) {
    return auditEntity(actingUser, ip, entity, "Exited Maintenance Mode for");
  }

  public static DbAudit auditStartDecommission(DbUser actingUser, String ip,
      Decommissionable entity) {
    return auditEntity(actingUser, ip, entity, "Started Decommission of");
  }

  public static DbAudit auditFinishDecommission(DbUser actingUser, String ip,
      Decommissionable entity) {
    return auditEntity(actingUser, ip, entity, "Finished Decommission of");
  }

  public static DbAudit auditRecommission(DbUser actingUser, String ip,
      Decommissionable entity) {
    return auditEntity(actingUser, ip, entity, "Recommissioned");
  }

  public static DbAudit auditStartOffline(DbUser actingUser, String ip,
      Decommissionable entity) {
    return auditEntity(actingUser, ip, entity, "Started taking offline");
  }

  public static DbAudit auditFinishOffline(DbUser actingUser, String ip,
      Decommissionable entity) {
    return auditEntity(actingUser, ip, entity, "Took offline");
  }

  /**
   * A request to cancel a running piece of work (an application, a query) of a service.
   */
  public static DbAudit auditCancelWorkRequest(DbUser actingUser, String ip, DbService service,
      String workId, String workType) {
    // Names the work by type and id in the message only; nothing about the work itself is stored
    // in a separate column.
    return audit(AuditType.SERVICE, actingUser, ip, service.getCluster(), service, null, null,
        null, null, null, null,
        "Requested to cancel " + workType + " " + workId + " of service " + service.getName(),
        true);
  }

  /**
   * A query cancellation is a work cancellation of type "query": for example query id abc on
   * service s gives "Requested to cancel query abc of service s".
   */
  public static DbAudit auditCancelImpalaQueryRequest(DbUser actingUser, String ip,
      DbService service, String queryId) {
    return auditCancelWorkRequest(actingUser, ip, service, queryId, "query");
  }

  /**
   * A run of the command that evicts old rows of the audit table, with its result.
   */
  public static DbAudit auditAuditTableEvictor(DbUser actingUser, String message) {
    // Has no address and no related entity, since the eviction run is not tied to any cluster or
    // request; the caller's message is stored unchanged.
    return audit(AuditType.COMMAND_GLOBAL, actingUser, null, null, null, null, null, null, null,
        null, null, message, true);
  }

  public static DbAudit auditLicenseChange(DbUser actingUser, String ip,
      Enums.LicenseType license) {
    return audit(AuditType.LICENSE, actingUser, ip, null, null, null, null, null, null, null,
        null, "License changed to " + license, true);
  }

  private static DbAudit auditParcel(DbUser actingUser, String ip, DbCluster cluster,
      String message) {
    // The type follows from the cluster: null makes it PARCEL_GLOBAL, and any cluster makes it
    // PARCEL_CLUSTER. Download and delete always pass null, so they are always global.
    return audit(cluster == null ? AuditType.PARCEL_GLOBAL : AuditType.PARCEL_CLUSTER,
        actingUser, ip, cluster, null, null, null, null, null, null, null, message, true);
  }

  private static String parcel(String product, String version) {
    // A null version leaves just the product: product foo with version 1.0 gives "foo-1.0", with
    // version null gives "foo".
    return version == null ? product : product + "-" + version;
  }

  public static DbAudit auditDownloadParcel(DbUser actingUser, String ip, String product,
      String version) {
    // Not tied to a cluster, so it is filed as a global parcel action.
    return auditParcel(actingUser, ip, null, "Started downloading parcel " + parcel(product, version));
  }

  public static DbAudit auditDeleteParcel(DbUser actingUser, String ip, String product,
      String version) {
    return auditParcel(actingUser, ip, null, "Deleted parcel " + parcel(product, version));
  }

  public static DbAudit auditDistributeParcel(DbUser actingUser, String ip, DbCluster cluster,
      String product, String version) {
    return auditParcel(actingUser, ip, cluster, "Started distributing parcel "
        + parcel(product, version) + " to cluster " + cluster.getName());
  }

  /**
   * userInitiated tells a user's request from the clean-up of a superseded parcel.
   */
  public static DbAudit auditUndistributeParcel(DbUser actingUser, String ip, DbCluster cluster,
      String product, String version, boolean userInitiated) {
    // userInitiated only changes the opening words of the message; the type and the related
    // entities are the same either way.
    return auditParcel(actingUser, ip, cluster, (userInitiated ? "Started removing from hosts" :
        "Automatically removing from hosts") + " parcel " + parcel(product, version)
        + " from cluster " + cluster.getName());
  }

  public static DbAudit auditActivateParcel(DbUser actingUser, String ip, DbCluster cluster,
      String product, String version) {
    return auditParcel(actingUser, ip, cluster, "Activated parcel " + parcel(product, version)
        + " on cluster " + cluster.getName());
  }

  public static DbAudit auditDeactivateParcel(DbUser actingUser, String ip, DbCluster cluster,
      String product) {
    // Takes no version, so the message names only the product.
    return auditParcel(actingUser, ip, cluster, "Deactivated parcel " + product
        + " on cluster " + cluster.getName());
  }

  public static DbAudit auditCancelParcel(DbUser actingUser, String ip, DbCluster cluster,
      String product, String version) {
    return auditParcel(actingUser, ip, cluster, "Cancelled action on  parcel "
        + parcel(product, version) + " of cluster " + cluster.getName());
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbService service) {
    return audit(AuditType.SERVICE, actingUser, ip, service.getCluster(), service, null, null,
        null, null, null, null, "Created service " + service.getName(), true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip, DbService service) {
    return audit(AuditType.SERVICE, actingUser, ip, service.getCluster(), service, null, null,
        null, null, null, null, "Deleted service " + service.getName(), true);
  }

  public static DbAudit auditRenamed(DbUser actingUser, String ip, DbService service,
      String oldName) {
    // The old name comes from the caller and the new one is read from the service at this point,
    // so it must be called after the display name has been changed.
    return audit(AuditType.SERVICE, actingUser, ip, service.getCluster(), service, null, null,
        null, null, null, null,
        "Display name of service " + oldName + " changed to " + service.getDisplayName(), true);
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbRole role) {
    return audit(AuditType.ROLE, actingUser, ip, role.getCluster(), role.getService(), role,
        null, null, null, null, null, "Created role " + role.getName(), true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip, DbRole role) {
    return audit(AuditType.ROLE, actingUser, ip, role.getCluster(), role.getService(), role,
        null, null, null, null, null, "Deleted role " + role.getName(), true);
  }

  public static DbAudit auditUpdated(DbUser actingUser, String ip, DbRole role) {
    // Unlike role creation and deletion, which build their message here, this goes through
    // auditEntity and reads "Updated role <name>", with the same related entities.
    return auditEntity(actingUser, ip, role, "Updated");
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbClientConfig cc) {
    DbService service = cc.getService();
    // A client configuration has no column of its own in the record; it is filed under its service
    // and that service's cluster, with the file name in the message.
    return audit(AuditType.CLIENT_CONFIG, actingUser, ip, service.getCluster(), service, null,
        null, null, null, null, null,
        "Created client configuration " + cc.getFilename() + " of service " + service.getName(),
        true);
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbHost host) {
    return audit(AuditType.HOST, actingUser, ip, host.getCluster(), null, null, host, null,
        null, null, null, "Created host " + host.getName(), true);
  }

  public static DbAudit auditUpdated(DbUser actingUser, String ip, DbHost host) {
    return audit(AuditType.HOST, actingUser, ip, host.getCluster(), null, null, host, null,
        null, null, null, "Updated host " + host.getName(), true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip, DbHost host) {
    return audit(AuditType.HOST, actingUser, ip, host.getCluster(), null, null, host, null,
        null, null, null, "Deleted host " + host.getName(), true);
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbCluster cluster) {
    return audit(AuditType.CLUSTER, actingUser, ip, cluster, null, null, null, null, null, null,
        null, "Created cluster " + cluster.getName(), true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip, DbCluster cluster) {
    return audit(AuditType.CLUSTER, actingUser, ip, cluster, null, null, null, null, null, null,
        null, "Deleted cluster " + cluster.getName(), true);
  }

  public static DbAudit auditRenamed(DbUser actingUser, String ip, DbCluster cluster,
      String oldName) {
    return audit(AuditType.CLUSTER, actingUser, ip, cluster, null, null, null, null, null, null,
        null, "Display name of cluster " + oldName + " changed to " + cluster.getDisplayName(), true);
  }

  public static DbAudit auditCdhVersionUpgrade(DbUser actingUser, String ip,
      DbCluster cluster) {
    // Reads the version from the cluster when called, so it must be called after the cluster's
    // version has been updated.
    return audit(AuditType.CLUSTER, actingUser, ip, cluster, null, null, null, null, null, null,
        null, "Upgraded cluster " + cluster.getName() + " to CDH " + cluster.getCdhVersion(),
        true);
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbDataContext dataContext,
      DbCluster baseCluster) {
    // The data context has no column of its own; creation is filed under the base cluster the
    // caller passes.
    return audit(AuditType.CLUSTER, actingUser, ip, baseCluster, null, null, null, null, null,
        null, null, "Created data context " + dataContext.getName(), true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip,
      DbDataContext dataContext) {
    // Deletion takes no base cluster, so this record is linked to no cluster at all and names the
    // data context only in its message.
    return audit(AuditType.CLUSTER, actingUser, ip, null, null, null, null, null, null, null,
        null, "Deleted data context " + dataContext.getName(), true);
  }

  /** The kind, name and auth roles of the user, e.g. "external user bob [ROLE_USER]". */
  private static String userKind(DbUser user) {
    // Collects the effective role names so the message shows what access the user has.
    List<String> roles = Lists.newArrayList();
    for (DbAuthRole role : user.getAuthRoles()) {
      roles.add(role.getEffectiveUserRoleName());
    }
    // Sorting makes the message independent of the order the auth roles come back in.
    Collections.sort(roles);
    // The list prints in brackets: a user bob with roles ROLE_USER and ROLE_ADMIN gives "user bob
    // [ROLE_ADMIN, ROLE_USER]", with "external user" instead of "user" for an external account.
    return (user.isExternalUser() ? "external user " : "user ") + user.getName() + " " + roles;
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbUser user) {
    return audit(AuditType.USER, actingUser, ip, null, null, null, null, null, user, null, null,
        "Created " + userKind(user), true);
  }

  public static DbAudit auditUpdated(DbUser actingUser, String ip, DbUser user) {
    return audit(AuditType.USER, actingUser, ip, null, null, null, null, null, user, null, null,
        "Updated " + userKind(user), true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip, DbUser user) {
    return audit(AuditType.USER, actingUser, ip, null, null, null, null, null, user, null, null,
        "Deleted " + userKind(user), true);
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip,
      DbHostTemplate hostTemplate) {
    return audit(AuditType.HOST_TEMPLATE, actingUser, ip, hostTemplate.getCluster(), null, null,
        null, null, null, hostTemplate, null, "Created host template " + hostTemplate.getName(),
        true);
  }

  public static DbAudit auditUpdated(DbUser actingUser, String ip,
      DbHostTemplate hostTemplate) {
    return audit(AuditType.HOST_TEMPLATE, actingUser, ip, hostTemplate.getCluster(), null, null,
        null, null, null, hostTemplate, null, "Updated host template " + hostTemplate.getName(),
        true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip,
      DbHostTemplate hostTemplate) {
    return audit(AuditType.HOST_TEMPLATE, actingUser, ip, hostTemplate.getCluster(), null, null,
        null, null, null, hostTemplate, null, "Deleted host template " + hostTemplate.getName(),
        true);
  }

  public static DbAudit auditApplied(DbUser actingUser, String ip,
      DbHostTemplate hostTemplate) {
    return audit(AuditType.HOST_TEMPLATE, actingUser, ip, hostTemplate.getCluster(), null, null,
        null, null, null, hostTemplate, null, "Applied host template " + hostTemplate.getName(),
        true);
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbExternalAccount account) {
    return audit(AuditType.EXTERNAL_ACCOUNT, actingUser, ip, null, null, null, null, null, null,
        null, account, "Created external account " + account.getName(), true);
  }

  public static DbAudit auditUpdated(DbUser actingUser, String ip, DbExternalAccount account) {
    return audit(AuditType.EXTERNAL_ACCOUNT, actingUser, ip, null, null, null, null, null, null,
        null, account, "Updated external account " + account.getName(), true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip, DbExternalAccount account) {
    return audit(AuditType.EXTERNAL_ACCOUNT, actingUser, ip, null, null, null, null, null, null,
        null, account, "Deleted external account " + account.getName(), true);
  }

  public static DbAudit auditCreated(DbUser actingUser, String ip, DbCommandSchedule schedule) {
    return auditSchedule(actingUser, ip, schedule, "Created");
  }

  public static DbAudit auditUpdated(DbUser actingUser, String ip, DbCommandSchedule schedule) {
    return auditSchedule(actingUser, ip, schedule, "Updated");
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip, DbCommandSchedule schedule) {
    return auditSchedule(actingUser, ip, schedule, "Deleted");
  }

  /**
   * An audit of a command schedule, under the cluster, service, role and host it runs on.
   */
  private static DbAudit auditSchedule(DbUser actingUser, String ip, DbCommandSchedule schedule,
      String action) {
    return audit(AuditType.COMMAND_SCHEDULE, actingUser, ip, schedule.getCluster(),
        schedule.getService(), schedule.getRole(), schedule.getHost(), null, null, null, null,
        action + " schedule " + schedule.getId() + " for command " + schedule.getCommandName(),
        true);
  }

  /**
   * A peer (another server this one replicates with) is a setting of this server.
   */
  public static DbAudit auditCreated(DbUser actingUser, String ip, DbCmPeer peer) {
    return audit(AuditType.SETTINGS, actingUser, ip, null, null, null, null, null, null, null,
        null, "Created CM peer " + peer.getName(), true);
  }

  public static DbAudit auditUpdated(DbUser actingUser, String ip, DbCmPeer peer) {
    return audit(AuditType.SETTINGS, actingUser, ip, null, null, null, null, null, null, null,
        null, "Updated CM peer " + peer.getName(), true);
  }

  public static DbAudit auditDeleted(DbUser actingUser, String ip, DbCmPeer peer) {
    return audit(AuditType.SETTINGS, actingUser, ip, null, null, null, null, null, null, null,
        null, "Deleted CM peer " + peer.getName(), true);
  }

  /**
   * A login that succeeded; the user may be null for a user not in the database yet.
   */
  public static DbAudit auditLoginSuccess(DbUser user, String userName, String ip,
      boolean saml) {
    // The same user fills both the acting-user and subject-user positions, and the typed name goes
    // into the message, so the attempt stays readable even when user is null.
    return audit(AuditType.AUTHENTICATION, user, ip, null, null, null, null, null, user, null,
        null, "Successful login" + (saml ? " via SAML" : "") + " for user " + userName, true);
  }

  /**
   * A login that failed; the user may be null for an unknown user name.
   */
  public static DbAudit auditLoginFailure(DbUser user, String userName, String ip,
      boolean saml) {
    // The only factory in this class that records allowed as false, which is what the allowed
    // filter of AuditParams can select on.
    return audit(AuditType.AUTHENTICATION, user, ip, null, null, null, null, null, user, null,
        null, "Failed login" + (saml ? " via SAML" : "") + " for user " + userName, false);
  }

  public static DbAudit auditAPI(DbUser user, String message) {
    // Records no address.
    return auditAPI(user, null, message);
  }

  public static DbAudit auditAPI(DbUser user, String ip, String message) {
    return audit(AuditType.API, user, ip, null, null, null, null, null, null, null, null,
        message, true);
  }

  private static AuditType commandAuditType(DbCommand cmd) {
    // Picks the AuditType from the command's scope; every scope other than role, service or host,
    // including cluster scope, is filed as COMMAND_GLOBAL.
    switch (cmd.getCommandScope()) {
    case ROLE:
      return AuditType.COMMAND_ROLE;
    case SERVICE:
      return AuditType.COMMAND_SERVICE;
    case HOST:
      return AuditType.COMMAND_HOST;
    default:
      return AuditType.COMMAND_GLOBAL;
    }
  }

  private static DbAudit auditCommand(DbUser user, String ip, DbCommand cmd, String what) {
    // Copies whatever cluster, service, role and host the command holds, any of which may be null,
    // and links the command itself; the result of a run shows only in the verb of the message.
    return audit(commandAuditType(cmd), user, ip, cmd.getCluster(), cmd.getService(),
        cmd.getRole(), cmd.getHost(), cmd, null, null, null,
        what + " command " + cmd.getName(), true);
  }

  public static DbAudit auditCmdStarted(DbUser user, String ip, DbCommand cmd) {
    return auditCommand(user, ip, cmd, "Started");
  }

  public static DbAudit auditCmdSucceeded(DbUser user, String ip, DbCommand cmd) {
    return auditCommand(user, ip, cmd, "Succeeded");
  }

  public static DbAudit auditCmdFailed(DbUser user, String ip, DbCommand cmd) {
    return auditCommand(user, ip, cmd, "Failed");
  }

  public static DbAudit auditCmdAborted(DbUser user, String ip, DbCommand cmd) {
    return auditCommand(user, ip, cmd, "Aborted");
  }
}
