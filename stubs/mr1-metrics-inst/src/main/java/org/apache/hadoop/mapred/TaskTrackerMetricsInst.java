package org.apache.hadoop.mapred;

/**
 * Stand-in for the metrics instrumentation class of the MapReduce 1 TaskTracker that
 * 020_mapred extends. The vendor's Hadoop 0.20 build kept it beside TaskTracker.getPid and the
 * mapreduce TaskType; no served Apache release has all three (0.20.2 lacks the other two, later
 * releases replaced this class). 020_mapred compiles against it and leaves it out of its jar: the
 * TaskTracker provides the real one at run time.
 */
class TaskTrackerMetricsInst extends TaskTrackerInstrumentation {

  public TaskTrackerMetricsInst(TaskTracker t) {
    super(t);
  }
}
