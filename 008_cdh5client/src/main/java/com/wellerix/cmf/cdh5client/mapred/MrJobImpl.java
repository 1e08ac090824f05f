/*
 * Wraps a RunningJob, which must not be null, so the common MrJob interface can kill the job by
 * forwarding to Hadoop.
 */
package com.wellerix.cmf.cdh5client.mapred;

import com.wellerix.cmf.cdhclient.common.mapred.MrJob;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.hadoop.mapred.RunningJob;

public class MrJobImpl implements MrJob {

  private final RunningJob mrJob;

  public MrJobImpl(RunningJob mrJob) {
    Preconditions.checkNotNull(mrJob);
    this.mrJob = mrJob;
  }

  @Override
  public void killJob() throws IOException {
    mrJob.killJob();
  }

}
