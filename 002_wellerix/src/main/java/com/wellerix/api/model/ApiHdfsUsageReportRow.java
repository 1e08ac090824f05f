/*
 * Holds one usage row as a mutable JAXB bean with the root element hdfsUsageReportRow: a user, a
 * date, and three Long counters for size, raw size and file count. The counters are boxed, so a
 * row built with the no-argument constructor keeps them null until a setter or binder fills them.
 * equals and hashCode cover all five fields, and toString lists them in declaration order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsUsageReportRow")
public class ApiHdfsUsageReportRow {
  private String user;
  private Long size;
  private Long rawSize;
  private Long numFiles;
  private Date date;

  public ApiHdfsUsageReportRow() {
  }

  /**
   * The counters arrive as primitive long and are autoboxed, so a row built here never has null
   * counters. A caller passing a null Long into this constructor gets a NullPointerException on
   * unboxing instead.
   */
  public ApiHdfsUsageReportRow(Date date, String user, long size, long rawSize, long numFiles) {
    this.date = date;
    this.user = user;
    this.size = size;
    this.rawSize = rawSize;
    this.numFiles = numFiles;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public Long getSize() {
    return size;
  }

  public void setSize(Long size) {
    this.size = size;
  }

  public Long getRawSize() {
    return rawSize;
  }

  public void setRawSize(Long rawSize) {
    this.rawSize = rawSize;
  }

  public Long getNumFiles() {
    return numFiles;
  }

  public void setNumFiles(Long numFiles) {
    this.numFiles = numFiles;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsUsageReportRow that = (ApiHdfsUsageReportRow) o;
    // Long values compare by value through Long.equals, and a null counter equals only another
    // null, so a size of 0 and an unset size differ.
    return Objects.equal(user, that.user) &&
        Objects.equal(size, that.size) &&
        Objects.equal(rawSize, that.rawSize) &&
        Objects.equal(numFiles, that.numFiles) &&
        Objects.equal(date, that.date);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(user, size, rawSize, numFiles, date);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("user", user)
        .add("size", size)
        .add("rawSize", rawSize)
        .add("numFiles", numFiles)
        .add("date", date)
        .toString();
  }
}
