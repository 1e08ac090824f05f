/*
 * Carries two DataNode port numbers for a Kerberos configuration command, starting at 1004 and
 * 1006 unless set. Both ports are added to toString, hashCode and equals on top of whatever the
 * CmdArgs superclass contributes.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class ConfigureForKerberosCmdArgs extends CmdArgs {

  private long datanodeTransceiverPort = 1004L;
  private long datanodeWebPort = 1006L;

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("datanodeTransceiverPort", datanodeTransceiverPort)
        .add("datanodeWebPort", datanodeWebPort);
  }

  public long getDatanodeTransceiverPort() {
    return datanodeTransceiverPort;
  }

  public void setDatanodeTransceiverPort(long datanodeTransceiverPort) {
    this.datanodeTransceiverPort = datanodeTransceiverPort;
  }

  public long getDatanodeWebPort() {
    return datanodeWebPort;
  }

  public void setDatanodeWebPort(long datanodeWebPort) {
    this.datanodeWebPort = datanodeWebPort;
  }

  @Override
  public int hashCode() {
    // Combines the superclass hash with both ports, so objects that compare equal through equals
    // below also hash alike.
    return Objects.hashCode(super.hashCode(), datanodeTransceiverPort, datanodeWebPort);
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    final ConfigureForKerberosCmdArgs that = (ConfigureForKerberosCmdArgs) obj;
    // Equality requires both the superclass comparison and a match on both port values.
    return Objects.equal(this.datanodeTransceiverPort, that.datanodeTransceiverPort)
           && Objects.equal(this.datanodeWebPort, that.datanodeWebPort);
  }

}
