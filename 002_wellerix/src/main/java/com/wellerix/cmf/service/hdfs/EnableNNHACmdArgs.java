package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.EnableNnHaJnArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Arguments for enabling NameNode high availability.
 */
public class EnableNNHACmdArgs extends SvcCmdArgs {

  /**
   * The name of the current active NameNode.
   */
  private String activeNnName;

  /**
   * The name of the standby NameNode.
   */
  private String standbyNnName;

  /**
   * The host Id of the host where the standby NameNode role will be created.
   */
  private String standbyNnHostId;

  /**
   * The name directories of the standby namenode to be initialized.
   */
  private List<String> standbyNameDirList;

  /**
   * The nameservice for the HA configuration.
   */
  private String nameservice;

  /**
   * The quorum journal identifier for JournalNode locations and to store the
   * edits.
   */
  private String qjName;

  /**
   * The name of the failover controller on the active NameNode.
   */
  private String activeFcName;

  /**
   * The name of the failover controller on the standby NameNode.
   */
  private String standbyFcName;

  /**
   * The name of the ZooKeeper service to use for auto-failover.
   */
  private String zkNameForAutoFailover;

  /**
   * The Journal Nodes to be created.
   */
  private Set<EnableNnHaJnArgs> jns = ImmutableSet.of();

  /**
   * Force initialize the ZNode for auto failover configuration or not.
   */
  private boolean forceInitZNode = true;

  /**
   * Clear the existing name directories on the standby NameNode or not.
   */
  private boolean clearExistingStandbyNameDirs = true;

  /**
   * Clear the existing JN edits directories or not.
   */
  private boolean clearExistingJnEditsDir = true;

  /**
   * Returns the active NameNode name.
   *
   * @return The active NameNode name.
   */
  public String getActiveNnName() {
    return activeNnName;
  }

  /**
   * Sets the active NameNode name.
   *
   * @param activeNnName The active NameNode name.
   */
  public void setActiveNnName(String activeNnName) {
    // None of the setters validate their input; null and empty values are stored as given.
    this.activeNnName = activeNnName;
  }

  /**
   * Returns the standby NameNode name.
   *
   * @return The standby NameNode name.
   */
  public String getStandbyNnName() {
    return standbyNnName;
  }

  /**
   * Sets the standby NameNode name.
   *
   * @param standbyNnName The standby NameNode name.
   */
  public void setStandbyNnName(String standbyNnName) {
    this.standbyNnName = standbyNnName;
  }

  /**
   * Returns the standby NameNode host id.
   *
   * @return The standby NameNode host id.
   */
  public String getStandbyNnHostId() {
    return standbyNnHostId;
  }

  /**
   * Sets the standby NameNode host id.
   *
   * @param standbyNnHostId The standby NameNode host id.
   */
  public void setStandbyNnHostId(String standbyNnHostId) {
    this.standbyNnHostId = standbyNnHostId;
  }

  /**
   * Returns the standby NameNode name directory list.
   *
   * @return The standby NameNode name directory list.
   */
  public List<String> getStandbyNameDirList() {
    return standbyNameDirList;
  }

  /**
   * Sets the standby NameNode name directory list.
   *
   * @param standbyNameDirList The standby NameNode name directory list.
   */
  public void setStandbyNameDirList(List<String> standbyNameDirList) {
    this.standbyNameDirList = standbyNameDirList;
  }

  /**
   * Returns the nameservice.
   *
   * @return The nameservice.
   */
  public String getNameservice() {
    return nameservice;
  }

  /**
   * Sets the nameservice
   *
   * @param nameservice The nameservice
   */
  public void setNameservice(String nameservice) {
    this.nameservice = nameservice;
  }

  /**
   * Returns the quorum journal name.
   *
   * @return The quorum journal name.
   */
  public String getQjName() {
    return qjName;
  }

  /**
   * Sets the quorum journal name.
   *
   * @param qjName The quorum journal name.
   */
  public void setQjName(String qjName) {
    this.qjName = qjName;
  }

  /**
   * Return the active failover controller name.
   *
   * @return The active failover controller name.
   */
  public String getActiveFcName() {
    return activeFcName;
  }

  /**
   * Sets the active failover controller name.
   *
   * @param activeFcName The active failover controller name.
   */
  public void setActiveFcName(String activeFcName) {
    this.activeFcName = activeFcName;
  }

  /**
   * Returns the standby failover controller name.
   *
   * @return The standby failover controller name.
   */
  public String getStandbyFcName() {
    return standbyFcName;
  }

  /**
   * Sets the standby failover controller name.
   *
   * @param standbyFcName The standby failover controller name.
   */
  public void setStandbyFcName(String standbyFcName) {
    this.standbyFcName = standbyFcName;
  }

  /**
   * Returns the ZooKeeper service name.
   *
   * @return The ZooKeeper service name.
   */
  public String getZkNameForAutoFailover() {
    return zkNameForAutoFailover;
  }

  /**
   * Sets the ZooKeeper service name.
   *
   * @param autoFailover The ZooKeeper service name.
   */
  public void setZkNameForAutoFailover(String autoFailover) {
    this.zkNameForAutoFailover = autoFailover;
  }

  /**
   * Returns the journal nodes
   *
   * @return The journal nodes
   */
  public Set<EnableNnHaJnArgs> getJns() {
    // This defaults to an empty immutable set, so it is never null unless setJns(null) is called;
    // the default set cannot be modified.
    return jns;
  }

  /**
   * Sets the journal nodes.
   *
   * @param jns The journal nodes.
   */
  public void setJns(Set<EnableNnHaJnArgs> jns) {
    this.jns = jns;
  }

  /**
   * Returns "force initialize the ZNode" value.
   *
   * @return The "force initialize the ZNode" value.
   */
  public boolean isForceInitZNode() {
    // This flag and the two clear flags that follow all default to true, so leaving them unset
    // requests forced ZNode init and clearing of the existing directories.
    return forceInitZNode;
  }

  /**
   * Sets "force initialize the ZNode" value.
   *
   * @param forceInitZNode "force initialize the ZNode" value.
   */
  public void setForceInitZNode(boolean forceInitZNode) {
    this.forceInitZNode = forceInitZNode;
  }

  /**
   * Returns "clear existing standby name dirs" value.
   *
   * @return "clear existing standby name dirs" value.
   */
  public boolean isClearExistingStandbyNameDirs() {
    return clearExistingStandbyNameDirs;
  }

  /**
   * Sets "clear existing standby name dirs" value.
   *
   * @param clearExistingStandbyNameDirs "clear existing standby name dirs" value.
   */
  public void setClearExistingStandbyNameDirs(
      boolean clearExistingStandbyNameDirs) {
    this.clearExistingStandbyNameDirs = clearExistingStandbyNameDirs;
  }

  /**
   * Returns "clear existing JN edits dir" value.
   *
   * @return "clear existing JN edits dir" value.
   */
  public boolean isClearExistingJnEditsDir() {
    // When true, existing JournalNode edits directories are cleared rather than kept.
    return clearExistingJnEditsDir;
  }

  /**
   * Sets "clear existing JN edits dir" value.
   *
   * @param clearExistingJnEditsDir "clear existing JN edits dir" value.
   */
  public void setClearExistingJnEditsDir(boolean clearExistingJnEditsDir) {
    this.clearExistingJnEditsDir = clearExistingJnEditsDir;
  }
}
