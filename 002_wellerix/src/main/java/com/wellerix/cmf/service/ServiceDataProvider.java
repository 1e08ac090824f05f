/*
 * Gathers the shared server components that service handlers and other service-package code need
 * behind one interface. Each caller then receives a single object instead of wiring every manager,
 * registry and helper itself. ServiceHandlerProvider passes the same instance to every handler
 * constructor it calls, so those handlers reach the rest of the server through these getters.
 * Implementations are found in the application context under the bean name declared here.
 * beforeHttpStart is the hook for setup that must finish after wiring but before web services
 * start.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.downloadandexecute.components.DownloadAndExecuteCmdHelper;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ProcessHelper;
import com.wellerix.cmf.service.components.ReleaseDetector;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.components.ReporterRegistry;
import com.wellerix.cmf.service.upgrade.AutoUpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmon.components.MetricSchemaGeneration;
import com.wellerix.parcel.LocalParcelManager;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.components.ParcelUpdateService;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.wellerix.server.cmf.components.CmServerStateSynchronizer;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.cmf.components.FirehoseRequestService;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;

import javax.persistence.EntityManagerFactory;

/**
 * The ServiceDataProvider class is a holder for access to services available in the
 * working context of ServiceHandler classes and classes in the service package.  You can
 * get a reference to use in the ApplicationContext by getting the bean named by
 * <code>ServiceDataProvider.BEAN_NAME</code>.
 *
 */
public interface ServiceDataProvider {

  /**
   * Interface fields are implicitly public, static and final, so the modifiers here add nothing.
   * Lookups should use this constant rather than the literal, because a lookup holding its own
   * copy of the string stops finding the bean if the name changes.
   */
  static final String BEAN_NAME = "serviceDataProviderBean";

  /**
   * ServiceHandlerProvider takes this object together with a registry and adds its handlers to
   * that registry, including the one it registers and then disables.
   */
  ServiceHandlerRegistry getServiceHandlerRegistry();

  /**
   * The handler of the service, from the service handler registry.
   */
  ServiceHandler getServiceHandler(DbService service);

  OperationsManager getOperationsManager();

  RulesEngine getRulesEngine();

  /**
   * This is the standard JPA factory, and each EntityManager it creates holds its own persistence
   * context. Callers own any manager they open and must close it.
   */
  EntityManagerFactory getEntityManagerFactory();

  AutoUpgradeHandlerRegistry getAutoUpgradeHandlerRegistry();

  UpgradeHandlerRegistry getUpgradeHandlerRegistry();

  HeartbeatRequester getHeartbeatRequester();

  LocalParcelManager getLocalParcelManager();

  ParcelManager getParcelManager();

  AgentResultFetcher getAgentResultFetcher();

  ScheduleManager getScheduleManager();

  FeatureManager getFeatureManager();

  TrialManager getTrialManager();

  DescriptorFactory getDescriptorFactory();

  EmbeddedDbManager getEmbeddedDbManager();

  ProcessStalenessDetector getProcessStalenessDetector();

  ScmParamTrackerStore getScmParamTrackerStore();

  CdhExecutorFactory getCdhExecutorFactory();

  MetricSchemaGeneration getMetricSchemaGeneration();

  CurrentUserManager getCurrentUserManager();

  ProcessHelper getProcessHelper();

  ActionablesProvider getActionablesProvider();

  ReleaseDetector getReleaseDetector();

  ScmDbValueStore getScmDbValueStore();

  DiagnosticsDataUploadHelper getDiagnosticsDataUploadHelper();

  FirehoseRequestService getFirehoseRequestService();

  ConfigHelper getConfigHelper();

  DownloadAndExecuteCmdHelper getDownloadAndExecuteCmdHelper();

  ReporterRegistry getReporterRegistry();

  ParcelUpdateService getParcelUpdateService();

  String getCMGuid();

  /**
   * Return the CmServerStateSynchronizer.
   */
  CmServerStateSynchronizer getCmServerStateSynchronizer();

  /**
   * Executes any initialization that needs to be completed after the autowired initialization, but
   * before the web services have started.
   */
  void beforeHttpStart();
}
