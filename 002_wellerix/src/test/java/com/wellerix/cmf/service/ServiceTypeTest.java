/*
 * Tests how a ServiceType decides which releases it applies to, and that createHandler honours
 * that range. Each type is an anonymous subclass built with a name plus one bound (a lower one) or
 * two bounds (lower and upper), and each one supplies only createHandlerImpl. The range tests call
 * isApplicable and never build a handler. The createHandler tests pair a type with a real handler
 * and a mocked ServiceDataProvider.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;

import org.junit.Assert;
import org.junit.Test;

public class ServiceTypeTest {

  /**
   * Mocked data provider that is passed to createHandler. It is only needed for types whose
   * createHandlerImpl builds a real handler.
   */
  private ServiceDataProvider sdp = MockUtil.mockSdp();

  /**
   * Lower bound only, CDH4_5_0. Its createHandlerImpl throws, so this type is only fit for
   * isApplicable checks; any createHandler call that reached the implementation would fail.
   */
  private static final ServiceType FOO =
    new ServiceType("foo", CdhReleases.CDH4_5_0) {

      @Override
      protected ServiceHandler createHandlerImpl(Release rel,
                                                 ServiceDataProvider s) {
        throw new UnsupportedOperationException();
      }
    };

  @Test
  public void testIsApplicable() {
    // The lower bound is inclusive and there is no upper bound: 4.0.0 is below CDH4_5_0 and gives
    // false, 4.5.0 equals it and gives true, and 5.5.0 is above it and gives true.
    Assert.assertFalse(FOO.isApplicable(CdhReleases.CDH4_0_0));
    Assert.assertTrue(FOO.isApplicable(CdhReleases.CDH4_5_0));
    Assert.assertTrue(FOO.isApplicable(CdhReleases.CDH5_5_0));
  }


  /**
   * Named "HDFS" and returns an HdfsServiceHandler, with the same CDH4_5_0 lower bound as FOO.
   */
  private static final ServiceType BAR = new ServiceType("HDFS",
    CdhReleases.CDH4_5_0) {

    @Override
    protected ServiceHandler createHandlerImpl(Release rel,
                                               ServiceDataProvider s) {
      return new HdfsServiceHandler(s, rel);
    }
  };

  @Test
  public void testCreateHandler() {
    // CDH4_6_0 is at or above the CDH4_5_0 bound, so createHandler is expected to return the HDFS
    // handler.
    Assert.assertNotNull(BAR.createHandler(CdhReleases.CDH4_6_0, sdp));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testCreateHandlerInvalid() {
    // CDH4_4_0 is below the CDH4_5_0 lower bound, and createHandler is expected to reject it with
    // IllegalArgumentException.
    BAR.createHandler(CdhReleases.CDH4_4_0, sdp);
  }

  /**
   * Named "boo" but builds an HdfsServiceHandler, so the type name and the handler's service
   * disagree.
   */
  private static final ServiceType MISMATCH =
    new ServiceType("boo", CdhReleases.CDH4_5_0) {

      @Override
      protected ServiceHandler createHandlerImpl(Release rel,
                                                 ServiceDataProvider s) {
        return new HdfsServiceHandler(s, rel);
      }
    };

  @Test(expected = IllegalArgumentException.class)
  public void testCreateHandlerTypeMismatch() {
    // The release passed here, CDH4_4_0, is also below this type's CDH4_5_0 lower bound.
    MISMATCH.createHandler(CdhReleases.CDH4_4_0, sdp);
  }

  /**
   * Two-argument form with a null lower bound and an upper bound of CDH6_0_0. The assertions below
   * show that null means no lower limit.
   */
  private static final ServiceType LESS_THAN_SERVICE = new ServiceType("boo",
          null, CdhReleases.CDH6_0_0) {

    @Override
    protected ServiceHandler createHandlerImpl(Release rel, ServiceDataProvider s) {
      return new MapReduceServiceHandler(s, rel);
    }
  };

  private static final ServiceType COMPLETE_LESS_THAN_SERVICE = new ServiceType("boo",
          CdhReleases.CDH4_0_0, CdhReleases.CDH6_0_0) {

    @Override
    protected ServiceHandler createHandlerImpl(Release rel, ServiceDataProvider s) {
      return new MapReduceServiceHandler(s, rel);
    }
  };

  private static final ServiceType LESS_THAN_SERVICE_CDH5 = new ServiceType("boo",
          null, CdhReleases.CDH5_0_0) {

    @Override
    protected ServiceHandler createHandlerImpl(Release rel, ServiceDataProvider s) {
      return new MapReduceServiceHandler(s, rel);
    }
  };

  private static final ServiceType COMPLETE_LESS_THAN_SERVICE_CDH5 = new ServiceType("boo",
          CdhReleases.CDH4_0_0, CdhReleases.CDH5_0_0) {

    @Override
    protected ServiceHandler createHandlerImpl(Release rel, ServiceDataProvider s) {
      return new MapReduceServiceHandler(s, rel);
    }
  };

  /**
   * One-argument form with a null lower bound and no upper bound, so every release should be
   * applicable.
   */
  private static final ServiceType ALL_RELEASE_SERVICE = new ServiceType("boo",
      null) {

    @Override
    protected ServiceHandler createHandlerImpl(Release rel, ServiceDataProvider s) {
      return new MapReduceServiceHandler(s, rel);
    }
  };

  private static final ServiceType COMPLETE_ALL_RELEASE_SERVICE = new ServiceType("boo",
          CdhReleases.CDH4_0_0) {

    @Override
    protected ServiceHandler createHandlerImpl(Release rel, ServiceDataProvider s) {
      return new MapReduceServiceHandler(s, rel);
    }
  };

    private static final ServiceType COMPLETE_ALL_RELEASE_SERVICE_CDH5 = new ServiceType("boo",
      CdhReleases.CDH5_0_0) {

      @Override
      protected ServiceHandler createHandlerImpl(Release rel, ServiceDataProvider s) {
        return new MapReduceServiceHandler(s, rel);
      }
    };

  /**
   * A service with an upper release limit is not applicable to releases at or above
   * that limit.
   */
  @Test
  public void testServiceMoreOrEqualToOnCDH6Cluster() {
    // The upper bound is exclusive: CDH6_0_0 as the upper limit rejects 6.0.0 itself, and CDH5_0_0
    // as the upper limit rejects 6.0.0 as well.
    Assert.assertFalse(LESS_THAN_SERVICE.isApplicable(CdhReleases.CDH6_0_0));

    Assert.assertFalse(LESS_THAN_SERVICE_CDH5.isApplicable(CdhReleases.CDH6_0_0));

    //Should also work when defining the entire range for the service
    Assert.assertFalse(COMPLETE_LESS_THAN_SERVICE.isApplicable(CdhReleases.CDH6_0_0));

    Assert.assertFalse(COMPLETE_LESS_THAN_SERVICE_CDH5.isApplicable(CdhReleases.CDH6_0_0));
  }

  @Test
  public void testServiceLessThanOnClusterVersion() {
    // 5.0.1 lies under the CDH6_0_0 limit, and 4.0.0 lies under the CDH5_0_0 limit; with a null
    // lower bound or a CDH4_0_0 lower bound, both are accepted.
    Assert.assertTrue(LESS_THAN_SERVICE.isApplicable(CdhReleases.CDH5_0_1));
    Assert.assertTrue(COMPLETE_LESS_THAN_SERVICE.isApplicable(CdhReleases.CDH5_0_1));

    Assert.assertTrue(LESS_THAN_SERVICE_CDH5.isApplicable(CdhReleases.CDH4_0_0));
    Assert.assertTrue(COMPLETE_LESS_THAN_SERVICE_CDH5.isApplicable(CdhReleases.CDH4_0_0));
  }


  @Test
  public void testNoLessOnCDH6Cluster() {
    // With no upper bound, 6.0.0 is accepted whether the lower bound is null, CDH4_0_0 or
    // CDH5_0_0.
    Assert.assertTrue(ALL_RELEASE_SERVICE.isApplicable(CdhReleases.CDH6_0_0));
    Assert.assertTrue(COMPLETE_ALL_RELEASE_SERVICE.isApplicable(CdhReleases.CDH6_0_0));
    Assert.assertTrue(COMPLETE_ALL_RELEASE_SERVICE_CDH5.isApplicable(CdhReleases.CDH6_0_0));

  }
}
