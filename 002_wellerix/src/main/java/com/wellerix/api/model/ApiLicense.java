/*
 * License details serialized as the license XML root: owner, uuid, expiration, start and
 * deactivation dates, and a list of ApiLicenseFeature entries. The three-argument constructor
 * fills only owner, uuid and expiration, so startDate, deactivationDate and features stay null
 * until their setters run. The class holds data only and derives no validity from the dates;
 * equals and hashCode cover all six fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "license")
public class ApiLicense {
  private String owner;
  private String uuid;
  /**
   * Date objects are mutable and are stored and returned by reference. Changing a Date after
   * setting it therefore also changes this license, including its hash code while it sits in a
   * hashed collection.
   */
  private Date expiration;
  private Date startDate;
  private Date deactivationDate;
  private List<ApiLicenseFeature> features;

  public ApiLicense() {
  }

  public ApiLicense(String owner, String uuid, Date expiration) {
    this.owner = owner;
    this.uuid = uuid;
    this.expiration = expiration;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public Date getExpiration() {
    return expiration;
  }

  public void setExpiration(Date expiration) {
    this.expiration = expiration;
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getDeactivationDate() {
    return deactivationDate;
  }

  public void setDeactivationDate(Date deactivationDate) {
    this.deactivationDate = deactivationDate;
  }

  public List<ApiLicenseFeature> getFeatures() {
    return features;
  }

  public void setFeatures(List<ApiLicenseFeature> features) {
    this.features = features;
  }

  /**
   * Dates compare by their millisecond value through Date.equals, so two licenses expiring on the
   * same day at different times are unequal. The features lists compare element by element in
   * order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiLicense that = (ApiLicense) o;
    return Objects.equal(owner, that.owner) &&
        Objects.equal(uuid, that.uuid) &&
        Objects.equal(expiration, that.expiration) &&
        Objects.equal(startDate, that.startDate) &&
        Objects.equal(deactivationDate, that.deactivationDate) &&
        Objects.equal(features, that.features);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(owner, uuid, expiration, startDate, deactivationDate, features);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("owner", owner)
        .add("uuid", uuid)
        .add("expiration", expiration)
        .add("startDate", startDate)
        .add("deactivationDate", deactivationDate)
        .add("features", features)
        .toString();
  }
}
