/*
 * Derives per-node YARN container sizing and related MapReduce, Tez and Hive settings from a
 * node's CPU count, memory and node count. computeParams picks a resource provider by memory tier,
 * reserves slack for non-container processes, sizes containers in 512 MB steps and caps their
 * count by CPUs. It then fills a new CmStackConfigOutputParams, using the small helpers for heap,
 * sort buffer, thread and query values. Every method is static and no state is kept between calls.
 */
package com.wellerix.cmf.rules;

public class CmClusterParameterCalculator {
  /**
   * Megabytes per gigabyte, so 8 * GB and 64 * GB compare directly against node memory given in
   * MB.
   */
  private final static long GB = 1024;
  private final static double MAX_CPU_OVERSUBSCRIBE_FACTOR = 1.25D;
  private final static long NORMALIZATION_BOUNDARY_MB = 512;
  private final static double XMX_FRACTION = 0.8D;
  private final static long MR_IO_SORT_MB_MAX = 1800;
  private final static double IO_SORT_MB_FRACTION = 0.4D;
  private final static long THREAD_MAX = 20;
  private final static double THREAD_FRACTION = 1.5D;
  private final static long PARALLEL_QUERIES_MIN = 3;
  private final static long PARALLEL_QUERIES_MAX = 10;
  private final static long PARALLEL_QUERIES_MIN_CONTAINERS_PER_QUERY = 10;

  public static CmStackConfigOutputParams computeParams
      (CmStackConfigInputParams input) {
    CmStackConfigOutputParams outputParams = new CmStackConfigOutputParams();
    // Allows 1.25 containers per CPU, truncated, so 8 CPUs give 10; a value of zero here makes the
    // long divisions below throw ArithmeticException, so nodeCpus must be at least 1.
    long maxContainersPerNode = (long) (input.getNodeCpus() *
        MAX_CPU_OVERSUBSCRIBE_FACTOR);
    NodeResourceProvider nrp;

    // Tiers are up to 8192 MB, up to 65536 MB, then anything larger; the chosen provider supplies
    // every slack figure and the minimum container size used below.
    if (input.getNodeMemoryMb() <= 8 * GB) {
      nrp = new TinyNodeResourceProvider();
    } else if (input.getNodeMemoryMb() <= 64 * GB) {
      nrp = new SmallNodeResourceProvider();
    } else {
      nrp = new LargeNodeResourceProvider();
    }

    // Figure out amount of memory required by non-container processes:
    // the larger of the node memory scaled by the slack factor and the minimum slack.
    long slackMb = Math.max((long) (input.getNodeMemoryMb() * nrp
        .getSlackFactor()), nrp.getMinSlackMb());
    long nmContainerMemory = input.getNodeMemoryMb() - slackMb;
    long minContainerSize = nrp.getContainerSizeMinimumMb();

    long memPerContainer = Math.max(minContainerSize,
        nmContainerMemory / maxContainersPerNode);
    memPerContainer = normalizeMemoryPerContainer(memPerContainer);
    // Floor of usable memory over container size, capped by the CPU limit: 20000 MB over 2048 MB
    // gives 9, under a cap of 10.
    long numContainersPerNode = Math.min((long) ((float) nmContainerMemory /
        memPerContainer), maxContainersPerNode);

    // if the node won't have enough memory for other processes afterwards, then
    // adjust downwards
    long minSlack = nrp.getMinSlackMb() + (numContainersPerNode *
        nrp.getSlackPerContainerMb());

    // Required slack grows with the container count from the first pass; if too little is left,
    // usable memory drops to node memory minus that slack and size and count are redone once,
    // without recomputing minSlack.
    if (input.getNodeMemoryMb() - nmContainerMemory < minSlack) {
      nmContainerMemory = (input.getNodeMemoryMb() - minSlack);
      memPerContainer = Math.max(minContainerSize,
          (nmContainerMemory / maxContainersPerNode));
      memPerContainer = normalizeMemoryPerContainer(memPerContainer);
      numContainersPerNode = Math.min((long)
          ((float) nmContainerMemory / memPerContainer), maxContainersPerNode);
    }
    // Shrinks container memory to exactly size times count, so leftover from the 512 MB rounding
    // is reported as slack.
    nmContainerMemory = memPerContainer * numContainersPerNode;
    outputParams.setSlackMb(input.getNodeMemoryMb() - nmContainerMemory);
    outputParams.setMinSlackMb(minSlack);
    outputParams.setContainersPerNode(numContainersPerNode);
    outputParams.setNmContainerMemoryMb(nmContainerMemory);
    outputParams.setYarnMinContainerSizeMb(memPerContainer);
    outputParams.setYarnMaxContainerSizeMb(nmContainerMemory);
    outputParams.setMrMapMb(memPerContainer);
    outputParams.setMrReduceMb(memPerContainer);
    outputParams.setMrAmMb(memPerContainer);
    outputParams.setMrMapXmx(computeXmx(outputParams.getMrMapMb()));
    outputParams.setMrReduceXmx(computeXmx(outputParams.getMrReduceMb()));
    outputParams.setMrAmXmx(computeXmx(outputParams.getMrAmMb()));
    // The MapReduce sort buffer is 40% capped at 1800 MB (5120 MB gives 1800); the Tez buffer
    // below has no cap.
    outputParams.setMrIoSortMb(computeMrIoSortMb(outputParams.getMrMapMb()));
    outputParams.setTezAmMb(memPerContainer);
    outputParams.setTezTaskMb(memPerContainer);
    outputParams.setTezIoSortMb(computeIoSortMb(outputParams.getTezTaskMb()));
    outputParams.setHiveTaskMb(memPerContainer);
    outputParams.setHiveParallelQueries(computeNumParallelQueries(
        numContainersPerNode, input.getNumNmNodes()));
    // All three Hive thread settings get 1.5 per CPU, capped at 20: 8 CPUs give 12, 16 give 20.
    outputParams.setHiveMvFileThreads(computeNumThreads(input.getNodeCpus()));
    outputParams.setHiveLoadDynPartitionThreads(
        computeNumThreads(input.getNodeCpus()));
    outputParams.setHiveOrcSplitThreads(computeNumThreads(input.getNodeCpus()));
    return outputParams;
  }

  private static long normalizeMemoryPerContainer(long
      containerMemoryMb) {
    float memoryRatio = containerMemoryMb / (float) NORMALIZATION_BOUNDARY_MB;
    // The cast binds to the ratio before the multiply, so this rounds down to a multiple of 512:
    // 1300 gives 2.54, then 2 * 512 = 1024.
    containerMemoryMb = (long) memoryRatio * NORMALIZATION_BOUNDARY_MB;
    return containerMemoryMb;
  }

  private static long computeXmx(long containerMemoryMb) {
    return (long) (XMX_FRACTION * containerMemoryMb);
  }

  private static long computeIoSortMb(long containerMemoryMb) {
    return (long) (IO_SORT_MB_FRACTION * containerMemoryMb);
  }

  private static long computeMrIoSortMb(long containerMemoryMb) {
    return Math.min(computeIoSortMb(containerMemoryMb), MR_IO_SORT_MB_MAX);
  }

  private static long computeNumThreads(long numCpus) {
    return Math.min(THREAD_MAX, (long) (THREAD_FRACTION * numCpus));
  }

  /**
   * One query per 10 cluster containers, floored and kept within 3 to 10: 9 containers on 12 nodes
   * give 10, 9 on 2 nodes give 3.
   */
  public static long computeNumParallelQueries(long
      numContainersPerNode,
      long numNodes) {
    if (numNodes == 0) {
      return PARALLEL_QUERIES_MIN;
    }
    long numContainers = numContainersPerNode * numNodes;
    long parallelQueries =
        (long) (numContainers / (float) PARALLEL_QUERIES_MIN_CONTAINERS_PER_QUERY);
    return Math.max(PARALLEL_QUERIES_MIN, Math.min(parallelQueries,
        PARALLEL_QUERIES_MAX));
  }
}
