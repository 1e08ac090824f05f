/*
 * Sets out what a MapReduce client wrapper must offer, together with the configuration keys and
 * counter group and counter names that callers use with it. Counters are read either through the
 * general lookup, which takes a group and a counter name, or through the job, task and file-system
 * shortcuts, which take only a counter name. The group constants are keyed by distribution line,
 * so a caller picks the group that matches the cluster's Hadoop generation. Only the CDH3 groups
 * differ; CDH4, CDH5 and CDH6 share identical strings.
 */
package com.wellerix.cmf.cdhclient.common.mapred;

import java.io.IOException;

/**
 * Interface for wrapping the jobClient
 */
public interface JobClient {
  /**
   * Configuration key that holds the job tracker address the client connects to.
   */
  final String CONF_MAPRED_JOB_TRACKER = "mapred.job.tracker";
  final String CONF_JT_USER_NAME = "mapreduce.jobtracker.kerberos.principal";

  /**
   * CDH3 names the group after a nested class using the binary '$' form, while CDH4 to CDH6 all
   * use the same JobCounter enum name. A version switch therefore only needs to tell CDH3 from the
   * rest.
   */
  final String CDH3_JOB_IN_PROGRESS_COUNTER_GROUP_NAME =
      "org.apache.hadoop.mapred.JobInProgress$Counter";
  final String CDH4_JOB_IN_PROGRESS_COUNTER_GROUP_NAME =
      "org.apache.hadoop.mapreduce.JobCounter";
  final String CDH5_JOB_IN_PROGRESS_COUNTER_GROUP_NAME =
      "org.apache.hadoop.mapreduce.JobCounter";
  final String CDH6_JOB_IN_PROGRESS_COUNTER_GROUP_NAME =
      "org.apache.hadoop.mapreduce.JobCounter";

  /**
   * Counter names are the same on every line, so only the group changes between versions. Each
   * name below is paired with one of the JOB_IN_PROGRESS group constants above.
   */
  final String JOB_IN_PROGRESS_DATA_LOCAL_MAPS_COUNTER_NAME = "DATA_LOCAL_MAPS";
  final String JOB_IN_PROGRESS_RACK_LOCAL_MAPS_COUNTER_NAME = "RACK_LOCAL_MAPS";
  final String JOB_IN_PROGRESS_OTHER_LOCAL_MAPS_COUNTER_NAME =
      "OTHER_LOCAL_MAPS";
  final String JOB_IN_PROGRESS_TOTAL_LAUNCHED_MAPS_COUNTER_NAME =
      "TOTAL_LAUNCHED_MAPS";
  final String JOB_IN_PROGRESS_SLOTS_MILLIS_MAPS_COUNTER_NAME =
      "SLOTS_MILLIS_MAPS";
  final String JOB_IN_PROGRESS_FALLOW_SLOTS_MILLIS_REDUCES_COUNTER_NAME =
      "FALLOW_SLOTS_MILLIS_REDUCES";
  final String JOB_IN_PROGRESS_TOTAL_LAUNCHED_REDUCES_COUNTER_NAME =
      "TOTAL_LAUNCHED_REDUCES";
  final String JOB_IN_PROGRESS_FALLOW_SLOTS_MILLIS_MAPS_COUNTER_NAME =
      "FALLOW_SLOTS_MILLIS_MAPS";
  final String JOB_IN_PROGRESS_SLOTS_MILLIS_REDUCES_COUNTER_NAME =
      "SLOTS_MILLIS_REDUCES";
  final String JOB_IN_PROGRESS_NUM_FAILED_MAPS_COUNTER_NAME = "NUM_FAILED_MAPS";
  final String JOB_IN_PROGRESS_NUM_FAILED_REDUCES_COUNTER_NAME =
      "NUM_FAILED_REDUCES";

  /**
   * Task counter groups follow the same split: a nested-class name for CDH3 and one shared
   * TaskCounter name for the later lines.
   */
  final String CDH3_TASK_COUNTER_GROUP_NAME = "org.apache.hadoop.mapred.Task$Counter";
  final String CDH4_TASK_COUNTER_GROUP_NAME = "org.apache.hadoop.mapreduce.TaskCounter";
  final String CDH5_TASK_COUNTER_GROUP_NAME = "org.apache.hadoop.mapreduce.TaskCounter";
  final String CDH6_TASK_COUNTER_GROUP_NAME = "org.apache.hadoop.mapreduce.TaskCounter";

  final String TASK_COMBINE_INPUT_RECORDS_COUNTER_NAME = "COMBINE_INPUT_RECORDS";
  final String TASK_COMBINE_OUTPUT_RECORDS_COUNTER_NAME = "COMBINE_OUTPUT_RECORDS";
  final String TASK_MAP_INPUT_BYTES_COUNTER_NAME = "MAP_INPUT_BYTES";
  final String TASK_MAP_INPUT_RECORDS_COUNTER_NAME = "MAP_INPUT_RECORDS";
  final String TASK_MAP_OUTPUT_BYTES_COUNTER_NAME = "MAP_OUTPUT_BYTES";
  final String TASK_MAP_OUTPUT_RECORDS_COUNTER_NAME = "MAP_OUTPUT_RECORDS";
  final String TASK_REDCUE_INPUT_GROUPS_COUNTER_NAME = "REDUCE_INPUT_GROUPS";
  final String TASK_REDCUE_INPUT_RECORDS_COUNTER_NAME = "REDUCE_INPUT_RECORDS";
  final String TASK_REDCUE_OUTPUT_RECORDS_COUNTER_NAME = "REDUCE_OUTPUT_RECORDS";
  final String TASK_REDUCE_SHUFFLE_BYTES_COUNTER_NAME = "REDUCE_SHUFFLE_BYTES";
  final String TASK_SPILLED_RECORDS_COUNTER_NAME = "SPILLED_RECORDS";

  /**
   * On CDH3 the file-system group is a bare name with no package. The later lines use the fully
   * qualified FileSystemCounter enum name.
   */
  final String CDH3_FILE_SYSTEM_COUNTERS = "FileSystemCounters";
  final String CDH4_FILE_SYSTEM_COUNTERS = "org.apache.hadoop.mapreduce.FileSystemCounter";
  final String CDH5_FILE_SYSTEM_COUNTERS = "org.apache.hadoop.mapreduce.FileSystemCounter";
  final String CDH6_FILE_SYSTEM_COUNTERS = "org.apache.hadoop.mapreduce.FileSystemCounter";

  final String FILE_SYSTEM_HDFS_BYTES_WRITTEN_COUNTER_NAME = "HDFS_BYTES_WRITTEN";
  final String FILE_SYSTEM_HDFS_BYTES_READ_COUNTER_NAME = "HDFS_BYTES_READ";
  final String FILE_SYSTEM_FILE_BYTES_WRITTEN_COUNTER_NAME = "FILE_BYTES_WRITTEN";
  final String FILE_SYSTEM_FILE_BYTES_READ_COUNTER_NAME = "FILE_BYTES_READ";

  /**
   * Keys for RPC and IPC timeouts and connect retries, which bound how long a client call waits on
   * an unreachable tracker.
   */
  final String CONF_RPC_TIMEOUT_KEY="mapreduce.jobclient.rpc.timeout";
  final String CONF_IPC_PING_INTERVAL_KEY = "ipc.ping.interval";
  final String CONF_IPC_CLIENT_CONNECT_TIMEOUT = "ipc.client.connect.timeout";
  final String CONF_IPC_CLIENT_CONNECT_MAX_RETRIES = "ipc.client.connect.max.retries";
  final String CONF_IPC_CLIENT_CONNECT_MAX_RETRIES_ON_TIMEOUTS = "ipc.client.connect.max.retries.on.timeouts";

  /* HA-related stuff. */
  final String CONF_MAPREDUCE_HA_JOBTRACKER_ID = "mapred.ha.jobtracker.id";
  final String CONF_MAPREDUCE_HA_AUTO_FAILOVER_ENABLED = "mapred.ha.automatic-failover.enabled";
  final String CONF_MAPREDUCE_HA_FENCING_METHODS = "mapred.ha.fencing.methods";
  /**
   * Fencing value that runs /bin/true through the shell fencer. That command exits successfully
   * without doing anything, so fencing always reports success.
   */
  final String NO_OP_HA_FENCING_METHOD = "shell(/bin/true)";
  final String CONF_MAPREDUCE_JOBTRACER_ZKFC_PORT = "mapred.ha.zkfc.port";

  /**
   * Returns a ClusterStatus snapshot whose tracker lists are independent of the source collections
   * it was built from.
   */
  public ClusterStatus getClusterStatus() throws IOException;
  JobStatus[] jobsToComplete() throws IOException;
  /**
   * General counter lookup by explicit group and counter name. It is the form to use when no
   * shortcut below fits.
   */
  Long getCounterForJob(JobID jobid, String groupName, String counterName)
      throws IOException;
  /**
   * Shortcuts that take only a counter name, so callers pass a name from the matching
   * JOB_IN_PROGRESS, TASK or FILE_SYSTEM constants.
   */
  Long getJobCounterForJob(JobID jobid, String counterName) throws IOException;
  Long getTaskCounterForJob(JobID jobid, String counterName) throws IOException;
  Long getFileSystemCounterForJob(JobID jobid, String counterName)
      throws IOException;
  void close() throws IOException;
  /**
   * Unlike the counter methods, which take a JobID, this one takes the job id as a string.
   */
  MrJob getJob(String jobId) throws IOException;


}
