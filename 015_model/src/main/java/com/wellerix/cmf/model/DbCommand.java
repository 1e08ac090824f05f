/*
 * Tracks one command's life: the entities it targets, a state string and an active flag, its
 * outcome and message, its arguments, an opaque internal state blob, result data held inline or in
 * a file, and its start, first-update and end instants. A new command is STARTED and active, and
 * finish, succeed and fail close it in one step. Children and processes are linked both ways:
 * addChild and addProcess set the back reference, and the remove methods clear it. The internal
 * state is capped by a per-object limit and can be read and written as JSON through Jackson 1 or
 * Jackson 2.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.model.Enums.CommandScope;
import com.wellerix.cmf.model.Enums.CommandState;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command run on a cluster, service, role, host or globally: its state, result, the processes it
 * started and its child commands. Equality uses the targets, the name, the start instant and the
 * arguments.
 */
public class DbCommand implements DbBase {
  private static final Logger LOG = LoggerFactory.getLogger(DbCommand.class);
  /**
   * Jackson 1 mapper. It writes all JSON internal state and reads it for the codehaus
   * TypeReference and the Class overloads.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Jackson 2 mapper, used only by the overload that takes a fasterxml TypeReference. Both mappers
   * read the same stored bytes.
   */
  private static final com.fasterxml.jackson.databind.ObjectMapper FASTERXML_MAPPER =
      new com.fasterxml.jackson.databind.ObjectMapper();

  /** The largest internal state a command keeps by default: a 16 MB blob. */
  public static final int DEFAULT_MAX_INTERNAL_STATE_SIZE = 16 * 1024 * 1024;

  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String name;
  /**
   * Kept as the enum constant's name string; getStateEnum turns it back into the enum.
   */
  private String state = CommandState.STARTED.toString();
  private boolean active = true;
  /**
   * Boxed so that null can mean no outcome yet; finish always sets it.
   */
  private Boolean success;
  private String resultMessage;
  private String arguments;
  private boolean audited = false;
  private String stickWith;
  @JsonIgnore
  private byte[] internalState;
  /**
   * Left out of JSON like the internal state; reapResultData clears it together with any file at
   * resultDataPath.
   */
  @JsonIgnore
  private byte[] resultData;
  private String resultDataPath;
  private String resultDataMimeType;
  private String resultDataFilename;
  private boolean resultDataReaped = false;
  private Instant startInstant;
  private Instant endInstant;
  private Instant firstUpdatedInstant;
  @JsonIgnore
  private transient int maxInternalStateSize = DEFAULT_MAX_INTERNAL_STATE_SIZE;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCluster cluster;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbService service;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbRole role;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbHost host;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCommandSchedule schedule;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCommand parent;
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbCommand> children = Sets.newHashSet();
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbProcess> processes = Sets.newHashSet();

  /**
   * State is STARTED and active is true from the field initialisers, but no start instant is set.
   */
  DbCommand() {
  }

  /** A global command. */
  public DbCommand(String name) {
    this(null, null, null, null, name);
  }

  /** A global command whose internal state may hold at most maxInternalStateSize bytes. */
  public DbCommand(String name, int maxInternalStateSize) {
    // Chains to the global constructor first, so the custom limit applies to every
    // setInternalState call made afterwards.
    this(name);
    this.maxInternalStateSize = maxInternalStateSize;
  }

  public DbCommand(DbCluster cluster, String name) {
    this(cluster, null, null, null, name);
  }

  public DbCommand(DbService service, String name) {
    this(null, service, null, null, name);
  }

  /** A role command; it also belongs to the role's service. */
  public DbCommand(DbRole role, String name) {
    // Calls getService on the role, so a null role throws NullPointerException.
    this(null, role.getService(), role, null, name);
  }

  public DbCommand(DbHost host, String name) {
    this(null, null, null, host, name);
  }

  public DbCommand(DbCluster cluster, DbService service, DbRole role,
      DbHost host, String name) {
    this.cluster = cluster;
    this.service = service;
    this.role = role;
    this.host = host;
    this.name = name;
    // The start instant counts in equals, so two commands made at different instants differ even
    // with the same name, arguments and targets.
    this.startInstant = new Instant();
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  /**
   * Throws IllegalArgumentException when the stored state names no state.
   */
  @JsonIgnore
  public CommandState getStateEnum() {
    // Enum.valueOf needs an exact match of a constant name, case included.
    return CommandState.valueOf(state);
  }

  public void setStateEnum(CommandState state) {
    this.state = state.toString();
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Null while the command has no outcome yet.
   */
  public Boolean getSuccess() {
    return success;
  }

  // The JSON form carries the nullable getSuccess alone.
  @JsonIgnore
  public boolean isSuccess() {
    // A null outcome counts as false here.
    return success != null && success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }

  public String getResultMessage() {
    return resultMessage;
  }

  public void setResultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
  }

  /**
   * Ends the command: it leaves the active commands with the state, outcome and message given.
   */
  public void finish(CommandState state, boolean success, String resultMessage) {
    // The autoboxed success replaces any null, and the end instant is the moment finish runs.
    // Active turns false even when the state passed in is not FINISHED.
    setStateEnum(state);
    setSuccess(success);
    setResultMessage(resultMessage);
    setActive(false);
    setEndInstant(new Instant());
  }

  public void succeed(String resultMessage) {
    // Both succeed and fail end in FINISHED; only the success flag and the message tell them
    // apart.
    finish(CommandState.FINISHED, true, resultMessage);
  }

  public void fail(String resultMessage) {
    finish(CommandState.FINISHED, false, resultMessage);
  }

  public String getArguments() {
    return arguments;
  }

  /**
   * Null means no arguments; an empty string is refused with IllegalArgumentException.
   */
  public void setArguments(String arguments) {
    // Arguments take part in equals and hashCode.
    Preconditions.checkArgument(arguments == null || !arguments.isEmpty(),
        "Empty arguments; use null for none");
    this.arguments = arguments;
  }

  public boolean isAudited() {
    return audited;
  }

  public void setAudited(boolean audited) {
    this.audited = audited;
  }

  /**
   * The server instance that runs this command, or null for any.
   */
  public String getStickWith() {
    return stickWith;
  }

  public void setStickWith(String stickWith) {
    this.stickWith = stickWith;
  }

  public byte[] getInternalState() {
    return internalState;
  }

  @JsonIgnore
  public byte[] getInternalStateCoercingNull() {
    // Returns the stored array itself when there is one, not a copy; only a missing state yields a
    // new empty array.
    return internalState == null ? new byte[0] : internalState;
  }

  /**
   * Throws IllegalArgumentException when the state is larger than this command may keep.
   */
  public void setInternalState(byte[] internalState) {
    // With the default limit, an array of 16,777,216 bytes passes and one of 16,777,217 is
    // refused. Null is always accepted and is reported as 0 bytes in the message.
    Preconditions.checkArgument(
        internalState == null || internalState.length <= maxInternalStateSize,
        "Internal state of command %s is %s bytes, more than %s",
        name, internalState == null ? 0 : internalState.length, maxInternalStateSize);
    this.internalState = internalState;
  }

  /**
   * Stores the object as the JSON internal state.
   */
  public void setInternalStateToJson(Object state) {
    try {
      // The serialized bytes go through the size check, so an object whose JSON is over the limit
      // throws IllegalArgumentException and the previous state stays in place.
      setInternalState(MAPPER.writeValueAsBytes(state));
    } catch (IOException e) {
      // An IOException is rethrown wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Reads the JSON internal state; null when there is none.
   */
  public <T> T getInternalStateFromJson(TypeReference<T> type) {
    if (internalState == null) {
      return null;
    }
    try {
      return MAPPER.<T>readValue(internalState, 0, internalState.length, type);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public <T> T getInternalStateFromJson(
      com.fasterxml.jackson.core.type.TypeReference<T> type) {
    if (internalState == null) {
      return null;
    }
    try {
      // Reads with the Jackson 2 mapper, so Jackson 2 annotations on the target type apply here
      // and not in the other two overloads.
      return FASTERXML_MAPPER.<T>readValue(internalState, type);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public <T> T getInternalStateFromJson(Class<T> clazz) {
    if (internalState == null) {
      return null;
    }
    try {
      // Decodes the bytes as UTF-8 into a String first, unlike the TypeReference overloads, which
      // read the bytes directly.
      return MAPPER.readValue(new String(internalState, Charsets.UTF_8), clazz);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public byte[] getResultData() {
    return resultData;
  }

  public void setResultData(byte[] resultData) {
    this.resultData = resultData;
  }

  /**
   * The file that holds the result data when it is too large for the database.
   */
  public String getResultDataPath() {
    return resultDataPath;
  }

  public void setResultDataPath(String resultDataPath) {
    this.resultDataPath = resultDataPath;
  }

  public String getResultDataMimeType() {
    return resultDataMimeType;
  }

  public void setResultDataMimeType(String resultDataMimeType) {
    this.resultDataMimeType = resultDataMimeType;
  }

  public String getResultDataFilename() {
    return resultDataFilename;
  }

  public void setResultDataFilename(String resultDataFilename) {
    this.resultDataFilename = resultDataFilename;
  }

  public boolean isResultDataReaped() {
    return resultDataReaped;
  }

  public void setResultDataReaped(boolean resultDataReaped) {
    this.resultDataReaped = resultDataReaped;
  }

  /**
   * Drops the result data and deletes its file; marks the command reaped when there was anything
   * to drop.
   */
  public void reapResultData() {
    // With neither inline data nor a file there is nothing to reap, and resultDataReaped is left
    // as it was.
    if (resultData == null && resultDataPath == null) {
      return;
    }
    resultData = null;
    if (resultDataPath != null) {
      File f = new File(resultDataPath);
      // A file that is already gone is skipped without a warning. A failed delete only logs, and
      // the path is cleared anyway, so that file is no longer tracked.
      if (f.exists() && !f.delete()) {
        LOG.warn("Could not delete result data {} of command {}", resultDataPath, id);
      }
      resultDataPath = null;
    }
    // The mime type and the filename are kept.
    resultDataReaped = true;
  }

  public Instant getStartInstant() {
    return startInstant;
  }

  public void setStartInstant(Instant startInstant) {
    this.startInstant = startInstant;
  }

  public Instant getEndInstant() {
    return endInstant;
  }

  public void setEndInstant(Instant endInstant) {
    this.endInstant = endInstant;
  }

  public Instant getFirstUpdatedInstant() {
    return firstUpdatedInstant;
  }

  public void setFirstUpdatedInstant(Instant firstUpdatedInstant) {
    this.firstUpdatedInstant = firstUpdatedInstant;
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public void setCluster(DbCluster cluster) {
    this.cluster = cluster;
  }

  public DbService getService() {
    return service;
  }

  public void setService(DbService service) {
    this.service = service;
  }

  public DbRole getRole() {
    return role;
  }

  public void setRole(DbRole role) {
    this.role = role;
  }

  public DbHost getHost() {
    return host;
  }

  public void setHost(DbHost host) {
    this.host = host;
  }

  /**
   * The narrowest target decides the scope.
   */
  @JsonIgnore
  public CommandScope getCommandScope() {
    // Role comes first because a role command also carries the role's service; checking service
    // first would report SERVICE for it. Service is checked before host, so a command with both
    // counts as SERVICE.
    if (role != null) {
      return CommandScope.ROLE;
    } else if (service != null) {
      return CommandScope.SERVICE;
    } else if (host != null) {
      return CommandScope.HOST;
    } else if (cluster != null) {
      return CommandScope.CLUSTER;
    }
    return CommandScope.GLOBAL;
  }

  /**
   * The id of the DbLock that guards the running of this command.
   */
  @JsonIgnore
  public String getLockId() {
    // An id of 42 gives DbCommand-42, and an unsaved command with a null id gives DbCommand-null.
    return "DbCommand-" + id;
  }

  public DbCommandSchedule getSchedule() {
    return schedule;
  }

  public void setSchedule(DbCommandSchedule schedule) {
    this.schedule = schedule;
  }

  // Children

  public DbCommand getParent() {
    return parent;
  }

  public void setParent(DbCommand parent) {
    this.parent = parent;
  }

  /**
   * The children that are not deleted, as a live view: a child added to it is added to the
   * command.
   */
  public Set<DbCommand> getChildren() {
    // Adding through this view does not set the child's parent, unlike addChild. The Guava
    // filtered view throws IllegalArgumentException for a child whose state is DELETED.
    return Sets.filter(children, new Predicate<DbCommand>() {
      @Override
      public boolean apply(DbCommand input) {
        // Compares the state string, so a child whose state is null is kept.
        return !CommandState.DELETED.toString().equals(input.getState());
      }
    });
  }

  /**
   * All children, deleted ones included.
   */
  @JsonIgnore
  public Set<DbCommand> getAllChildren() {
    return children;
  }

  void setAllChildren(Set<DbCommand> children) {
    this.children = children;
  }

  public boolean addChild(DbCommand child) {
    // Membership uses equals, so a child with the same name, start instant, arguments and targets
    // as one already held is not added and keeps its old parent.
    if (children.add(child)) {
      child.setParent(this);
      return true;
    }
    return false;
  }

  public DbCommand removeChild(DbCommand child) {
    if (children.remove(child)) {
      child.setParent(null);
      return child;
    }
    return null;
  }

  /**
   * Whether the other command is a parent, grandparent and so on of this one; compared by id.
   */
  public boolean isDescendantOf(DbCommand other) {
    // Starts at the parent, so a command is not its own descendant; the walk ends at the first
    // command that has no parent.
    for (DbCommand p = parent; p != null; p = p.getParent()) {
      // Null ids compare equal, so an unsaved other matches the first unsaved ancestor.
      if (Objects.equal(p.getId(), other.getId())) {
        return true;
      }
    }
    return false;
  }

  // Processes

  public Set<DbProcess> getProcesses() {
    return processes;
  }

  public void setProcesses(Set<DbProcess> processes) {
    this.processes = processes;
  }

  public boolean addProcess(DbProcess process) {
    // Sets the process's back reference only when the set changed; a duplicate leaves it
    // untouched.
    if (processes.add(process)) {
      process.setCommand(this);
      return true;
    }
    return false;
  }

  public DbProcess removeProcess(DbProcess process) {
    // When the process was not in this set, returns null and leaves the process's command as it
    // was.
    if (processes.remove(process)) {
      process.setCommand(null);
      return process;
    }
    return null;
  }

  @Override
  public String toString() {
    // Shows each target by its name, or the host by its host id, rather than in full.
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("state", state)
        .add("active", active)
        .add("success", success)
        .add("startInstant", startInstant)
        .add("cluster", cluster == null ? null : cluster.getName())
        .add("service", service == null ? null : service.getName())
        .add("role", role == null ? null : role.getName())
        .add("host", host == null ? null : host.getHostId())
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbCommand)) {
      return false;
    }
    DbCommand other = (DbCommand) obj;
    // State, outcome, id, children and processes are left out; the targets are compared with their
    // own equals.
    return Objects.equal(name, other.getName())
        && Objects.equal(startInstant, other.getStartInstant())
        && Objects.equal(arguments, other.getArguments())
        && Objects.equal(cluster, other.getCluster())
        && Objects.equal(service, other.getService())
        && Objects.equal(role, other.getRole())
        && Objects.equal(host, other.getHost());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, startInstant, arguments, cluster, service,
        role, host);
  }
}
