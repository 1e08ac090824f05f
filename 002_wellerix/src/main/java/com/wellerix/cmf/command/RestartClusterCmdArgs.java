/*
 * Arguments for restarting a cluster: whether to restart only stale services, whether to redeploy
 * client configs, and an optional list of target services. The of factory sets all three, and the
 * no-argument helper asks for a full restart with no redeploy and a null target list. Equality
 * first defers to CmdArgs.equals and then compares the two flags.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

public class RestartClusterCmdArgs extends CmdArgs {

  private boolean restartOnlyStaleServices;
  private boolean redeployClientConfigs;
  /**
   * May be null, as the helper below leaves it; both of and setTargetServices store the list
   * without copying it.
   */
  private List<String> targetServices;

  public static RestartClusterCmdArgs of(boolean restartOnlyStaleServices,
    boolean redeployClientConfigs,
    List<String> targetServices) {
    RestartClusterCmdArgs args = new RestartClusterCmdArgs();
    args.restartOnlyStaleServices = restartOnlyStaleServices;
    args.redeployClientConfigs = redeployClientConfigs;
    args.targetServices = targetServices;
    return args;
  }

  public static RestartClusterCmdArgs argsRestartEverythingAndSkipRedeployClientConfig() {
    // Passes (false, false, null): every service restarts, client configs are not redeployed, and
    // getTargetServices returns null.
    return of(false, false, null);
  }

  public boolean isRestartOnlyStaleServices() {
    return restartOnlyStaleServices;
  }

  public void setRestartOnlyStaleServices(boolean restartOnlyStaleServices) {
    this.restartOnlyStaleServices = restartOnlyStaleServices;
  }

  public boolean isRedeployClientConfigs() {
    return redeployClientConfigs;
  }

  public void setRedeployClientConfigs(boolean redeployClientConfigs) {
    this.redeployClientConfigs = redeployClientConfigs;
  }

  public List<String> getTargetServices() {
    return this.targetServices;
  }

  public void setTargetServices(List<String> targetServices) {
    this.targetServices = targetServices;
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    // The cast runs only after CmdArgs.equals accepts the other object; an object of another class
    // reaching it would throw ClassCastException.
    final RestartClusterCmdArgs that = (RestartClusterCmdArgs) obj;
    return Objects.equal(this.restartOnlyStaleServices, that.restartOnlyStaleServices)
        && Objects.equal(this.redeployClientConfigs, that.redeployClientConfigs);
  }

  @Override
  public int hashCode() {
    return Objects
        .hashCode(super.hashCode(), restartOnlyStaleServices, redeployClientConfigs);
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("restartOnlyStaleServices", restartOnlyStaleServices)
        .add("redeployClientConfig", redeployClientConfigs);
  }
}
