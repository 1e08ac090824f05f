package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.SvcCmdArgs;

import java.util.List;

/**
 * Arguments for disabling NameNode high availability.
 */
public class DisableNNHACmdArgs extends SvcCmdArgs {

  /**
   * The name of the NameNode that stays active.
   */
  private String activeNnName;

  /**
   * The host Id of the host where the SecondaryNameNode role will be created.
   */
  private String snnHostId;

  /**
   * The checkpoint directories of the new SecondaryNameNode.
   */
  private List<String> snnCheckpointDirList;

  /**
   * The name of the new SecondaryNameNode; a name is generated when null.
   */
  private String snnName;

  public String getActiveNnName() {
    return activeNnName;
  }

  public void setActiveNnName(String activeNnName) {
    this.activeNnName = activeNnName;
  }

  public String getSnnHostId() {
    return snnHostId;
  }

  public void setSnnHostId(String snnHostId) {
    this.snnHostId = snnHostId;
  }

  public List<String> getSnnCheckpointDirList() {
    return snnCheckpointDirList;
  }

  public void setSnnCheckpointDirList(List<String> snnCheckpointDirList) {
    this.snnCheckpointDirList = snnCheckpointDirList;
  }

  public String getSnnName() {
    return snnName;
  }

  public void setSnnName(String snnName) {
    this.snnName = snnName;
  }
}
