package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ProductVersion;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A DTO object that contains the arguments of a Cluster upgrade command: the target
 * product version, the plain arguments and the rolling upgrade arguments.
 * */
public class ClusterUpgradeCmdArgs extends BasicCmdArgs {
  @JsonProperty
  public ProductVersion pv;
  @JsonProperty
  public ClusterRollingUpgradeArgs ruArgs;

  public static ClusterUpgradeCmdArgs of(String... args) {
    return of(null, args);
  }

  public static ClusterUpgradeCmdArgs of(ProductVersion pv, String... args) {
    return of(pv, null, Lists.newArrayList(args));
  }

  /**
   * The list is kept as given, not copied; the varargs forms wrap their arguments in a new list.
   */
  public static ClusterUpgradeCmdArgs of(ProductVersion pv, ClusterRollingUpgradeArgs ruArgs, List<String> args) {
    ClusterUpgradeCmdArgs arg = new ClusterUpgradeCmdArgs();
    arg.pv = pv;
    arg.args = args;
    arg.ruArgs = ruArgs;
    return arg;
  }

  /**
   * Retrieve the target release for the cluster upgrade; without a product version
   * the first argument is read as a CDH version.
   */
  public Release getTargetRelease() {
    // Without a product version, args must be non-null and non-empty, or the method throws; only
    // the first entry is read.
    if (pv == null) {
      Preconditions.checkNotNull(args);
      Preconditions.checkArgument(!args.isEmpty());
      // roundOff is applied in both branches, so "6.3.2" and a product version of the same release
      // resolve alike.
      return Release.parse("CDH", args.get(0)).roundOff();
    } else {
      Preconditions.checkArgument(pv.version != null && !pv.version.isEmpty());
      return Release.parse(pv.product, pv.version).roundOff();
    }
  }
}
