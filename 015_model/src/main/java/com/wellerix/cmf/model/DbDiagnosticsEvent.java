package com.wellerix.cmf.model;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Instant;

/**
 * An event of a long operation (a parcel download, an upgrade, an agent install ...) kept for
 * diagnostics. Old (v1) events carry a free event type and details text; v2 events are named by
 * their type and phase, have the event type NONE and carry details as JSON.
 */
public class DbDiagnosticsEvent implements DbBase {
  /** The largest details text the column holds (a MEDIUMTEXT). */
  public static final long MAX_DETAILS_LENGTH = 16777215L;
  /** The event type of the v2 events. */
  public static final String V2_EVENT_TYPE = "NONE";

  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String eventName;
  private String eventType;
  private Instant eventTime;
  private String details;

  DbDiagnosticsEvent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds an event; details longer than the column are replaced by a message telling their
   * length.
   */
  public static class Builder {
    private String eventName;
    private String eventType;
    private Instant eventTime;
    private String details;

    public Builder eventName(String eventName) {
      this.eventName = eventName;
      return this;
    }

    /**
     * A v2 event of the type in the phase.
     */
    public Builder eventName(Enums.DiagnosticsEventType type,
        Enums.DiagnosticsEventPhase phase) {
      this.eventName = DiagnosticsUtils.constructDiagnosticsEventName(type, phase);
      this.eventType = V2_EVENT_TYPE;
      return this;
    }

    public Builder eventType(String eventType) {
      this.eventType = eventType;
      return this;
    }

    public Builder eventTime(Instant eventTime) {
      this.eventTime = eventTime;
      return this;
    }

    public Builder detailsString(String details) {
      this.details = details;
      return this;
    }

    /**
     * Details too long for the column keep everything but their messages, which are replaced by
     * one message telling the length.
     */
    public Builder detailsEvent(AbstractDiagnosticsEventDetails details) {
      String json = JsonUtil2.valueAsString(details);
      if (json.length() > MAX_DETAILS_LENGTH) {
        json = JsonUtil2.valueAsString(details.withMessages(ImmutableList.of(
            MessageWithArgs.of(tooLong(json.length())))));
      }
      this.details = json;
      return this;
    }

    public DbDiagnosticsEvent build() {
      DbDiagnosticsEvent e = new DbDiagnosticsEvent();
      e.eventName = eventName;
      e.eventType = eventType;
      e.eventTime = eventTime == null ? new Instant() : eventTime;
      if (details != null && details.length() > MAX_DETAILS_LENGTH) {
        e.details = tooLong(details.length());
      } else {
        e.details = details;
      }
      return e;
    }
  }

  private static String tooLong(int length) {
    return String.format("Details property length %s exceeds permitted limit of %s.",
        length, MAX_DETAILS_LENGTH);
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

  public String getEventName() {
    return eventName;
  }

  public String getEventType() {
    return eventType;
  }

  public Instant getEventTime() {
    return eventTime;
  }

  /**
   * The details as stored: JSON for v2 events, free text for v1.
   */
  public String getDetails() {
    return details;
  }

  /**
   * The details of a v2 event read back as details, the text of a v1 event.
   */
  @JsonIgnore
  public Object getDetailsInternal() {
    if (details != null && V2_EVENT_TYPE.equals(eventType)
        && details.startsWith("{")) {
      return JsonUtil2.valueFromString(AbstractDiagnosticsEventDetails.class, details);
    }
    return details;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("eventName", eventName)
        .add("eventType", eventType)
        .add("eventTime", eventTime)
        .toString();
  }
}
