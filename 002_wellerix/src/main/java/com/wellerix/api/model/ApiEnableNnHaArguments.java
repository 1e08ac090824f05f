/*
 * Gathers thirteen nullable properties as the XML root element enableNnHaArguments: eight strings,
 * two lists and three Boolean flags. The setters store references without copying and the getters
 * return them directly, so lists stay shared with the caller. equals, hashCode and toString each
 * use all thirteen fields in declaration order, and any new field must be added to all three.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enableNnHaArguments")
public class ApiEnableNnHaArguments {
  private String activeNnName;
  private String standbyNnName;
  private String standbyNnHostId;
  /**
   * A list, so both order and duplicates count in equals: ["d1", "d2"] and ["d2", "d1"] make two
   * instances unequal.
   */
  private List<String> standbyNameDirList;
  private String nameservice;
  private String qjName;
  private String activeFcName;
  private String standbyFcName;
  private String zkServiceName;
  /**
   * Compared element by element through each ApiJournalNodeArguments equals, and hashed through
   * each element's hashCode, in list order.
   */
  private List<ApiJournalNodeArguments> jns;
  /**
   * The three flags are boxed Booleans, so each can be null as well as true or false, and equals
   * keeps null apart from false.
   */
  private Boolean forceInitZNode;
  private Boolean clearExistingStandbyNameDirs;
  private Boolean clearExistingJnEditsDir;

  public ApiEnableNnHaArguments() {
  }

  public String getActiveNnName() {
    return activeNnName;
  }

  public void setActiveNnName(String activeNnName) {
    this.activeNnName = activeNnName;
  }

  public String getStandbyNnName() {
    return standbyNnName;
  }

  public void setStandbyNnName(String standbyNnName) {
    this.standbyNnName = standbyNnName;
  }

  public String getStandbyNnHostId() {
    return standbyNnHostId;
  }

  public void setStandbyNnHostId(String standbyNnHostId) {
    this.standbyNnHostId = standbyNnHostId;
  }

  public List<String> getStandbyNameDirList() {
    return standbyNameDirList;
  }

  public void setStandbyNameDirList(List<String> standbyNameDirList) {
    this.standbyNameDirList = standbyNameDirList;
  }

  public String getNameservice() {
    return nameservice;
  }

  public void setNameservice(String nameservice) {
    this.nameservice = nameservice;
  }

  public String getQjName() {
    return qjName;
  }

  public void setQjName(String qjName) {
    this.qjName = qjName;
  }

  public String getActiveFcName() {
    return activeFcName;
  }

  public void setActiveFcName(String activeFcName) {
    this.activeFcName = activeFcName;
  }

  public String getStandbyFcName() {
    return standbyFcName;
  }

  public void setStandbyFcName(String standbyFcName) {
    this.standbyFcName = standbyFcName;
  }

  public String getZkServiceName() {
    return zkServiceName;
  }

  public void setZkServiceName(String zkServiceName) {
    this.zkServiceName = zkServiceName;
  }

  public List<ApiJournalNodeArguments> getJns() {
    return jns;
  }

  public void setJns(List<ApiJournalNodeArguments> jns) {
    this.jns = jns;
  }

  /**
   * The three flag getters use an is prefix but return a boxed Boolean that may be null, so
   * callers must check for null before unboxing.
   */
  public Boolean isForceInitZNode() {
    return forceInitZNode;
  }

  public void setForceInitZNode(Boolean forceInitZNode) {
    this.forceInitZNode = forceInitZNode;
  }

  public Boolean isClearExistingStandbyNameDirs() {
    return clearExistingStandbyNameDirs;
  }

  public void setClearExistingStandbyNameDirs(Boolean clearExistingStandbyNameDirs) {
    this.clearExistingStandbyNameDirs = clearExistingStandbyNameDirs;
  }

  public Boolean isClearExistingJnEditsDir() {
    return clearExistingJnEditsDir;
  }

  public void setClearExistingJnEditsDir(Boolean clearExistingJnEditsDir) {
    this.clearExistingJnEditsDir = clearExistingJnEditsDir;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEnableNnHaArguments that = (ApiEnableNnHaArguments) o;
    // The comparison stops at the first field that differs. Two instances that match everywhere
    // except forceInitZNode, with null on one side and false on the other, are unequal.
    return Objects.equal(activeNnName, that.activeNnName) &&
        Objects.equal(standbyNnName, that.standbyNnName) &&
        Objects.equal(standbyNnHostId, that.standbyNnHostId) &&
        Objects.equal(standbyNameDirList, that.standbyNameDirList) &&
        Objects.equal(nameservice, that.nameservice) &&
        Objects.equal(qjName, that.qjName) &&
        Objects.equal(activeFcName, that.activeFcName) &&
        Objects.equal(standbyFcName, that.standbyFcName) &&
        Objects.equal(zkServiceName, that.zkServiceName) &&
        Objects.equal(jns, that.jns) &&
        Objects.equal(forceInitZNode, that.forceInitZNode) &&
        Objects.equal(clearExistingStandbyNameDirs, that.clearExistingStandbyNameDirs) &&
        Objects.equal(clearExistingJnEditsDir, that.clearExistingJnEditsDir);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode over thirteen values: each step multiplies the running result by 31 and adds
    // the next field's hash, or 0 for null, so the same values in a different field order would
    // hash differently.
    return Objects.hashCode(activeNnName, standbyNnName, standbyNnHostId, standbyNameDirList, nameservice, qjName, activeFcName, standbyFcName, zkServiceName, jns, forceInitZNode, clearExistingStandbyNameDirs, clearExistingJnEditsDir);
  }

  @Override
  public String toString() {
    // Lists inside the output print through List.toString, for example standbyNameDirList=[d1,
    // d2].
    return MoreObjects.toStringHelper(this)
        .add("activeNnName", activeNnName)
        .add("standbyNnName", standbyNnName)
        .add("standbyNnHostId", standbyNnHostId)
        .add("standbyNameDirList", standbyNameDirList)
        .add("nameservice", nameservice)
        .add("qjName", qjName)
        .add("activeFcName", activeFcName)
        .add("standbyFcName", standbyFcName)
        .add("zkServiceName", zkServiceName)
        .add("jns", jns)
        .add("forceInitZNode", forceInitZNode)
        .add("clearExistingStandbyNameDirs", clearExistingStandbyNameDirs)
        .add("clearExistingJnEditsDir", clearExistingJnEditsDir)
        .toString();
  }
}
