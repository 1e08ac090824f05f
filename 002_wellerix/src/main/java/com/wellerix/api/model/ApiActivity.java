/*
 * Models one activity as a mutable JAXB bean with sixteen fields: identity, type and status,
 * parent, start and finish times, user and group, and seven job-detail fields from inputDir to
 * schedulerPriority. The nine-argument constructor fills only the first nine fields and leaves the
 * seven job-detail fields null, while the sixteen-argument one fills them all. equals, hashCode
 * and toString each cover all sixteen fields, so two activities differing only in one job detail
 * are unequal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "activity")
public class ApiActivity {
  private String id;
  private String name;
  private ApiActivityType type;
  private ApiActivityStatus status;
  /**
   * A plain string rather than an ApiActivity object, so a parent is named, not embedded, when the
   * activity is written out.
   */
  private String parent;
  /**
   * Date is mutable and kept by reference: the constructors and setters store the caller's object
   * and the getters return it, so changing it later alters this activity's equals and hashCode
   * results.
   */
  private Date startTime;
  private Date finishTime;
  private String user;
  private String group;
  /**
   * This field and the six below it are set only by the sixteen-argument constructor or their
   * setters; the nine-argument constructor leaves them null.
   */
  private String inputDir;
  private String outputDir;
  private String mapper;
  private String combiner;
  private String reducer;
  private String queueName;
  private String schedulerPriority;

  public ApiActivity() {
  }

  /**
   * Calling this is the same as calling the full constructor with null for its last seven
   * arguments.
   */
  public ApiActivity(String id, String name, ApiActivityType type, ApiActivityStatus status, String parent, Date startTime, Date finishTime, String user, String group) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.status = status;
    this.parent = parent;
    this.startTime = startTime;
    this.finishTime = finishTime;
    this.user = user;
    this.group = group;
  }

  /**
   * Arguments are matched by position and most are strings, so callers must follow the field order
   * exactly, for example mapper, then combiner, then reducer.
   */
  public ApiActivity(String id, String name, ApiActivityType type, ApiActivityStatus status, String parent, Date startTime, Date finishTime, String user, String group, String inputDir, String outputDir, String mapper, String combiner, String reducer, String queueName, String schedulerPriority) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.status = status;
    this.parent = parent;
    this.startTime = startTime;
    this.finishTime = finishTime;
    this.user = user;
    this.group = group;
    this.inputDir = inputDir;
    this.outputDir = outputDir;
    this.mapper = mapper;
    this.combiner = combiner;
    this.reducer = reducer;
    this.queueName = queueName;
    this.schedulerPriority = schedulerPriority;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ApiActivityType getType() {
    return type;
  }

  public void setType(ApiActivityType type) {
    this.type = type;
  }

  public ApiActivityStatus getStatus() {
    return status;
  }

  public void setStatus(ApiActivityStatus status) {
    this.status = status;
  }

  public String getParent() {
    return parent;
  }

  public void setParent(String parent) {
    this.parent = parent;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getFinishTime() {
    return finishTime;
  }

  public void setFinishTime(Date finishTime) {
    this.finishTime = finishTime;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getInputDir() {
    return inputDir;
  }

  public void setInputDir(String inputDir) {
    this.inputDir = inputDir;
  }

  public String getOutputDir() {
    return outputDir;
  }

  public void setOutputDir(String outputDir) {
    this.outputDir = outputDir;
  }

  public String getMapper() {
    return mapper;
  }

  public void setMapper(String mapper) {
    this.mapper = mapper;
  }

  public String getCombiner() {
    return combiner;
  }

  public void setCombiner(String combiner) {
    this.combiner = combiner;
  }

  public String getReducer() {
    return reducer;
  }

  public void setReducer(String reducer) {
    this.reducer = reducer;
  }

  public String getQueueName() {
    return queueName;
  }

  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  public String getSchedulerPriority() {
    return schedulerPriority;
  }

  public void setSchedulerPriority(String schedulerPriority) {
    this.schedulerPriority = schedulerPriority;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiActivity that = (ApiActivity) o;
    // Compares all sixteen fields with Objects.equal, which treats two nulls as equal; Dates
    // compare by their millisecond value and enums by identity.
    return Objects.equal(id, that.id) &&
        Objects.equal(name, that.name) &&
        Objects.equal(type, that.type) &&
        Objects.equal(status, that.status) &&
        Objects.equal(parent, that.parent) &&
        Objects.equal(startTime, that.startTime) &&
        Objects.equal(finishTime, that.finishTime) &&
        Objects.equal(user, that.user) &&
        Objects.equal(group, that.group) &&
        Objects.equal(inputDir, that.inputDir) &&
        Objects.equal(outputDir, that.outputDir) &&
        Objects.equal(mapper, that.mapper) &&
        Objects.equal(combiner, that.combiner) &&
        Objects.equal(reducer, that.reducer) &&
        Objects.equal(queueName, that.queueName) &&
        Objects.equal(schedulerPriority, that.schedulerPriority);
  }

  @Override
  public int hashCode() {
    // Hashes the same sixteen fields as equals in one varargs array, keeping equal activities at
    // equal hash codes.
    return Objects.hashCode(id, name, type, status, parent, startTime, finishTime, user, group, inputDir, outputDir, mapper, combiner, reducer, queueName, schedulerPriority);
  }

  @Override
  public String toString() {
    // Lists every field, null ones included, since omitNullValues is not called.
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("type", type)
        .add("status", status)
        .add("parent", parent)
        .add("startTime", startTime)
        .add("finishTime", finishTime)
        .add("user", user)
        .add("group", group)
        .add("inputDir", inputDir)
        .add("outputDir", outputDir)
        .add("mapper", mapper)
        .add("combiner", combiner)
        .add("reducer", reducer)
        .add("queueName", queueName)
        .add("schedulerPriority", schedulerPriority)
        .toString();
  }
}
