package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "audit")
public class ApiAudit {
  private ApiService service;
  private String username;
  private String impersonator;
  private ApiCommand command;
  private String ipAddress;
  private Date timestamp;
  private Boolean allowed;

  public ApiAudit() {
  }

  public ApiService getService() {
    return service;
  }

  public void setService(ApiService service) {
    this.service = service;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getImpersonator() {
    return impersonator;
  }

  public void setImpersonator(String impersonator) {
    this.impersonator = impersonator;
  }

  public ApiCommand getCommand() {
    return command;
  }

  public void setCommand(ApiCommand command) {
    this.command = command;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public Boolean getAllowed() {
    return allowed;
  }

  public void setAllowed(Boolean allowed) {
    this.allowed = allowed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiAudit that = (ApiAudit) o;
    return Objects.equal(service, that.service) &&
        Objects.equal(username, that.username) &&
        Objects.equal(impersonator, that.impersonator) &&
        Objects.equal(command, that.command) &&
        Objects.equal(ipAddress, that.ipAddress) &&
        Objects.equal(timestamp, that.timestamp) &&
        Objects.equal(allowed, that.allowed);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(service, username, impersonator, command, ipAddress, timestamp, allowed);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("service", service)
        .add("username", username)
        .add("impersonator", impersonator)
        .add("command", command)
        .add("ipAddress", ipAddress)
        .add("timestamp", timestamp)
        .add("allowed", allowed)
        .toString();
  }
}
