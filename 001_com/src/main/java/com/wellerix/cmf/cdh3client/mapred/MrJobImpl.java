/*
 * Wraps one Hadoop running job so that callers can kill it through the common MrJob interface; the
 * constructor rejects a null job.
 */
package com.wellerix.cmf.cdh3client.mapred;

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
