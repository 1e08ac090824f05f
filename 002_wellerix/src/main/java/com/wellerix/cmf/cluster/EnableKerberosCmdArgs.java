/*
 * Holds the options for enabling Kerberos on a cluster, with defaults of ports 1004 and 1006 for
 * the DataNode transceiver and web ports and true for stopping the cluster before, deploying
 * client configuration, and starting the cluster after. Each option has a plain getter and setter.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Extra arguments for EnableKerberosCommand.
 */
public class EnableKerberosCmdArgs extends CmdArgs {

  private long datanodeTranceiverPort = 1004;
  private long datanodeWebPort = 1006;
  private boolean startClusterAfter = true;
  private boolean stopClusterBefore = true;
  private boolean deployClusterCC = true;

  public EnableKerberosCmdArgs() {
    super();
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    // All five options appear in the string form, even though hashCode uses fewer of them.
    return MoreObjects.toStringHelper(this)
        .add("datanodeTranceiverPort", datanodeTranceiverPort)
        .add("datanodeWebPort", datanodeWebPort)
        .add("stopClusterBefore", stopClusterBefore)
        .add("deployClusterCC", deployClusterCC)
        .add("startClusterAfter", startClusterAfter);
  }

  @Override
  public int hashCode() {
    // The hash combines the superclass hash, both ports and startClusterAfter; changing
    // stopClusterBefore or deployClusterCC leaves it unchanged.
    return Objects.hashCode(super.hashCode(), datanodeTranceiverPort,
        datanodeWebPort, startClusterAfter);
  }

  public long getDatanodeTranceiverPort() {
    return datanodeTranceiverPort;
  }

  public void setDatanodeTranceiverPort(long datanodeTranceiverPort) {
    this.datanodeTranceiverPort = datanodeTranceiverPort;
  }

  public long getDatanodeWebPort() {
    return datanodeWebPort;
  }

  public void setDatanodeWebPort(long datanodeWebPort) {
    this.datanodeWebPort = datanodeWebPort;
  }

  public boolean getStartClusterAfter() {
    return startClusterAfter;
  }

  public void setStartClusterAfter(boolean startClusterAfter) {
    this.startClusterAfter = startClusterAfter;
  }

  public boolean getStopClusterBefore() {
    return stopClusterBefore;
  }

  public void setStopClusterBefore(boolean stopClusterBefore) {
    this.stopClusterBefore = stopClusterBefore;
  }

  public boolean getDeployClusterCC() {
    return deployClusterCC;
  }

  public void setDeployClusterCC(boolean deployClusterCC) {
    this.deployClusterCC = deployClusterCC;
  }
}
