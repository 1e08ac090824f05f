/*
 * JPA entity for one row of ACTIVITY_AUDITS: an activity's identity, service, type, status, user,
 * group, time span and HDFS byte counts, plus links to its parent and root rows. Equality and
 * hashing rest on the generated database id, and toString prints only scalar identifying fields.
 */
package com.wellerix.navigator.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.Instant;

/**
 * A MapReduce activity (job or workflow) polled from the activity monitor, one record per
 * delegation token the activity used. Activities form trees: each knows its parent and the root
 * of its tree.
 */
@Entity
@Table(name = "ACTIVITY_AUDITS")
public class DbActivityAudit {

  /**
   * The database assigns the id on insert through an identity column, so it is null on a new,
   * unsaved instance.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long id;

  /**
   * Not unique on its own: the same activity can have several rows, one per delegation token.
   */
  @Column(name = "ACTIVITY_ID", nullable = false)
  private String activityId;

  @Column(name = "DELEGATION_TOKEN_ID")
  private String delegationTokenId;

  @Column(name = "SERVICE_NAME", nullable = false)
  private String serviceName;

  @Column(name = "ACTIVITY_TYPE", nullable = false)
  private String activityType;

  @Column(name = "STATUS")
  private String status;

  @Column(name = "USERNAME")
  private String user;

  @Column(name = "GROUPNAME")
  private String group;

  /**
   * Both times are stored as epoch milliseconds in a long column through the Jadira Joda type;
   * BEGIN_TIME is declared non-null and END_TIME may be null.
   */
  @Column(name = "BEGIN_TIME", nullable = false)
  @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentInstantAsMillisLong")
  private Instant begin;

  @Column(name = "END_TIME")
  @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentInstantAsMillisLong")
  private Instant end;

  @Column(name = "HDFS_READ_BYTES")
  private Long hdfsReadBytes;

  @Column(name = "HDFS_WRITE_BYTES")
  private Long hdfsWriteBytes;

  /**
   * Parent and root are fetched lazily, so their rows are loaded on first access rather than with
   * this row.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "PARENT_ID")
  private DbActivityAudit parent;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "ROOT_ID")
  private DbActivityAudit root;

  /**
   * Inverse side of parent: the PARENT_ID column is written only from setParent, and setParent
   * does not add to this set in memory, so callers that need both sides in step must update both.
   */
  @OneToMany(mappedBy = "parent")
  private Set<DbActivityAudit> children = Sets.newHashSet();

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getActivityId() {
    return activityId;
  }

  public void setActivityId(String activityId) {
    this.activityId = activityId;
  }

  public String getDelegationTokenId() {
    return delegationTokenId;
  }

  public void setDelegationTokenId(String delegationTokenId) {
    this.delegationTokenId = delegationTokenId;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getActivityType() {
    return activityType;
  }

  public void setActivityType(String activityType) {
    this.activityType = activityType;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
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

  public Instant getBegin() {
    return begin;
  }

  public void setBegin(Instant begin) {
    this.begin = begin;
  }

  public Instant getEnd() {
    return end;
  }

  public void setEnd(Instant end) {
    this.end = end;
  }

  public Long getHdfsReadBytes() {
    return hdfsReadBytes;
  }

  public void setHdfsReadBytes(Long hdfsReadBytes) {
    this.hdfsReadBytes = hdfsReadBytes;
  }

  public Long getHdfsWriteBytes() {
    return hdfsWriteBytes;
  }

  public void setHdfsWriteBytes(Long hdfsWriteBytes) {
    this.hdfsWriteBytes = hdfsWriteBytes;
  }

  public DbActivityAudit getParent() {
    return parent;
  }

  public void setParent(DbActivityAudit parent) {
    this.parent = parent;
  }

  public DbActivityAudit getRoot() {
    return root;
  }

  public void setRoot(DbActivityAudit root) {
    this.root = root;
  }

  /**
   * The live set is returned, so callers change the children in place.
   */
  public Set<DbActivityAudit> getChildren() {
    return children;
  }

  /**
   * Persisted activities are equal when their database ids are; the id, once given, does not
   * change, so activities can be kept in hash sets while their other fields change.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DbActivityAudit)) {
      return false;
    }
    Long otherId = ((DbActivityAudit) o).getId();
    // An instance without an id equals only itself, which the identity check above covers, even
    // against another unsaved instance with the same fields.
    return id != null && id.equals(otherId);
  }

  @Override
  public int hashCode() {
    // Before an id exists the hash is the identity hash; once the id is given it becomes the id's
    // hash, matching equals.
    return id == null ? System.identityHashCode(this) : id.hashCode();
  }

  @Override
  public String toString() {
    // Parent, root and children are left out, so printing never loads the lazy relations.
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("activityId", activityId)
        .add("delegationTokenId", delegationTokenId)
        .add("serviceName", serviceName)
        .add("activityType", activityType)
        .add("status", status)
        .toString();
  }
}
