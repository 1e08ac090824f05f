package com.wellerix.cmf.cdhclient.common.mapred;

import java.io.IOException;

/**
 * A wrapper class for an Mapreduce Job
 */
public interface MrJob {

  /**
   * Whether this call blocks until the job is dead depends on the implementation.
   */
  void killJob() throws IOException;
}
