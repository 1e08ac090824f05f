package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TCounter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A counter of a runtime profile node, with the counters that the profile places under it.
 */
public class ImpalaRuntimeProfileCounter {
  private final TCounter counter;
  private final ImmutableList<ImpalaRuntimeProfileCounter> children;

  public ImpalaRuntimeProfileCounter(TCounter counter,
      List<ImpalaRuntimeProfileCounter> children) {
    this.counter = Preconditions.checkNotNull(counter);
    this.children = ImmutableList.copyOf(children);
  }

  public TCounter getCounter() {
    return counter;
  }

  public List<ImpalaRuntimeProfileCounter> getChildren() {
    return children;
  }

  public boolean hasChildren() {
    return !children.isEmpty();
  }
}
