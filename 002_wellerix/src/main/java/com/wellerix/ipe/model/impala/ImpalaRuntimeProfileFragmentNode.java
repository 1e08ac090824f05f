package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The node of a plan fragment that ran on several hosts: its children are the fragment
 * instances; the averaged node of the fragment (its counters averaged over the instances) stands
 * beside it in the profile.
 */
public class ImpalaRuntimeProfileFragmentNode extends ImpalaRuntimeProfileNode {
  public static final String NAME_PREFIX = "Fragment ";
  public static final String AVERAGED_NAME_PREFIX = "Averaged ";

  private ImpalaRuntimeProfileNode averagedFragmentNode;

  public ImpalaRuntimeProfileFragmentNode(TRuntimeProfileNode thriftNode,
      List<ImpalaRuntimeProfileNode> children) {
    super(thriftNode, children);
  }

  /** The averaged node of the fragment; null if the profile has none. */
  public ImpalaRuntimeProfileNode getAveragedFragmentNode() {
    return averagedFragmentNode;
  }

  void setAveragedFragmentNode(ImpalaRuntimeProfileNode averagedFragmentNode) {
    this.averagedFragmentNode = averagedFragmentNode;
  }

  /** The instances of the fragment. */
  public List<ImpalaRuntimeProfileInstanceNode> getInstances() {
    ImmutableList.Builder<ImpalaRuntimeProfileInstanceNode> builder = ImmutableList.builder();
    for (ImpalaRuntimeProfileNode child : getChildren()) {
      if (child instanceof ImpalaRuntimeProfileInstanceNode) {
        builder.add((ImpalaRuntimeProfileInstanceNode) child);
      }
    }
    return builder.build();
  }

  /** The longest total time of the instances, in nanoseconds; null if none reports one. */
  public Long getMaxTotalTime() {
    Long max = null;
    for (ImpalaRuntimeProfileInstanceNode instance : getInstances()) {
      Long time = instance.getTotalTime();
      if (time != null && (max == null || time > max)) {
        max = time;
      }
    }
    return max;
  }
}
