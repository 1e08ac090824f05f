/*
 * Holds one audit record as a mutable JAXB bean of ten fields, filled either all at once by the
 * ten-argument constructor or field by field through setters after the no-argument one. equals and
 * hashCode compare and hash all ten fields, including the timestamp and the extra-values map, so
 * two records of the same action at different times differ.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An audit event: who did what to which resource of a service, and whether it was allowed.
 */
@XmlRootElement(name = "audit")
public class ApiAudit {
  private String service;
  private String username;
  private String impersonator;
  private String command;
  private String ipAddress;
  private String resource;
  /**
   * Boxed Boolean, so a record can carry null here; equals treats null, true and false as three
   * distinct values.
   */
  private Boolean allowed;
  /**
   * Mutable Date stored and returned by reference; changing it after construction changes equals
   * and hashCode, which matters while the record sits in a hash-based collection.
   */
  private Date timestamp;
  private String operationText;
  /**
   * Free-form string pairs; map equality ignores entry order, so two records with the same pairs
   * inserted in a different order still compare equal.
   */
  private Map<String, String> extraValues;

  public ApiAudit() {
  }

  /**
   * Arguments are matched by position and seven of them are strings, so callers must keep the
   * field order: service, username, impersonator, command, ipAddress, resource, then the rest.
   */
  public ApiAudit(String service, String username, String impersonator, String command,
      String ipAddress, String resource, Boolean allowed, Date timestamp, String operationText,
      Map<String, String> extraValues) {
    this.service = service;
    this.username = username;
    this.impersonator = impersonator;
    this.command = command;
    this.ipAddress = ipAddress;
    this.resource = resource;
    this.allowed = allowed;
    this.timestamp = timestamp;
    this.operationText = operationText;
    this.extraValues = extraValues;
  }

  public String getService() {
    return service;
  }

  public void setService(String service) {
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

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public Boolean getAllowed() {
    return allowed;
  }

  public void setAllowed(Boolean allowed) {
    this.allowed = allowed;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public String getOperationText() {
    return operationText;
  }

  public void setOperationText(String operationText) {
    this.operationText = operationText;
  }

  public Map<String, String> getExtraValues() {
    return extraValues;
  }

  public void setExtraValues(Map<String, String> extraValues) {
    this.extraValues = extraValues;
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
        Objects.equal(resource, that.resource) &&
        Objects.equal(allowed, that.allowed) &&
        Objects.equal(timestamp, that.timestamp) &&
        Objects.equal(operationText, that.operationText) &&
        Objects.equal(extraValues, that.extraValues);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, keeping the equals and hashCode contract.
    return Objects.hashCode(service, username, impersonator, command, ipAddress, resource,
        allowed, timestamp, operationText, extraValues);
  }

  @Override
  public String toString() {
    // Prints the map through its own toString and the Date in Date's default format.
    return MoreObjects.toStringHelper(this)
        .add("service", service)
        .add("username", username)
        .add("impersonator", impersonator)
        .add("command", command)
        .add("ipAddress", ipAddress)
        .add("resource", resource)
        .add("allowed", allowed)
        .add("timestamp", timestamp)
        .add("operationText", operationText)
        .add("extraValues", extraValues)
        .toString();
  }
}
