package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;
import org.joda.time.Instant;

/**
 * A revision of the audited entities: when, by whom and why they changed. DbRevisionListener
 * fills it in when a transaction changes audited entities.
 */
@RevisionEntity(DbRevisionListener.class)
public class DbRevision implements DbBase {
  @RevisionNumber
  private Long id;
  /** Epoch millis of the revision, set by Envers; createdInstant holds the same moment. */
  @RevisionTimestamp
  private long timestamp;
  @JsonIgnore
  private Long optimisticLockVersion;
  private Long userId;
  private Instant createdInstant;
  private String message;

  public DbRevision() {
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

  public Long getUserId() {
    return userId;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Revisions the server makes on its own, such as generated passwords; their messages start
   * with the constant's name so they can be told from the changes users make.
   */
  public enum InternalRevisions {
    _INTERNAL_JCEKS_PASSWORD_REVISION_,
    _INTERNAL_KEYCLOAK_ADMIN_PASSWORD_REVISION_;

    public String createRevisionMessage(String detail) {
      return name() + " " + detail;
    }
  }

  /**
   * Whether the revision message is one of an internal revision.
   */
  public static boolean isInternal(String message) {
    if (message == null) {
      return false;
    }
    for (InternalRevisions r : InternalRevisions.values()) {
      if (message.startsWith(r.name())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("userId", userId)
        .add("createdInstant", createdInstant)
        .add("message", message)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbRevision)) {
      return false;
    }
    DbRevision other = (DbRevision) obj;
    return Objects.equal(createdInstant, other.createdInstant)
        && Objects.equal(message, other.message)
        && Objects.equal(userId, other.userId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(createdInstant, message, userId);
  }
}
