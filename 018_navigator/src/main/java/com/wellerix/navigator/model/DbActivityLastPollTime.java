package com.wellerix.navigator.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.Instant;

/**
 * The latest modification time of the activities polled so far for a MapReduce service; the
 * next poll asks for activities modified from then on.
 */
@Entity
@Table(name = "ACTIVITY_LAST_POLL_TIMES")
public class DbActivityLastPollTime {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long id;

  @Column(name = "SERVICE_NAME", nullable = false, unique = true)
  private String serviceName;

  @Column(name = "POLL_TIME", nullable = false)
  @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentInstantAsMillisLong")
  private Instant pollTime;

  public Long getId() {
    return id;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public Instant getPollTime() {
    return pollTime;
  }

  public void setPollTime(Instant pollTime) {
    this.pollTime = pollTime;
  }
}
