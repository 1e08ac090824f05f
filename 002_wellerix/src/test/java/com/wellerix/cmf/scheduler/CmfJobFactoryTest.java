/*
 * Checks how the job factory instantiates jobs. With mocked operations manager and entity manager
 * factory, a fired-trigger bundle whose job detail names CommandDispatcherJob must yield an
 * instance of exactly that class. A bundle naming only the bare Job interface must make newJob
 * throw IllegalArgumentException.
 */
package com.wellerix.cmf.scheduler;

import com.wellerix.server.cmf.OperationsManager;

import javax.persistence.EntityManagerFactory;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.spi.TriggerFiredBundle;

public class CmfJobFactoryTest {
  /**
   * Mocks are shared and built once before all tests; neither test stubs them, they only satisfy
   * the factory constructor.
   */
  private static OperationsManager om;
  private static EntityManagerFactory emf;

  @BeforeClass
  public static void beforeClass() {
    om = Mockito.mock(OperationsManager.class);
    emf = Mockito.mock(EntityManagerFactory.class);
  }

  @Test
  public void TestNewJob() {
    CmfJobFactory jf = new CmfJobFactory(om, emf);
    TriggerFiredBundle bundle = Mockito.mock(TriggerFiredBundle.class);
    Mockito
        .when(bundle.getJobDetail())
        .thenReturn(
            JobBuilder.newJob().ofType(CommandDispatcherJob.class).build());
    // The scheduler argument is null, so the result here comes from the stubbed job detail.
    Job job = jf.newJob(bundle, null);
    Assert.assertEquals(CommandDispatcherJob.class, job.getClass());
  }

  @Test(expected = IllegalArgumentException.class)
  public void TestNewJobException() {
    CmfJobFactory jf = new CmfJobFactory(om, emf);
    TriggerFiredBundle bundle = Mockito.mock(TriggerFiredBundle.class);
    Mockito.when(bundle.getJobDetail())
        .thenReturn(JobBuilder.newJob().ofType(Job.class).build());
    jf.newJob(bundle, null);
  }
}
