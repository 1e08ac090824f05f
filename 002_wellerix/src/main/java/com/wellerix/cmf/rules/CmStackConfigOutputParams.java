/*
 * Bean holding one result of computeParams: per-node container memory and count, YARN minimum and
 * maximum container sizes, MapReduce, Tez and Hive memory, heap, sort buffer and thread settings,
 * plus slack figures. Each field has a getter and setter and toString prints them all, so a new
 * field needs all three. The calculator fills every field except host and nmProcessMemoryMb.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbHost;

public class CmStackConfigOutputParams {
  /**
   * Left null by computeParams; toString prints it through its own toString.
   */
  DbHost host;
  /**
   * computeParams never sets this, so it stays 1024 unless a caller changes it.
   */
  long nmProcessMemoryMb = 1024;

  /**
   * Memory for all containers on a node; as filled by computeParams it equals
   * yarnMaxContainerSizeMb and yarnMinContainerSizeMb times containersPerNode.
   */
  long nmContainerMemoryMb;
  /**
   * A multiple of 512 MB; the MapReduce, Tez and Hive memory sizes below are all set to this same
   * value.
   */
  long yarnMinContainerSizeMb;
  long yarnMaxContainerSizeMb;
  long mrMapMb;
  long mrReduceMb;
  long mrAmMb;
  /**
   * Heap sizes are 80% of the matching container size, truncated to whole MB, so 2048 gives 1638.
   */
  long mrMapXmx;
  long mrReduceXmx;
  long mrAmXmx;
  /**
   * 40% of mrMapMb capped at 1800, whereas tezIoSortMb is 40% of tezTaskMb with no cap.
   */
  long mrIoSortMb;
  long tezAmMb;
  long tezTaskMb;
  long tezIoSortMb;
  long hiveTaskMb;
  /**
   * Between 3 and 10 as computed.
   */
  long hiveParallelQueries;
  long hiveMvFileThreads;
  long hiveLoadDynPartitionThreads;
  long hiveOrcSplitThreads;
  /**
   * Slack the node requires: the provider minimum plus a per-container amount; slackMb is what is
   * actually left, node memory minus nmContainerMemoryMb, which computeParams keeps at or above
   * this.
   */
  long minSlackMb;
  long slackMb;
  /**
   * At most 1.25 per CPU, truncated.
   */
  long containersPerNode;

  @Override
  public String toString() {
    return "CmStackConfigOutputParams{" +
        "host=" + host +
        ", nmProcessMemoryMb=" + nmProcessMemoryMb +
        ", nmContainerMemoryMb=" + nmContainerMemoryMb +
        ", yarnMinContainerSizeMb=" + yarnMinContainerSizeMb +
        ", yarnMaxContainerSizeMb=" + yarnMaxContainerSizeMb +
        ", mrMapMb=" + mrMapMb +
        ", mrReduceMb=" + mrReduceMb +
        ", mrAmMb=" + mrAmMb +
        ", mrMapXmx=" + mrMapXmx +
        ", mrReduceXmx=" + mrReduceXmx +
        ", mrAmXmx=" + mrAmXmx +
        ", mrIoSortMb=" + mrIoSortMb +
        ", tezAmMb=" + tezAmMb +
        ", tezTaskMb=" + tezTaskMb +
        ", tezIoSortMb=" + tezIoSortMb +
        ", hiveTaskMb=" + hiveTaskMb +
        ", hiveParallelQueries=" + hiveParallelQueries +
        ", hiveMvFileThreads=" + hiveMvFileThreads +
        ", hiveLoadDynPartitionThreads=" + hiveLoadDynPartitionThreads +
        ", hiveOrcSplitThreads=" + hiveOrcSplitThreads +
        ", minSlackMb=" + minSlackMb +
        ", slackMb=" + slackMb +
        ", containersPerNode=" + containersPerNode +
        '}';
  }

  public long getNmProcessMemoryMb() {
    return nmProcessMemoryMb;
  }

  public void setNmProcessMemoryMb(long nmProcessMemoryMb) {
    this.nmProcessMemoryMb = nmProcessMemoryMb;
  }

  public long getNmContainerMemoryMb() {
    return nmContainerMemoryMb;
  }

  public void setNmContainerMemoryMb(long nmContainerMemoryMb) {
    this.nmContainerMemoryMb = nmContainerMemoryMb;
  }

  public long getYarnMinContainerSizeMb() {
    return yarnMinContainerSizeMb;
  }

  public void setYarnMinContainerSizeMb(long yarnMinContainerSizeMb) {
    this.yarnMinContainerSizeMb = yarnMinContainerSizeMb;
  }

  public long getYarnMaxContainerSizeMb() {
    return yarnMaxContainerSizeMb;
  }

  public void setYarnMaxContainerSizeMb(long yarnMaxContainerSizeMb) {
    this.yarnMaxContainerSizeMb = yarnMaxContainerSizeMb;
  }

  public long getMrMapMb() {
    return mrMapMb;
  }

  public void setMrMapMb(long mrMapMb) {
    this.mrMapMb = mrMapMb;
  }

  public long getMrReduceMb() {
    return mrReduceMb;
  }

  public void setMrReduceMb(long mrReduceMb) {
    this.mrReduceMb = mrReduceMb;
  }

  public long getMrAmMb() {
    return mrAmMb;
  }

  public void setMrAmMb(long mrAmMb) {
    this.mrAmMb = mrAmMb;
  }

  public long getMrMapXmx() {
    return mrMapXmx;
  }

  public void setMrMapXmx(long mrMapXmx) {
    this.mrMapXmx = mrMapXmx;
  }

  public long getMrReduceXmx() {
    return mrReduceXmx;
  }

  public void setMrReduceXmx(long mrReduceXmx) {
    this.mrReduceXmx = mrReduceXmx;
  }

  public long getMrAmXmx() {
    return mrAmXmx;
  }

  public void setMrAmXmx(long mrAmXmx) {
    this.mrAmXmx = mrAmXmx;
  }

  public long getMrIoSortMb() {
    return mrIoSortMb;
  }

  public void setMrIoSortMb(long mrIoSortMb) {
    this.mrIoSortMb = mrIoSortMb;
  }

  public long getTezAmMb() {
    return tezAmMb;
  }

  public void setTezAmMb(long tezAmMb) {
    this.tezAmMb = tezAmMb;
  }

  public long getTezTaskMb() {
    return tezTaskMb;
  }

  public void setTezTaskMb(long tezTaskMb) {
    this.tezTaskMb = tezTaskMb;
  }

  public long getTezIoSortMb() {
    return tezIoSortMb;
  }

  public void setTezIoSortMb(long tezIoSortMb) {
    this.tezIoSortMb = tezIoSortMb;
  }

  public long getHiveTaskMb() {
    return hiveTaskMb;
  }

  public void setHiveTaskMb(long hiveTaskMb) {
    this.hiveTaskMb = hiveTaskMb;
  }

  public long getHiveParallelQueries() {
    return hiveParallelQueries;
  }

  public void setHiveParallelQueries(long hiveParallelQueries) {
    this.hiveParallelQueries = hiveParallelQueries;
  }

  public long getHiveMvFileThreads() {
    return hiveMvFileThreads;
  }

  public void setHiveMvFileThreads(long hiveMvFileThreads) {
    this.hiveMvFileThreads = hiveMvFileThreads;
  }

  public long getHiveLoadDynPartitionThreads() {
    return hiveLoadDynPartitionThreads;
  }

  public void setHiveLoadDynPartitionThreads(long hiveLoadDynPartitionThreads) {
    this.hiveLoadDynPartitionThreads = hiveLoadDynPartitionThreads;
  }

  public long getHiveOrcSplitThreads() {
    return hiveOrcSplitThreads;
  }

  public void setHiveOrcSplitThreads(long hiveOrcSplitThreads) {
    this.hiveOrcSplitThreads = hiveOrcSplitThreads;
  }

  public long getMinSlackMb() {
    return minSlackMb;
  }

  public void setMinSlackMb(long minSlackMb) {
    this.minSlackMb = minSlackMb;
  }

  public long getSlackMb() {
    return slackMb;
  }

  public void setSlackMb(long slackMb) {
    this.slackMb = slackMb;
  }

  public long getContainersPerNode() {
    return containersPerNode;
  }

  public void setContainersPerNode(long containersPerNode) {
    this.containersPerNode = containersPerNode;
  }

  public DbHost getHost() {
    return host;
  }

  /**
   * Only callers set this; computeParams does not call it.
   */
  public void setHost(DbHost host) {
    this.host = host;
  }
}
