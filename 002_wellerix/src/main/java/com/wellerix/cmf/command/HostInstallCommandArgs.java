package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class HostInstallCommandArgs extends InstallCommandArgs {
  private String host;

  // This flag indicates whether the host is already a cloudera node or a new host being
  // added to the cluster
  private boolean existing;

  protected long cmdId;
  protected long configuratorId;

  public HostInstallCommandArgs() {
  }

  /**
   * Whether the host is existing is taken from the existing hosts of args.
   */
  public HostInstallCommandArgs(String host, GlobalHostInstallCommandArgs args, long configuratorId) {
    // Here existing is true only when the host name is in the global args' existing-host
    // collection.
    this(host, args, args.getExistingHosts().contains(host), configuratorId);
  }

  /**
   * @param existing to indicate whether this is an existing node or not.
   */
  public HostInstallCommandArgs(String host, GlobalHostInstallCommandArgs args, boolean existing,
      long configuratorId) {
    super(args);
    this.host = host;
    this.existing = existing;
    this.configuratorId = configuratorId;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper()
        .add("host", host)
        .add("existing", existing)
        .add("configuratorId", configuratorId)
        ;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    if (o instanceof HostInstallCommandArgs) {
      HostInstallCommandArgs that = (HostInstallCommandArgs) o;
      // Compares host, existing and configuratorId after the superclass fields; hashCode below
      // leaves configuratorId out, which stays consistent because equal objects still hash alike.
      return Objects.equal(this.host, that.host) &&
             Objects.equal(this.existing, that.existing) &&
             this.configuratorId == that.configuratorId;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), host, existing);
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public boolean getExisting() {
    return this.existing;
  }

  public void setExisting(boolean existing) {
    this.existing = existing;
  }

  public void setCmdId(long cmdId) {
    this.cmdId = cmdId;
  }

  public long getCmdId() {
    return cmdId;
  }

  public void setConfiguratorId(long configuratorId) {
    this.configuratorId = configuratorId;
  }

  public long getConfiguratorId() {
    return configuratorId;
  }
}
