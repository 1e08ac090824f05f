/*
 * Submits a MapReduce job that runs the YarnUsageAggregation mapper and reducer over the given
 * input directories. It then polls every five seconds until the job completes or the timeout
 * passes. On timeout the job is killed, and any run that did not succeed ends in an exception.
 */
package com.wellerix.cmf.cdh5client.mr2;

import com.wellerix.cmf.cdhclient.mr2.MR2Client;
import com.wellerix.cmf.cdhclient.mr2.MR2JobCancelFailureException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.joda.time.Instant;

public class MR2ClientImpl implements MR2Client {

  private final Configuration conf;

  public MR2ClientImpl(Configuration conf) {
    this.conf = Preconditions.checkNotNull(conf);
  }

  @Override
  public void runAggregationJob(String inputDirs, String outputDir, long jobTimeout)
      throws Exception {
    Preconditions.checkNotNull(inputDirs);
    Preconditions.checkNotNull(outputDir);

    Job job = new Job(conf, "CMYarnUsageAggregation");
    job.setJarByClass(YarnUsageAggregation.class);
    job.setMapperClass(YarnUsageAggregation.YarnApplicationUsageMapper.class);
    job.setReducerClass(YarnUsageAggregation.YarnApplicationUsageReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(YarnUsageAggregation.YarnContainerUsage.class);
    FileInputFormat.addInputPaths(job, inputDirs);
    FileOutputFormat.setOutputPath(job, new Path(outputDir));

    final Instant t1 = Instant.now();
    // Instant.plus(long) adds milliseconds, so jobTimeout is in ms: 60000 gives a one-minute
    // deadline, which allows about twelve polls.
    final Instant expirationTime = t1.plus(jobTimeout);
    job.submit();

    // Wait for task to complete.
    while (Instant.now().isBefore(expirationTime)) {
      // The sleep comes before the check, so completion is seen at best five seconds after submit,
      // and the wait can run up to five seconds past the deadline.
      Thread.sleep(TimeUnit.SECONDS.toMillis(5));
      if (job.isComplete()) {
        break;
      }
    }

    // The job is killed only when it is still running at the deadline. If the kill fails, the
    // IOException is wrapped so callers can tell a failed cancel apart from a failed job.
    if (!job.isComplete()) {
      try {
        job.killJob();
      } catch (IOException e) {
        throw new MR2JobCancelFailureException(
            "Failed to cancel YARN usage aggregation job after timeout.", e);
      }
    }

    // A killed job is not successful, so a timeout also ends here with an exception, as does a job
    // that failed on its own.
    if (!job.isSuccessful()) {
      throw new Exception("Failed to run YARN usage aggregation job.");
    }
  }
}
