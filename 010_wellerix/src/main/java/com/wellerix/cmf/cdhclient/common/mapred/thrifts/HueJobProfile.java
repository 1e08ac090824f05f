/*
 * Immutable job name, user and queue copied from the Thrift profile; the constructor parameters
 * name and user fill the jobName and username fields.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * Job details such as user and name.
 */
public class HueJobProfile {
  private final String jobName;
  private final String username;
  private final String queueName;

  public HueJobProfile(String name, String user, String queueName) {
    this.jobName = name;
    this.username = user;
    this.queueName = queueName;
  }

  public String getJobName() {
    return jobName;
  }

  public String getUsername() {
    return username;
  }

  public String getQueueName() {
    return queueName;
  }
}
