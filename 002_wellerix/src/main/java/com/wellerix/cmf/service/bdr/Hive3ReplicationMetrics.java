/*
 * Holds progress counts for one replication run as a JSON-serializable bean: a policy name, a type
 * string, current and total counts for tables, functions, events, policies and entities, and a
 * command id. The Jackson settings inherited from ReplicationMetrics write the fields directly,
 * together with an "@class" type property, so the getters and setters here serve Java callers.
 * isCmCommand() derives a flag from type and commandId and is kept out of the JSON.
 */
package com.wellerix.cmf.service.bdr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This structure is serialized as JSON.
 */
public class Hive3ReplicationMetrics extends ReplicationMetrics {

  /**
   * Value of type that marks these metrics as belonging to a command; isCmCommand() compares
   * against it with an exact, case-sensitive equals.
   */
  public static final String CM_COMMAND = "CM_COMMAND";

  @JsonProperty
  private String policy;

  @JsonProperty
  private String type;


  /**
   * Each Current/Total pair is stored exactly as set; nothing here checks that the current count
   * stays within its total or is non-negative.
   */
  @JsonProperty
  private long tablesCurrent;

  @JsonProperty
  private long tablesTotal;

  @JsonProperty
  private long functionsCurrent;

  @JsonProperty
  private long functionsTotal;

  @JsonProperty
  private long eventsCurrent;

  @JsonProperty
  private long eventsTotal;

  @JsonProperty
  private long policiesCurrent;

  @JsonProperty
  private long policiesTotal;

  @JsonProperty
  private long entitiesCurrent;

  @JsonProperty
  private long entitiesTotal;

  /**
   * Zero, the default from the no-argument constructor, counts as no command in isCmCommand().
   */
  @JsonProperty
  private long commandId;

  /**
   * Used when building an instance field by field: the strings start null and every count starts
   * at 0.
   */
  public Hive3ReplicationMetrics(){

  }

  /**
   * Copies all thirteen values in order with no validation, so a null policy or type is kept as
   * is.
   */
  public Hive3ReplicationMetrics(@JsonProperty String policy,
                                 @JsonProperty String type,
                                 @JsonProperty long tablesCurrent,
                                 @JsonProperty long tablesTotal,
                                 @JsonProperty long functionsCurrent,
                                 @JsonProperty long functionsTotal,
                                 @JsonProperty long eventsCurrent,
                                 @JsonProperty long eventsTotal,
                                 @JsonProperty long policiesCurrent,
                                 @JsonProperty long policiesTotal,
                                 @JsonProperty long entitiesCurrent,
                                 @JsonProperty long entitiesTotal,
                                 @JsonProperty long commandId){
    this.policy = policy;
    this.type = type;
    this.tablesCurrent = tablesCurrent;
    this.tablesTotal = tablesTotal;
    this.functionsCurrent = functionsCurrent;
    this.functionsTotal = functionsTotal;
    this.eventsCurrent = eventsCurrent;
    this.eventsTotal = eventsTotal;
    this.policiesCurrent = policiesCurrent;
    this.policiesTotal = policiesTotal;
    this.entitiesCurrent = entitiesCurrent;
    this.entitiesTotal = entitiesTotal;
    this.commandId = commandId;
  }

  public String getPolicy() {
    return policy;
  }

  public void setPolicy(String policy) {
    this.policy = policy;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public long getTablesCurrent() {
    return tablesCurrent;
  }

  public void setTablesCurrent(long tablesCurrent) {
    this.tablesCurrent = tablesCurrent;
  }

  public long getTablesTotal() {
    return tablesTotal;
  }

  public void setTablesTotal(long tablesTotal) {
    this.tablesTotal = tablesTotal;
  }

  public long getFunctionsCurrent() {
    return functionsCurrent;
  }

  public void setFunctionsCurrent(long functionsCurrent) {
    this.functionsCurrent = functionsCurrent;
  }

  public long getFunctionsTotal() {
    return functionsTotal;
  }

  public void setFunctionsTotal(long functionsTotal) {
    this.functionsTotal = functionsTotal;
  }

  public long getEventsCurrent() {
    return eventsCurrent;
  }

  public void setEventsCurrent(long eventsCurrent) {
    this.eventsCurrent = eventsCurrent;
  }

  public long getEventsTotal() {
    return eventsTotal;
  }

  public void setEventsTotal(long eventsTotal) {
    this.eventsTotal = eventsTotal;
  }

  public long getPoliciesCurrent() {
    return policiesCurrent;
  }

  public void setPoliciesCurrent(long policiesCurrent) {
    this.policiesCurrent = policiesCurrent;
  }

  public long getPoliciesTotal() {
    return policiesTotal;
  }

  public void setPoliciesTotal(long policiesTotal) {
    this.policiesTotal = policiesTotal;
  }

  public long getEntitiesCurrent() {
    return entitiesCurrent;
  }

  public void setEntitiesCurrent(long entitiesCurrent) {
    this.entitiesCurrent = entitiesCurrent;
  }

  public long getEntitiesTotal() {
    return entitiesTotal;
  }

  public void setEntitiesTotal(long entitiesTotal) {
    this.entitiesTotal = entitiesTotal;
  }

  public long getCommandId() {
    return commandId;
  }

  public void setCommandId(long commandId) {
    this.commandId = commandId;
  }

  @JsonIgnore
  public boolean isCmCommand(){
    return type != null && type.equals(CM_COMMAND) && commandId != 0;
  }
}
