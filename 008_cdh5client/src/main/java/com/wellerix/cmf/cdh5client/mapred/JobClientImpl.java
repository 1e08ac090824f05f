/*
 * Wraps Hadoop's old-API JobClient for one JobTracker address and translates its results into the
 * common client types: cluster status, in-progress job statuses with priorities, and single
 * counter values. The three typed counter getters all delegate to getCounterForJob with a fixed
 * counter group name. The wrapped client is created in the constructor, shared by every method,
 * and released by close.
 */
package com.wellerix.cmf.cdh5client.mapred;

import com.wellerix.cmf.cdhclient.common.mapred.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobID;
import com.wellerix.cmf.cdhclient.common.mapred.JobStatus;
import com.wellerix.cmf.cdhclient.common.mapred.MrJob;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobPriority;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapreduce.Cluster;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobClientImpl implements JobClient {
  private static final Logger LOG = LoggerFactory.getLogger(JobClientImpl.class);
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The one connection every method of this class uses; close releases it, so no method should be
   * called after close.
   */
  final org.apache.hadoop.mapred.JobClient client;

  public JobClientImpl(InetSocketAddress jobTrackerAddr,
      Map<String, String> conf) throws IOException {
    // Passing false means no default resource files are loaded, so the client sees only the
    // entries of the given map.
    Configuration hadoopConf = new Configuration(false);
    for (Map.Entry<String, String> entry : conf.entrySet()) {
      hadoopConf.set(entry.getKey(), entry.getValue());
    }
    client = new org.apache.hadoop.mapred.JobClient(jobTrackerAddr, hadoopConf);
    client.setConf(hadoopConf);
  }

  @Override
  public ClusterStatus getClusterStatus() throws IOException {
    org.apache.hadoop.mapred.ClusterStatus clusterStatus =
        client.getClusterStatus(true);
    // The true argument requests detailed status, which is what fills in the active and
    // blacklisted tracker names passed on at the end.
    return new ClusterStatus(
        clusterStatus.getTaskTrackers(),
        clusterStatus.getBlacklistedTrackers(),
        clusterStatus.getNumExcludedNodes(),
        clusterStatus.getTTExpiryInterval(),
        clusterStatus.getMapTasks(),
        clusterStatus.getReduceTasks(),
        clusterStatus.getMaxMapTasks(),
        clusterStatus.getMaxReduceTasks(),
        translateClusterState(clusterStatus.getJobTrackerStatus()),
        clusterStatus.getActiveTrackerNames(),
        clusterStatus.getBlacklistedTrackerNames());
  }

  @SuppressWarnings("deprecation")
  @Override
  public Long getCounterForJob(JobID jobId, String counterGroupName,
      String counterName) throws IOException {
    org.apache.hadoop.mapred.JobID hadoopJobId =
        new org.apache.hadoop.mapred.JobID(jobId.getJtIdentifier(), jobId.getId());
    // getJob returns null for a job the tracker does not know, as getJob(String) below checks.
    RunningJob runningJob = client.getJob(hadoopJobId);
    if (null == runningJob) {
      return null;
    }
    // A null return happens both when the tracker does not know the job and when no counter is
    // found, so callers cannot tell these two cases apart.
    Counters counters = runningJob.getCounters();
    Counters.Counter counter = counters.findCounter(
        counterGroupName, counterName);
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
    // The output array has the same length and order as the tracker's array, so an empty result
    // gives an empty array.
    JobStatus[] ret = new JobStatus[hadoopJobStatuses.length];
    for (int ii=0; ii<hadoopJobStatuses.length; ++ii) {
      org.apache.hadoop.mapred.JobStatus jobStatus = hadoopJobStatuses[ii];
      // The common JobID is built from the tracker identifier and numeric id, the reverse of the
      // conversion at the top of getCounterForJob.
      JobID jobId =
          new JobID(jobStatus.getJobID().getJtIdentifier(), jobStatus.getJobID().getId());
      ret[ii] = new JobStatus(jobId,
          jobStatus.mapProgress(), jobStatus.reduceProgress(),
          jobStatus.cleanupProgress(), jobStatus.setupProgress(),
          jobStatus.getRunState(), jobStatus.getStartTime(),
          jobStatus.getUsername(), translateJobPriority(jobStatus.getJobPriority()),
          jobStatus.getSchedulingInfo(), jobStatus.getFailureInfo());
    }
    return ret;
  }

  private static ClusterStatus.State translateClusterState(
      Cluster.JobTrackerStatus hadoopClusterState) {
    // Only INITIALIZING is kept as is; every other tracker state, including null, is reported as
    // RUNNING.
    ClusterStatus.State clusterState =
        Cluster.JobTrackerStatus.INITIALIZING == hadoopClusterState
            ? ClusterStatus.State.INITIALIZING : ClusterStatus.State.RUNNING;
    return clusterState;
  }

  private static JobStatus.JobPriority translateJobPriority(
      JobPriority hadoopPriority) {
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
    // An unmapped priority is logged through the 30-minute throttling logger and reported as
    // NORMAL, so one bad value does not fail the whole jobsToComplete call.
    default:
       THROTTLING_LOGGER.warn("Could not translate hadoop priority {}",
           hadoopPriority);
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
    // A null id from the parser is logged and turned into an IOException. A valid id for a job the
    // tracker does not know gives null instead.
    org.apache.hadoop.mapred.JobID hadoopJobId = org.apache.hadoop.mapred.JobID.forName(jobName);
    if (null == hadoopJobId) {
      LOG.error("Invalid job name {}", jobName);
      throw new IOException("Invalid job name " + jobName);
    }
    RunningJob hadoopJob = client.getJob(hadoopJobId);
    if(null == hadoopJob) {
      return null;
    }
    return new MrJobImpl(hadoopJob);
  }

  @Override
  public Long getFileSystemCounterForJob(JobID jobId, String counterName)
      throws IOException {
    // The counter group is the fully qualified name of Hadoop's new-API counter enum, so a counter
    // name such as BYTES_READ is looked up in the FileSystemCounter group. The two getters below
    // differ only in this group name.
    return getCounterForJob(jobId, "org.apache.hadoop.mapreduce.FileSystemCounter",
        counterName);
  }

  @Override
  public Long getJobCounterForJob(JobID jobId, String counterName)
      throws IOException {
    return getCounterForJob(jobId, "org.apache.hadoop.mapreduce.JobCounter",
        counterName);
  }

  @Override
  public Long getTaskCounterForJob(JobID jobId, String counterName)
      throws IOException {
    return getCounterForJob(jobId, "org.apache.hadoop.mapreduce.TaskCounter",
        counterName);
  }
}
