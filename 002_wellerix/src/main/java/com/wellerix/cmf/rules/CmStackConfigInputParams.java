/*
 * Holds the three values computeParams reads, set by the constructor and exposed through getters.
 */
package com.wellerix.cmf.rules;

public class CmStackConfigInputParams {
  long nodeCpus; // number of CPUs on node
  long nodeMemoryMb; // node memory in mb
  /**
   * Node count used only to size Hive parallel queries; zero makes that result fall back to 3.
   */
  long numNmNodes;

  public CmStackConfigInputParams(long nodeCpus, long nodeMemoryMb, long
      numNmNodes) {
    this.nodeCpus = nodeCpus;
    this.nodeMemoryMb = nodeMemoryMb;
    this.numNmNodes = numNmNodes;
  }

  public long getNodeCpus() {
    return nodeCpus;
  }

  public long getNodeMemoryMb() {
    return nodeMemoryMb;
  }

  public long getNumNmNodes() {
    return numNmNodes;
  }

  @Override
  public String toString() {
    return "InputParams{"
        + "nodeCpus=" + nodeCpus
        + ", nodeMemoryMb=" + nodeMemoryMb
        + ", numNmNodes=" + numNmNodes
        + '}';
  }
}
