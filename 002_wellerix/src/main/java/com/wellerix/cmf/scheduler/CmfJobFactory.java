package com.wellerix.cmf.scheduler;

import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;

import javax.persistence.EntityManagerFactory;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Job factory class used to construct the {@link Job} instances executed by {@link org.quartz.Scheduler}.
 *
 * In CMF, there is only 1 {@link Job} implementation that is used to represent any CMF service, role, host, cluster
 * or global command dispatch.
 */
public class CmfJobFactory implements JobFactory {
  private final OperationsManager om;
  private final EntityManagerFactory emf;

  public CmfJobFactory(OperationsManager om, EntityManagerFactory emf) {
    Preconditions.checkNotNull(om);
    Preconditions.checkNotNull(emf);
    this.om = om;
    this.emf = emf;
  }

  @Override
  public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) {
    JobDetail jd = bundle.getJobDetail();
    // Every scheduled job must use CommandDispatcherJob; any other job class fails here instead of
    // being built.
    Preconditions.checkArgument(jd.getJobClass() == CommandDispatcherJob.class);
    // A new job instance per firing, sharing the one operations manager and entity manager
    // factory.
    return new CommandDispatcherJob(om, emf);
  }

}
