/*
 * Reads and updates DbCommand rows through JPQL on the DAO's entity manager, plus one native SQL
 * count and several bulk UPDATEs. A Hibernate session filter named by VALID_CMDS is switched on by
 * the default constructor. Methods that need the rows it hides switch it off around their query
 * and back on in a finally block. The completed-command listings share helpers that append
 * optional time-range and success clauses, and each clause must be matched by a parameter binding
 * that tests the same -1 or null sentinel. Owner deletion marks commands DELETED and clears every
 * owner link in one UPDATE, while delete(DbCommand) removes a whole command tree from the
 * persistence context.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbLock;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.Session;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbCommandDao2 extends DbBaseDAO2<DbCommand> {
  private static final Logger LOG =
      LoggerFactory.getLogger(DbCommandDao2.class);
  /**
   * Association names through which a command can belong to something; markCommandsAsDeleted
   * accepts only these, and UNSET_OWNERS_STR is built from them, so adding an owner here also
   * clears it on deletion.
   */
  private static final Set<String> OWNERS = ImmutableSet.of(
      "host", "cluster", "service", "role");
  private static final String UNSET_OWNERS_STR;

  static {
    // Produces ", c.host = null , c.cluster = null , c.service = null , c.role = null " in the
    // set's insertion order; the leading comma lets it follow "c.state = :state" inside one SET
    // clause.
    StringBuilder sb = new StringBuilder();
    for (String owner : OWNERS) {
      sb.append(", c." + owner + " = null ");
    }
    UNSET_OWNERS_STR = sb.toString();
  }

  /**
   * Returns the immutable set itself, so tests can read it but not change it.
   */
  @VisibleForTesting
  public static Set<String> getCommandOwners() {
    return OWNERS;
  }

  private static final String VALID_CMDS = "cmdNotDeleted";
  /**
   * Defaults to enabling the filter, so ordinary lookups through this DAO skip whatever it
   * excludes.
   */
  public DbCommandDao2(EntityManager em) {
    this(em, true);
  }

  /**
   * Passing false does not disable the filter; it just leaves the session's current filter state
   * as it is.
   */
  public DbCommandDao2(EntityManager em, boolean enableDeleteFilter) {
    super(em);
    if (enableDeleteFilter) {
      enableDeletedFilter();
    }
  }

  /**
   * Both toggles act on the Hibernate Session behind the entity manager, so they affect every
   * query run on that session, not only this DAO's.
   */
  void enableDeletedFilter() {
    Session ses = entityManager.unwrap(Session.class);
    ses.enableFilter(VALID_CMDS);
  }

  void disableDeletedFilter() {
    Session ses = entityManager.unwrap(Session.class);
    ses.disableFilter(VALID_CMDS);
  }

  /**
   * Top level means the command has no parent, so child steps of a running command are left out.
   */
  public List<DbCommand> getActiveToplevelCommands() {
    TypedQuery<DbCommand> query =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
            " c WHERE c.active = true AND c.parent is null", DbCommand.class);
    return query.getResultList();
  }

  public List<DbCommand> getActiveCommands() {
    TypedQuery<DbCommand> query =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
            " c WHERE c.active = true", DbCommand.class);
    return query.getResultList();
  }

  /**
   * Returns a list of all active commands eligible to be run on
   * {@code cmServerId}. A command is eligible if its stickiness is either not
   * set or if it equals {@code cmServerId}.
   */
  public List<DbCommand> getActiveCommands(String cmServerId) {
    // Rejected up front; a null id would only ever match commands with no stickiness.
    Preconditions.checkNotNull(cmServerId);
    TypedQuery<DbCommand> query =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
                " c WHERE c.active = true AND " +
                "(c.stickWith IS null OR " +
                "c.stickWith = :cmServerId)",
            DbCommand.class);
    query.setParameter("cmServerId", cmServerId);
    return query.getResultList();
  }

  /**
   * Returns the currently active commands that are not associated with any
   * service, role or cluster.
   */
  public List<DbCommand> getGlobalActiveCommands() {
    // Host is not tested, so a command tied only to a host and to no service, role or cluster
    // still counts as global.
    TypedQuery<DbCommand> query =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
            " c WHERE c.service = null AND c.role = null AND c.cluster = null " +
              "AND c.active = true",
            DbCommand.class);
    return query.getResultList();
  }

  @Override
  protected Class<DbCommand> getDbClass() {
    return DbCommand.class;
  }

  public List<Long> getDeletedCommandIds() {
    try {
      // The filter is turned off because this query looks for DELETED rows. The finally block
      // always turns it back on, even if it was off before this call.
      disableDeletedFilter();
      TypedQuery<Long> query = entityManager.createQuery(
          "SELECT c.id FROM " + DbCommand.class.getName() +
              " c WHERE c.state = :state " +
              "ORDER BY c.id", Long.class);
      // Command state is stored as the enum's string form, so the parameter is bound as a String.
      query.setParameter("state", Enums.CommandState.DELETED.toString());
      return query.getResultList();
    } finally {
      enableDeletedFilter();
    }
  }

  /**
   * A command counts as top level for the service if it has no parent, its parent has no service,
   * or its parent belongs to another service. The LEFT JOIN keeps parentless commands, which an
   * inner join would drop. Only finished commands (active = false) are returned, newest end time
   * first.
   */
  public List<DbCommand> getServiceTopLevelCompletedCommands(DbService service,
      long startTime, long endTime, int offset, int limit, Boolean success) {

    String timeRangeCondition = getTimeRangeCondition(startTime, endTime);

    String successCondition = getSuccessCondition(success);

    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
                " c LEFT JOIN c.parent AS parent " +
                "WHERE c.service = :service  " +
                "AND (parent = null OR parent.service is null OR parent.service != c.service)  " +
                "AND c.active = false " +
                successCondition +
                timeRangeCondition +
                "ORDER BY c.endInstant DESC, c.startInstant DESC",
            DbCommand.class);
    // Paging is applied after the ORDER BY, so offset 20 with limit 10 gives the 21st to 30th most
    // recently ended commands.
    commandsQuery.setFirstResult(offset);
    commandsQuery.setMaxResults(limit);
    commandsQuery.setParameter("service", service);
    // Must run after the query text is built from the same arguments; binding a parameter the text
    // lacks, or leaving one unbound, makes JPA fail.
    addTimeRangeParameters(commandsQuery, startTime, endTime);
    addSuccessParameters(commandsQuery, success);

    return commandsQuery.getResultList();
  }

  /**
   * Same as the service listing but over every command with no parent, whoever owns it.
   */
  public List<DbCommand> getAllTopLevelCompletedCommands(long startTime,
      long endTime, int offset, int limit, Boolean success) {

    String timeRangeCondition = getTimeRangeCondition(startTime, endTime);
    String successCondition = getSuccessCondition(success);

    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
                " c " +
                "WHERE c.parent is null " +
                "AND c.active = false " +
                timeRangeCondition +
                successCondition +
                "ORDER BY c.endInstant DESC, c.startInstant DESC",
            DbCommand.class);
    commandsQuery.setFirstResult(offset);
    commandsQuery.setMaxResults(limit);
    addTimeRangeParameters(commandsQuery, startTime, endTime);
    addSuccessParameters(commandsQuery, success);

    return commandsQuery.getResultList();
  }

  /**
   * Selects commands whose run overlaps the window: started before endTime and ended after
   * startTime, with -1 leaving that side open. For example, startTime 1000 and endTime -1 give
   * "AND c.endInstant > :startTime ". Each clause begins with AND, so it must follow an existing
   * predicate.
   */
  private String getTimeRangeCondition(long startTime, long endTime) {
    String timeRangeCondition = "";
    if (endTime != -1L) {
      timeRangeCondition = timeRangeCondition + "AND c.startInstant < :endTime ";
    }
    if (startTime != -1L) {
      timeRangeCondition = timeRangeCondition + "AND c.endInstant > :startTime ";
    }
    return timeRangeCondition;
  }

  /**
   * A null success means both successful and failed commands are returned.
   */
  private String getSuccessCondition(Boolean success) {
    String successCondition = "";
    if (success != null) {
      successCondition = "AND c.success = :success ";
    }
    return successCondition;
  }

  private void addTimeRangeParameters(TypedQuery<DbCommand> commandsQuery,
      long startTime, long endTime) {
    // These -1 tests mirror getTimeRangeCondition exactly, so each bound is set only when its
    // placeholder is in the query.
    if (startTime != -1L) {
      commandsQuery.setParameter("startTime", new Instant(startTime));
    }
    if (endTime != -1L) {
      commandsQuery.setParameter("endTime", new Instant(endTime));
    }
  }

  private void addSuccessParameters(TypedQuery<DbCommand> commandsQuery,
      Boolean success) {
    if (success != null) {
      commandsQuery.setParameter("success", success);
    }
  }


  /**
   * Unlike the service listing, this does not restrict to top-level commands, so child commands
   * run on the role are included.
   */
  public List<DbCommand> getRoleCompletedCommands(DbRole role, long startTime,
      long endTime, int offset, int limit, Boolean success) {

    String timeRangeCondition = getTimeRangeCondition(startTime, endTime);
    String successCondition = getSuccessCondition(success);

    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
                " c WHERE c.role = :role " +
                timeRangeCondition +
                successCondition +
                "AND c.active = false " +
                "ORDER BY c.endInstant DESC, c.startInstant DESC",
            DbCommand.class);
    commandsQuery.setFirstResult(offset);
    commandsQuery.setMaxResults(limit);
    commandsQuery.setParameter("role", role);
    addTimeRangeParameters(commandsQuery, startTime, endTime);
    addSuccessParameters(commandsQuery, success);

    return commandsQuery.getResultList();
  }

  /**
   * Like the role listing: every finished command on the host, children included, newest end time
   * first.
   */
  public List<DbCommand> getHostCompletedCommands(DbHost host, long startTime,
      long endTime, int offset, int limit, Boolean success) {
    String timeRangeCondition = getTimeRangeCondition(startTime, endTime);
    String successCondition = getSuccessCondition(success);

    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
                " c WHERE c.host = :host " +
                timeRangeCondition +
                successCondition +
                "AND c.active = false " +
                "ORDER BY c.endInstant DESC, c.startInstant DESC",
            DbCommand.class);
    commandsQuery.setFirstResult(offset);
    commandsQuery.setMaxResults(limit);
    commandsQuery.setParameter("host", host);
    addTimeRangeParameters(commandsQuery, startTime, endTime);
    addSuccessParameters(commandsQuery, success);

    return commandsQuery.getResultList();
  }

  /**
   * The filter is disabled after the query is built but before it runs, and is re-enabled
   * afterwards if it was on, so later queries on this session still hide deleted commands.
   */
  public List<DbCommand> searchCommands(CommandSearchBuilder commandSearchBuilder) {
    TypedQuery<DbCommand> commandsQuery = commandSearchBuilder.createQuery(entityManager);
    // Re-enabling only happens if the caller asked for deleted rows and the filter was on
    // beforehand. A DAO built with the filter off therefore stays off after the search.
    boolean reEnable = commandSearchBuilder.includeDeletedCommands() &&
        entityManager.unwrap(Session.class).getEnabledFilter(VALID_CMDS) != null;
    if (commandSearchBuilder.includeDeletedCommands()) {
      disableDeletedFilter();
    }
    try {
      return commandsQuery.getResultList();
    } finally {
      if (reEnable) {
        enableDeletedFilter();
      }
    }
  }

  /**
   * Same filter handling as searchCommands, but the builder projects a single long column, such as
   * ids, instead of whole entities.
   */
  @VisibleForTesting
  List<Long> searchCommandsForIds(CommandSearchBuilder commandSearchBuilder) {
    TypedQuery<Long> commandsQuery =
        commandSearchBuilder.createQueryForLongColumn(entityManager);
    boolean reEnable = commandSearchBuilder.includeDeletedCommands() &&
        entityManager.unwrap(Session.class).getEnabledFilter(VALID_CMDS) != null;
    if (commandSearchBuilder.includeDeletedCommands()) {
      disableDeletedFilter();
    }
    try {
      return commandsQuery.getResultList();
    } finally {
      if (reEnable) {
        enableDeletedFilter();
      }
    }
  }

  /**
   * When roleType is given, the path c.role.roleType implies an inner join on role, so commands
   * with no role drop out of the result.
   */
  public List<DbCommand> getServiceTopLevelActiveCommands(
      DbService service, String roleType) {
    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " +
            DbCommand.class.getName() +
            " c WHERE c.service = :service " +
            "AND c.active = true " +
            "AND c.parent = null " +
            (roleType == null ? "" :
                " AND c.role.roleType = :roleType ") +
            "ORDER BY c.active DESC, c.startInstant DESC",
            DbCommand.class);
    commandsQuery.setParameter("service", service);
    if (roleType != null) {
      commandsQuery.setParameter("roleType", roleType);
    }
    return commandsQuery.getResultList();
  }

  /**
   * Returns commands of the name in any state the filter allows, with active ones listed first.
   */
  public List<DbCommand> getCommandsByName(String name) {
    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
            " c WHERE c.name = :name " +
            "ORDER BY c.active DESC", DbCommand.class);
    commandsQuery.setParameter("name", name);

    return commandsQuery.getResultList();
  }

  /**
   * Get a list of finished commands by name, before some threshold of start
   * time, whose result data has not been reaped. Up to {@code limit} commands
   * will be returned
   * @param name name of command to reap
   * @param startThreshold max starting instant of commands to get
   * @param limit max # commands to return
   * @return finished commands with start time before instant
   */
  public List<DbCommand> getReapableCommandsByNameBeforeStartTime(
        final String name,
        final Instant startThreshold,
        final int limit) {
    // Oldest first, so with limit 100 the 100 earliest-started unreaped finished commands come
    // back and later runs reap the next ones.
    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
                " c WHERE c.name = :name " +
                "AND c.startInstant < :startThreshold " +
                "AND c.resultDataReaped = false " +
                "AND active = false " +
                "ORDER BY c.startInstant",
            DbCommand.class);
    commandsQuery.setParameter("name", name);
    commandsQuery.setParameter("startThreshold", startThreshold);
    commandsQuery.setMaxResults(limit);

    return commandsQuery.getResultList();
  }

  /**
   * Locate finished commands older than startThreshold and have no child
   * commands or processes associated with them.
   */
  public List<DbCommand> getOldProcesslessChildlessCommands(
        final Instant startThreshold,
        final int maxResults) {
    // first look up the ids, then load the commands for those ids
    TypedQuery<Long> commandsQuery =
        entityManager.createQuery("SELECT c.id FROM " +
                DbCommand.class.getName() + " AS c " +
                "  LEFT JOIN c.processes AS p " +
                "  LEFT JOIN c.allChildren AS ch " +
                "WHERE c.active = false " +
                "AND c.startInstant < :startThreshold " +
                "GROUP BY c.startInstant, c.id " +
                "HAVING COUNT(p.id) = 0 " +
                "  AND  COUNT(ch.id) = 0 " +
                "ORDER BY c.startInstant",
            Long.class);
    // With the LEFT JOINs, a command with no processes or children yields null p.id and ch.id,
    // which COUNT ignores. So COUNT = 0 keeps exactly the childless, processless commands.
    // startInstant is in the GROUP BY so the ORDER BY may use it.
    commandsQuery.setParameter("startThreshold", startThreshold);
    commandsQuery.setMaxResults(maxResults);
    List<Long> ids = commandsQuery.getResultList();
    if (ids.size() == 0) {
      // an empty IN list is not valid SQL
      return Collections.emptyList();
    }

    TypedQuery<DbCommand> commandsQuery2 =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
                " AS c " +
                "WHERE c.id IN :ids",
            DbCommand.class);
    // The second query loads full entities for just the ids found, in whatever order the IN query
    // returns them.
    return DbUtil.executeQueryWithInClause(commandsQuery2, "ids", ids);
  }

  // A generic delete API that marks commands that belong to a specific service/role etc.
  // as DELETED.
  private int markCommandsAsDeleted(DbBase entity, String name) {
    // The owner name is concatenated into the JPQL, so only the four OWNERS names are allowed
    // through.
    Preconditions.checkArgument(OWNERS.contains(name));
    disableDeletedFilter();
    try {
      // For name "role" the text is "UPDATE ... SET c.state = :state, c.host = null , c.cluster =
      // null , c.service = null , c.role = null WHERE c.role = :entity ". As a bulk UPDATE it
      // bypasses the persistence context, so DbCommand instances already loaded keep their old
      // state and owners.
      Query q = entityManager.createQuery(
          "UPDATE " + DbCommand.class.getName() + " c SET c.state = :state" +
          UNSET_OWNERS_STR + "WHERE c." + name + " = :entity ");
      q.setParameter("state", Enums.CommandState.DELETED.toString());
      q.setParameter("entity", entity);
      int count = q.executeUpdate();
      LOG.debug("Marked {} commands of {} as deleted", count, entity.toString());
      return count;
    } finally {
      // Re-enabled unconditionally, so the filter is on after any owner deletion.
      enableDeletedFilter();
    }
  }

  /**
   * Removes the command and its children, along with its lock (if any).
   * The command's processes are detached from it first.
   */
  public void delete(DbCommand cmd) {
    // Recursive: each child subtree is removed before its parent. Processes are detached, not
    // removed. The command's lock is removed after the command.
    Preconditions.checkNotNull(cmd);
    if (cmd.getParent() != null) {
      cmd.getParent().removeChild(cmd);
    }
    // Iterates over a copy because each recursive delete detaches the child through its parent's
    // removeChild, which may change this list.
    for (DbCommand child : Lists.newArrayList(cmd.getAllChildren())) {
      delete(child);
    }
    for (DbProcess proc : Lists.newArrayList(cmd.getProcesses())) {
      cmd.removeProcess(proc);
    }
    entityManager.remove(cmd);
    DbLock lock = entityManager.find(DbLock.class, cmd.getLockId());
    if (lock != null) {
      entityManager.remove(lock);
    }
  }

  /**
   * Returns how many rows were marked DELETED; no rows are physically removed.
   */
  public int deleteRoleCommands(DbRole role) {
    return markCommandsAsDeleted(role, "role");
  }

  public int deleteHostCommands(DbHost host) {
    return markCommandsAsDeleted(host, "host");
  }

  /**
   * Compares active with the literal 1 rather than true.
   */
  public List<DbCommand> getActiveHostCommands(DbHost host) {
    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
            " c WHERE c.host = :host AND c.active = 1", DbCommand.class);
    commandsQuery.setParameter("host", host);

    return commandsQuery.getResultList();
  }

  public List<DbCommand> getActiveRoleCommands(DbRole role) {
    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
            " c WHERE c.role = :role AND c.active = 1", DbCommand.class);
    commandsQuery.setParameter("role", role);

    return commandsQuery.getResultList();
  }

  public List<DbCommand> getActiveServiceCommands(DbService service) {
    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
            " c WHERE c.service = :service AND c.active = 1", DbCommand.class);
    commandsQuery.setParameter("service", service);

    return commandsQuery.getResultList();
  }

  public List<DbCommand> getActiveClusterCommands(DbCluster cluster) {
    TypedQuery<DbCommand> commandsQuery =
        entityManager.createQuery("SELECT c FROM " + DbCommand.class.getName() +
            " c WHERE c.cluster = :cluster AND c.active = 1", DbCommand.class);
    commandsQuery.setParameter("cluster", cluster);

    return commandsQuery.getResultList();
  }

  public int deleteClusterCommands(DbCluster cluster) {
    return markCommandsAsDeleted(cluster, "cluster");
  }

  /**
   * Shorthand for all commands of the service regardless of name, activity or role.
   */
  public List<DbCommand> getServiceCommands(DbService service) {
    return getServiceCommands(service, null, false, false);
  }

  public int deleteServiceCommands(DbService service) {
    return markCommandsAsDeleted(service, "service");
  }

  public List<DbCommand> getServiceCommands(DbService service, String name,
        boolean activeOnly, boolean serviceLevelOnly) {
    StringBuilder qryStr = new StringBuilder()
        .append("SELECT c FROM ")
        .append(DbCommand.class.getName())
        .append(" c WHERE c.service = :service");
    // Only the name clause needs a parameter, so its binding below must use the same null test.
    // The activeOnly and serviceLevelOnly clauses are literal text.
    if (name != null) {
      qryStr.append(" AND c.name = :name");
    }
    if (activeOnly) {
      qryStr.append(" AND c.active = true");
    }
    if (serviceLevelOnly) {
      qryStr.append(" AND c.role = null");
    }
    TypedQuery<DbCommand> qry =
        entityManager.createQuery(qryStr.toString(), DbCommand.class);
    qry.setParameter("service", service);
    if (name != null) {
      qry.setParameter("name", name);
    }
    return qry.getResultList();
  }

  /**
   * Find the number of active commands grouped by their name as a set of
   * pairs [name, count].
   *
   * @param excludes the set of command we do not count
   */
  public List<Object[]> findActiveCountGroupedByName(Set<String> excludes) {
    StringBuilder sb = new StringBuilder();
    // Native SQL against the COMMANDS table, so columns are raw names and active is tested
    // numerically. Each result row is Object[]{name, count}.
    sb.append("SELECT C.NAME, count(*) FROM COMMANDS C WHERE C.ACTIVE <> 0 ");
    // An empty set adds no clause, since "NOT IN ()" is invalid SQL and an empty exclusion should
    // count everything.
    if (!excludes.isEmpty()) {
      sb.append("AND C.NAME NOT IN (:excludes) ");
    }
    sb.append("GROUP BY C.NAME");
    Query q = entityManager.createNativeQuery(sb.toString());
    if (!excludes.isEmpty()) {
      q.setParameter("excludes", excludes);
    }
    return q.getResultList();
  }

  /**
   * Set the currently running commands to inactive, with failure status.
   */
  public long hardStopActiveCommands() {
    // Marks every active command CANCELLED and failed, stamping one shared end time. As a bulk
    // UPDATE it does not touch entities already loaded in the session. The int row count is
    // widened to long.
    Query q = entityManager.createQuery(
        "UPDATE DbCommand SET active = false, success = false, " +
        "state = :state, endInstant = :end WHERE active = true");
    q.setParameter("state", Enums.CommandState.CANCELLED.toString());
    q.setParameter("end", new Instant());
    return q.executeUpdate();
  }

  /**
   * Resets the stickiness of commands whose current stickiness references a CM
   * Server that is not in the known DbCmServers.
   *
   * @return the number of commands updated
   */
  public long resetStaleStickWith() {
    // Clears stickiness only where the value matches no cmServerId in DbCmServer; null stickiness
    // is left alone.
    Query q = entityManager.createQuery("UPDATE DbCommand " +
        "SET stick_with = null WHERE stick_with IS NOT null AND stick_with " +
        "NOT IN (SELECT cmServerId FROM DbCmServer)");
    return q.executeUpdate();
  }
}
