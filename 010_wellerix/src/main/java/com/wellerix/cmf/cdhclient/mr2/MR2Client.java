package com.wellerix.cmf.cdhclient.mr2;

/**
 * Submit map-reduce (MR2) jobs.
 *
 */
public interface MR2Client {

  /**
   * The name of the aggregation job.
   */
  String YARN_USAGE_AGGREGATION_JOB_NAME = "CMYarnUsageAggregation";

  /**
   * Run the YARN time range aggregation jobs.
   *
   * @param inArg the directories of the yarn usage records to aggregate.
   * @param outArg the directory to write the aggregated records to.
   * @param aggWindowSeconds the aggregation window, in seconds.
   * @throws Exception if anything bad happens.
   */
  void runAggregationJob(String inArg, String outArg, long aggWindowSeconds)
      throws Exception;


}
