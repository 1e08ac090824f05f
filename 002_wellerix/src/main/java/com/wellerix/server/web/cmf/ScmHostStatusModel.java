package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.google.common.base.Preconditions;

/**
 * Trivial implementation of a host status model for a CMF host.
 */
public class ScmHostStatusModel implements HostStatusModel {
  /**
   * Never null, because the constructor enforces it.
   */
  private final DbHost host;

  public ScmHostStatusModel(DbHost host) {
    Preconditions.checkNotNull(host);
    this.host = host;
  }

  @Override
  public DbHost getHost() {
    return host;
  }

  /**
   * This model carries no health report and always returns null. Callers must handle null.
   */
  @Override
  public AvroHealthReport getHealthReport() {
    return null;
  }
}
