package com.wellerix.cmf.service;

import com.wellerix.cmf.service.auth.AuthServiceHandler;
import com.wellerix.cmf.service.core.CoreSettingsServiceHandler;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.greeter.GreeterServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hive.exec.HiveExecutionServiceHandler;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.objectstore.adls.AdlsServiceHandler;
import com.wellerix.cmf.service.objectstore.s3.S3ServiceHandler;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.sqoop.SqoopServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;

/**
 * Responsible for adding all of the supported ServiceHandlers to the supplied
 * ServiceHandlerRegistry
 *
 */
public class ServiceHandlerProvider {

  /**
   * Shared data provider passed to every handler that is created here.
   */
  private final ServiceDataProvider sdp;
  /**
   * Registry that receives the handlers; what the registry does is decided by the order of the add
   * calls below.
   */
  private final ServiceHandlerRegistry shr;

  public ServiceHandlerProvider(ServiceDataProvider sdp, ServiceHandlerRegistry shr) {
    this.sdp = sdp;
    this.shr = shr;
  }

  /**
   * Initializes the supported ServiceHandlers
   */
  public void initialize() {
    // order matter as some constraints are determined by code.  Please ensure that dependencies
    // ordinarily start with older and end with newer
    // Ordering is complicated:
    // + Specific versions of services must be added before generic
    // + If services require versions of services, then those must be added before the
    //   dependent services.
    // + Management must be added first (it's a dependency of CDH)
    shr.add(new MgmtServiceHandler(sdp));
    // Registered right after management and before any CDH handler.
    shr.add(new AuthServiceHandler(sdp));
    // Greeter service is registered but disabled
    ServiceHandler greeter = new GreeterServiceHandler(sdp, CdhReleases.CDH5_0_0);
    shr.add(greeter);
    // Disabling after adding keeps the handler in the registry without offering it, so greeter
    // services can still be resolved.
    shr.disable(greeter);

    // CDH types go last because they depend on management.
    initializeCdh();
  }

  /**
   * Initializes the supported ServiceHandlers that are only
   * part of regular CDH products.  This method is separate
   * so other modules can extend it and still reuse the shared
   * service handler initialization methods.
   */
  public void initializeCdh() {
    // This order is also registration order: a type must come after any type it requires a version
    // of, so moving entries can break that rule.
    initializeServiceType(HdfsServiceHandler.TYPE);
    initializeServiceType(MapReduceServiceHandler.TYPE);
    initializeServiceType(YarnServiceHandler.TYPE);
    initializeServiceType(ZooKeeperServiceHandler.TYPE);
    initializeServiceType(HbaseServiceHandler.TYPE);
    initializeServiceType(HiveServiceHandler.TYPE);
    initializeServiceType(OozieServiceHandler.TYPE);
    initializeServiceType(HueServiceHandler.TYPE);
    initializeServiceType(FlumeServiceHandler.TYPE);
    initializeServiceType(ImpalaServiceHandler.TYPE);
    initializeServiceType(SqoopServiceHandler.TYPE);
    initializeServiceType(SolrServiceHandler.TYPE);
    initializeServiceType(KeystoreIndexerServiceHandler.TYPE);
    initializeServiceType(SentryServiceHandler.TYPE);
    initializeServiceType(S3ServiceHandler.TYPE);
    initializeServiceType(AdlsServiceHandler.TYPE);
    initializeServiceType(DataContextConnectorServiceHandler.TYPE);
    initializeServiceType(HiveExecutionServiceHandler.TYPE);
    initializeServiceType(HiveOnTezServiceHandler.TYPE);
    initializeServiceType(HiveLlapServiceHandler.TYPE);
    initializeServiceType(CoreSettingsServiceHandler.TYPE);
  }

  /**
   * This method requires some ordering rules.  Specific versions of services must be added
   * before generic.  If services require versions of services, then those must be added before
   * the dependent services.
   *
   * @param type the service type whose handlers are added for each applicable supported release
   */
  public void initializeServiceType(ServiceType type) {
    // One handler is added per supported release the type applies to, in the order of SUPPORTED; a
    // type that applies to no release adds nothing.
    for (Release ver : CdhReleases.SUPPORTED) {
      if (type.isApplicable(ver)) {
        shr.add(type.createHandler(ver, sdp));
      }
    }
  }
}
