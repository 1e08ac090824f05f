/*
 * Adapts the Hadoop MapReduce JobClient to the common JobClient interface. It copies Hadoop
 * cluster status, job status, job IDs and priorities into the common types, so callers never
 * handle Hadoop classes. The constructor builds one Hadoop configuration from a string map and
 * gives it to the wrapped client, which every later call reuses. The file system, job and task
 * counter lookups all go through getCounterForJob and differ only in the counter group name they
 * pass. A job found by name comes back wrapped in MrJobImpl, and close shuts down the wrapped
 * client.
 */
package com.wellerix.cmf.cdh3client.mapred;

import com.wellerix.cmf.cdh3client.CDH3ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.mapred.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobID;
import com.wellerix.cmf.cdhclient.common.mapred.JobStatus;
import com.wellerix.cmf.cdhclient.common.mapred.MrJob;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobPriority;
import org.apache.hadoop.mapred.JobTracker;
import org.apache.hadoop.mapred.RunningJob;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobClientImpl implements JobClient {
  private static final Logger LOG = LoggerFactory
      .getLogger(JobClientImpl.class);
  /**
   * Static, so one instance is shared by every client; it is built with a 30-minute duration and
   * is used below only to warn about priorities that cannot be translated.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * The Hadoop client that every method delegates to; it is package-visible rather than private.
   */
  final org.apache.hadoop.mapred.JobClient client;

  public JobClientImpl(InetSocketAddress jobTrackerAddr,
                       ImmutableMap<String, String> conf) throws IOException {
    Configuration hadoopConf =
        CDH3ObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    this.client = new org.apache.hadoop.mapred.JobClient(jobTrackerAddr, hadoopConf);
    // The same configuration is also set on the client after construction, so the client's getConf
    // returns this object.
    this.client.setConf(hadoopConf);
  }

  @Override
  public ClusterStatus getClusterStatus() throws IOException {
    // Passing true asks Hadoop for the detailed status, which is what fills the active and
    // blacklisted tracker name lists copied below.
    org.apache.hadoop.mapred.ClusterStatus clusterStatus =
        client.getClusterStatus(true);
    return new ClusterStatus(clusterStatus.getTaskTrackers(),
        clusterStatus.getBlacklistedTrackers(),
        clusterStatus.getNumExcludedNodes(),
        clusterStatus.getTTExpiryInterval(),
        clusterStatus.getMapTasks(),
        clusterStatus.getReduceTasks(),
        clusterStatus.getMaxMapTasks(),
        clusterStatus.getMaxReduceTasks(),
        translateClusterState(clusterStatus.getJobTrackerState()),
        clusterStatus.getActiveTrackerNames(),
        clusterStatus.getBlacklistedTrackerNames());
  }

  /**
   * Returns null when the group has no counter of that name or when the tracker does not know the
   * job.
   */
  public Long getCounterForJob(JobID jobId, String counterGroupName, String counterName)
          throws IOException {
    // Rebuilds the Hadoop ID from the tracker identifier and the sequence number; for example,
    // identifier abc and id 3 name job_abc_0003.
    org.apache.hadoop.mapred.JobID hadoopJobId = new org.apache.hadoop.mapred.JobID(jobId.getJtIdentifier(),
            jobId.getId());
    RunningJob runningJob = client.getJob(hadoopJobId);
    if (null == runningJob) {
      return null;
    }
    Counters counters = runningJob.getCounters();
    // Only a null counter leaves the result null; any counter that is found returns its value,
    // including a value of 0.
    Counters.Counter counter = counters.findCounter(counterGroupName, counterName);

    Long ret = null;
    if (null != counter) {
      ret = counter.getValue();
    }
    return ret;
  }

  @Override
  public JobStatus[] jobsToComplete() throws IOException {
    org.apache.hadoop.mapred.JobStatus[] hadoopJobStatuses =
        client.jobsToComplete();
    // The output keeps the input's length and order, and an empty Hadoop array yields an empty
    // result.
    JobStatus[] ret = new JobStatus[hadoopJobStatuses.length];
    for (int ii = 0; ii < hadoopJobStatuses.length; ++ii) {
      org.apache.hadoop.mapred.JobStatus jobStatus = hadoopJobStatuses[ii];
      // Each ID is rebuilt from the tracker identifier and the number, so the result carries no
      // Hadoop type.
      JobID jobId = new JobID(jobStatus.getJobID().getJtIdentifier(),
          jobStatus.getJobID().getId());
      ret[ii] = new JobStatus(jobId,
          jobStatus.mapProgress(),
          jobStatus.reduceProgress(),
          jobStatus.cleanupProgress(),
          jobStatus.setupProgress(),
          jobStatus.getRunState(),
          jobStatus.getStartTime(),
          jobStatus.getUsername(),
          translateJobPriority(jobStatus.getJobPriority()),
          jobStatus.getSchedulingInfo(),
          jobStatus.getFailureInfo());
    }
    return ret;
  }

  private static ClusterStatus.State
  translateClusterState(JobTracker.State hadoopClusterState) {
    // Only INITIALIZING is kept; every other tracker state is reported as RUNNING.
    ClusterStatus.State clusterState = (JobTracker.State.INITIALIZING ==
        hadoopClusterState)?ClusterStatus.State.INITIALIZING:ClusterStatus.State.RUNNING;
    return clusterState;
  }

  private static JobStatus.JobPriority
  translateJobPriority(JobPriority hadoopPriority) {
    JobStatus.JobPriority ret;
    switch (hadoopPriority) {
      case VERY_HIGH:
        ret = JobStatus.JobPriority.VERY_HIGH;
        break;
      case HIGH:
        ret = JobStatus.JobPriority.HIGH;
        break;
      case NORMAL:
        ret = JobStatus.JobPriority.NORMAL;
        break;
      case LOW:
        ret = JobStatus.JobPriority.LOW;
        break;
      case VERY_LOW:
        ret = JobStatus.JobPriority.VERY_LOW;
        break;
      // A priority outside the five listed ones is logged and reported as NORMAL rather than
      // failing the whole listing.
      default:
        THROTTLING_LOGGER.warn("Could not translate hadoop priority {}", hadoopPriority);
        ret = JobStatus.JobPriority.NORMAL;
    }
    return ret;
  }


  @Override
  public void close() throws IOException {
    client.close();
  }

  @Override
  public MrJob getJob(String jobName) throws IOException {
    org.apache.hadoop.mapred.JobID hadoopJobId =
        org.apache.hadoop.mapred.JobID.forName(jobName);
    // A name that parses to null is logged and raised as an IOException instead of being passed on
    // to the tracker.
    if (null == hadoopJobId) {
      LOG.error("Invalid job name {}", jobName);
      throw new IOException("Invalid job name " + jobName);
    }

    RunningJob hadoopJob = client.getJob(hadoopJobId);
    // Returns null, not an exception, when the tracker has no job with that ID.
    if (null == hadoopJob) {
      return null;
    } else {
      return new MrJobImpl(hadoopJob);
    }
  }

  @Override
  public Long getFileSystemCounterForJob(JobID jobId, String counterName) throws IOException {
    return getCounterForJob(jobId, "FileSystemCounters", counterName);
  }

  @Override
  public Long getJobCounterForJob(JobID jobId, String counterName) throws IOException {
    // Job-level counters are grouped under the name of Hadoop's JobInProgress counter enum, so
    // that class name is the group key.
    return getCounterForJob(jobId, "org.apache.hadoop.mapred.JobInProgress$Counter",
            counterName);
  }

  @Override
  public Long getTaskCounterForJob(JobID jobId, String counterName) throws IOException {
    // Task-level counters are grouped under the name of Hadoop's Task counter enum.
    return getCounterForJob(jobId, "org.apache.hadoop.mapred.Task$Counter",
            counterName);
  }
}
