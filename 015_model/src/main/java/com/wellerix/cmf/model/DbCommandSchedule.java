package com.wellerix.cmf.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.Instant;

/**
 * Entity for command schedules.
 */
public class DbCommandSchedule implements DbBase {

  private Long id;

  // optimistic locking field
  @JsonIgnore
  private Long optimisticLockVersion;

  // Basic data.
  private String commandName;
  private String commandArguments; // The arguments to pass to the command
  private String displayName;
  private String description;

  // Association fields.
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCluster cluster;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbService service;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbRole role;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbHost host;

  // Scheduling info.
  private Instant startTime;
  private Instant endTime;
  private Long repeatInterval;
  private ScheduleRepeatIntervalUnit repeatIntervalUnit;
  private boolean paused;

  /**
   * Internal version of the schedule.
   */
  private Long version = 0L;

  /**
   * Fire the command schedule only after the specified time.
   */
  private Instant fireAfterTime;

  /**
   * No-arg constructor for frameworks that build the entity reflectively; it skips the null checks
   * of the public constructors.
   */
  DbCommandSchedule() {
  }

  /**
   * Create a new command schedule with only the name set; associations and times are null,
   * the repeat interval is 0 minutes and the schedule is not paused.
   */
  public DbCommandSchedule(String commandName) {
    this(commandName, null, null, null, null, null, null, null, 0L,
        ScheduleRepeatIntervalUnit.MINUTE, false);
  }

  /**
   * Create a new command schedule without a display name or description.
   */
  public DbCommandSchedule(String commandName, String commandArguments,
      DbCluster cluster, DbService service, DbRole role, DbHost host,
      Instant startTime, Instant endTime, Long repeatInterval,
      ScheduleRepeatIntervalUnit repeatIntervalUnit, boolean paused) {
    this(commandName, commandArguments, null, null, cluster, service, role, host, startTime,
        endTime, repeatInterval, repeatIntervalUnit, paused);
  }

  /**
   * Create a new command schedule.
   */
  public DbCommandSchedule(String commandName, String commandArguments,
      String displayName, String description,
      DbCluster cluster, DbService service, DbRole role, DbHost host,
      Instant startTime, Instant endTime, Long repeatInterval,
      ScheduleRepeatIntervalUnit repeatIntervalUnit, boolean paused) {
    // The name and the repeat interval must be non-null from the start; validate() relies on both
    // and equalsIgnoreInternalState compares them.
    Preconditions.checkNotNull(commandName);
    Preconditions.checkNotNull(repeatInterval);
    this.commandName = commandName;
    this.commandArguments = commandArguments;
    this.displayName = displayName;
    this.description = description;
    this.cluster = cluster;
    this.service = service;
    this.role = role;
    this.host = host;
    this.startTime = startTime;
    this.endTime = endTime;
    this.repeatInterval = repeatInterval;
    this.repeatIntervalUnit = repeatIntervalUnit;
    this.paused = paused;
  }

  /**
   * @return the id
   */
  @Override
  public Long getId() {
    return this.id;
  }

  /**
   * Set the id of this object.
   */
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return this.optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return the commandName
   */
  public String getCommandName() {
    return commandName;
  }

  /**
   * @param commandName the commandName to set
   */
  public void setCommandName(String commandName) {
    this.commandName = commandName;
  }

  /**
   * @return the commandArguments
   */
  public String getCommandArguments() {
    return commandArguments;
  }

  /**
   * @param commandArguments the commandArguments to set
   */
  public void setCommandArguments(String commandArguments) {
    this.commandArguments = commandArguments;
  }

  /**
   * @return the cluster
   */
  public DbCluster getCluster() {
    return cluster;
  }

  /**
   * @param cluster the cluster to set
   */
  public void setCluster(DbCluster cluster) {
    this.cluster = cluster;
  }

  /**
   * @return the service
   */
  public DbService getService() {
    return service;
  }

  /**
   * @param service the service to set
   */
  public void setService(DbService service) {
    this.service = service;
  }

  /**
   * @return the role
   */
  public DbRole getRole() {
    return role;
  }

  /**
   * @param role the role to set
   */
  public void setRole(DbRole role) {
    this.role = role;
  }

  /**
   * @return the host
   */
  public DbHost getHost() {
    return host;
  }

  /**
   * @param host the host to set
   */
  public void setHost(DbHost host) {
    this.host = host;
  }

  /**
   * @return the startTime
   */
  public Instant getStartTime() {
    return startTime;
  }

  /**
   * @param startTime the startTime to set
   */
  public void setStartTime(Instant startTime) {
    this.startTime = startTime;
  }

  /**
   * @return the endTime
   */
  public Instant getEndTime() {
    return endTime;
  }

  /**
   * @param endTime the endTime to set
   */
  public void setEndTime(Instant endTime) {
    this.endTime = endTime;
  }

  /**
   * @return the repeatInterval
   */
  public Long getRepeatInterval() {
    return repeatInterval;
  }

  /**
   * @param repeatInterval the repeatInterval to set
   */
  public void setRepeatInterval(Long repeatInterval) {
    this.repeatInterval = repeatInterval;
  }

  /**
   * @return the repeatIntervalUnit
   */
  public ScheduleRepeatIntervalUnit getRepeatIntervalUnit() {
    return repeatIntervalUnit;
  }

  /**
   * @param repeatIntervalUnit the repeatIntervalUnit to set
   */
  public void setRepeatIntervalUnit(ScheduleRepeatIntervalUnit repeatIntervalUnit) {
    this.repeatIntervalUnit = repeatIntervalUnit;
  }

  /**
   * @return the paused
   */
  public boolean isPaused() {
    return paused;
  }

  /**
   * @param paused the paused to set
   */
  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  /**
   * @return the version
   */
  public Long getVersion() {
    return version;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(long version) {
    setVersion(Long.valueOf(version));
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  public Instant getFireAfterTime() {
    return fireAfterTime;
  }

  public void setFireAfterTime(Instant fireAfterTime) {
    this.fireAfterTime = fireAfterTime;
  }

  /**
   * Validates various aspects of the command schedule. Throws an Exception if invalid.
   */
  public void validate() {
    // Throws IllegalStateException, not IllegalArgumentException, for a null or empty name; the id
    // in the message may be null for an unsaved schedule.
    Preconditions.checkState(!StringUtils.isEmpty(commandName),
        "Command name for command schedule (%s) cannot be empty", id);
    Preconditions.checkState(startTime != null, "Command schedule (%s) has a 'null' start time.", id);
    // A null end time means the schedule has no end; an end equal to the start is allowed, only an
    // earlier end fails. This relies on the start-time check above so isBefore never gets null.
    Preconditions.checkState(endTime == null || !endTime.isBefore(startTime),
        "Command schedule (%s) has an end time (%s) that is lesser than its start time (%s)",
        id, endTime, startTime);
    // Zero passes, so a schedule with interval 0 is valid; only null or negative values fail, for
    // example -1 fails and 0 passes.
    Preconditions.checkState(repeatInterval != null && repeatInterval >= 0,
        "Repeat interval for command schedule (%s) is not valid", id);
  }

  /**
   * Copies state of another command into this command
   */
  public void copy(DbCommandSchedule from) {
    // Copies everything except id and optimisticLockVersion, so the target keeps its own identity
    // and locking state. Associations are shared, not duplicated.
    this.commandName = from.getCommandName();
    this.commandArguments = from.getCommandArguments();
    this.displayName = from.getDisplayName();
    this.description = from.getDescription();
    this.cluster = from.getCluster();
    this.service = from.getService();
    this.role = from.getRole();
    this.host = from.getHost();
    this.startTime = from.getStartTime();
    this.endTime = from.getEndTime();
    this.repeatInterval = from.getRepeatInterval();
    this.repeatIntervalUnit = from.getRepeatIntervalUnit();
    this.paused = from.isPaused();
    this.version = from.getVersion();
    this.fireAfterTime = from.getFireAfterTime();
  }

  /**
   * Check equality of command schedule, ignoring internal state like
   * version and fireAfterTime.
   */
  public boolean equalsIgnoreInternalState(Object obj) {
    // Compares only user-visible fields; id, optimisticLockVersion, version and fireAfterTime are
    // ignored, so two schedules differing only in those count as the same here.
    if (this == obj) {
      return true;
    }
    // Exact class match, so a subclass instance never compares equal to a base instance.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    DbCommandSchedule other = (DbCommandSchedule) obj;
    return Objects.equal(commandName, other.getCommandName()) &&
        Objects.equal(startTime, other.getStartTime()) &&
        Objects.equal(endTime, other.getEndTime()) &&
        Objects.equal(repeatInterval, other.getRepeatInterval()) &&
        Objects.equal(repeatIntervalUnit, other.getRepeatIntervalUnit()) &&
        Objects.equal(paused, other.isPaused()) &&
        Objects.equal(cluster, other.getCluster()) &&
        Objects.equal(service, other.getService()) &&
        Objects.equal(role, other.getRole()) &&
        Objects.equal(host, other.getHost()) &&
        Objects.equal(commandArguments, other.getCommandArguments()) &&
        Objects.equal(displayName, other.getDisplayName()) &&
        Objects.equal(description, other.getDescription());
  }

  @Override
  public boolean equals(Object obj) {
    if (!equalsIgnoreInternalState(obj)) {
      return false;
    }
    // The cast is safe because equalsIgnoreInternalState returned true only for a non-null object
    // of the same class.
    DbCommandSchedule other = (DbCommandSchedule) obj;
    return Objects.equal(version, other.getVersion()) &&
        Objects.equal(fireAfterTime, other.getFireAfterTime());
  }

  @Override
  public int hashCode() {
    // Hashes every field that equals() compares, keeping equal objects on equal hashes; changing a
    // field after insertion into a hash set moves its bucket.
    return Objects.hashCode(commandName, startTime, endTime, repeatInterval, repeatIntervalUnit,
        paused, cluster, service, role, host, commandArguments, displayName, description, version,
        fireAfterTime);
  }

  @Override
  public String toString() {
    // Associations print by name only, which keeps the output short and avoids printing the whole
    // related objects.
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("commandName", commandName)
        .add("commandArguments", commandArguments)
        .add("cluster", cluster == null ? null : cluster.getName())
        .add("service", service == null ? null : service.getName())
        .add("role", role == null ? null : role.getName())
        .add("host", host == null ? null : host.getName())
        .add("startTime", startTime)
        .add("endTime", endTime)
        .add("repeatInterval", repeatInterval)
        .add("repeatIntervalUnit", repeatIntervalUnit)
        .add("paused", paused)
        .add("version", version)
        .add("fireAfterTime", fireAfterTime)
        .toString();
  }
}
