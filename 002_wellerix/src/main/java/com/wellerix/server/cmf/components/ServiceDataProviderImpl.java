/*
 * Spring bean that takes thirty collaborators through its constructor and hands them out through
 * the ServiceDataProvider getters, so code holding only this provider can reach the registries,
 * managers and helpers. After construction, populateHandlers passes this provider to the service
 * handler and upgrade handler registries, then marks the reporter registry ready. beforeHttpStart
 * starts the ConfigRegistry singleton and then the embedded database manager. Most getters return
 * the stored reference. getDescriptorFactory fetches its bean from AppContext on each call, and
 * getCMGuid reads the GUID cached in ScmDbValueStore.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.downloadandexecute.components.DownloadAndExecuteCmdHelper;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.service.AgentResultFetcher;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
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
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.dbsetup.ConfigRegistry;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The explicit name replaces the default bean name Spring would derive from the class, so it is
 * the key under which the container registers this provider.
 */
@Component("serviceDataProviderBean")
public class ServiceDataProviderImpl implements ServiceDataProvider {
  /**
   * Every field is final and set only in the constructor, and no setter exists, so each getter
   * returns the same instance for the life of the bean.
   */
  private final ServiceHandlerRegistry serviceHandlerRegistry;
  private final OperationsManager operationsManager;
  private final EntityManagerFactory emf;
  private final RulesEngine rulesEngine;
  private final AutoUpgradeHandlerRegistry autoUpgradeHandlerRegistry;
  private final UpgradeHandlerRegistry upgradeHandlerRegistry;
  private final HeartbeatRequester heartbeatRequester;
  private final LocalParcelManager localParcelManager;
  private final ParcelManager parcelManager;
  private final AgentResultFetcher agentResultFetcher;
  private final DiagnosticsDataUploadHelper diagnosticsDataUploadHelper;
  private final ScheduleManager scheduleManager;
  private final FeatureManager featureManager;
  private final TrialManager trialManager;
  /**
   * Used by beforeHttpStart to start the embedded database, and also handed out by
   * getEmbeddedDbManager.
   */
  private final EmbeddedDbManager embeddedDbManager;
  private final ProcessStalenessDetector processStalenessDetector;
  private final ScmParamTrackerStore scmParamTrackerStore;
  private final CdhExecutorFactory cdhExecutorFactory;
  private final MetricSchemaGeneration metricSchemaGeneration;
  private final CurrentUserManager currentUserManager;
  private final ProcessHelper processHelper;
  private final ActionablesProvider actionablesProvider;
  private final ReleaseDetector releaseDetector;
  /**
   * Backs getScmDbValueStore and is also read by getCMGuid for the cached GUID.
   */
  private final ScmDbValueStore scmDbValueStore;
  private final FirehoseRequestService firehoseRequestService;
  /**
   * Despite its name, this holds the ConfigHelper that getConfigHelper returns.
   */
  private final ConfigHelper configCacheContainer;
  private final ReporterRegistry reporterRegistry;
  private final ParcelUpdateService parcelUpdateService;
  private final DownloadAndExecuteCmdHelper downloadAndExecuteCmdHelper;
  private final CmServerStateSynchronizer cmServerStateSynchronizer;

  /**
   * The constructor only stores references and calls nothing on them, so collaborators may still
   * be uninitialized here; any work that uses them waits for populateHandlers.
   */
  @Autowired
  public ServiceDataProviderImpl(EntityManagerFactory emf,
      ServiceHandlerRegistry serviceHandlerRegistry,
      OperationsManager operationsManager,
      RulesEngine rulesEngine,
      AutoUpgradeHandlerRegistry autoUpgradeHandlerRegistry,
      UpgradeHandlerRegistry upgradeHandlerRegistry,
      HeartbeatRequester heartbeatRequester,
      LocalParcelManager localParcelManager,
      ParcelManager parcelManager,
      AgentResultFetcher agentResultFetcher,
      DiagnosticsDataUploadHelper diagnosticsDataUploadHelper,
      ScheduleManager scheduleManager,
      FeatureManager featureManager,
      TrialManager trialManager,
      EmbeddedDbManager embeddedDbManager,
      ProcessStalenessDetector processStalenessDetector,
      ScmParamTrackerStore scmParamTrackerStore,
      CdhExecutorFactory cdhExecutorFactory,
      MetricSchemaGeneration metricSchemaGeneration,
      CurrentUserManager currentUserManager,
      ProcessHelper processHelper,
      ActionablesProvider actionablesProvider,
      ReleaseDetector releaseDetector,
      ScmDbValueStore scmDbValueStore,
      FirehoseRequestService firehoseRequestService,
      ConfigHelper configCacheContainer,
      ReporterRegistry reporterRegistry,
      ParcelUpdateService parcelUpdateService,
      DownloadAndExecuteCmdHelper downloadAndExecuteCmdHelper,
      CmServerStateSynchronizer cmServerStateSynchronizer) {

    this.serviceHandlerRegistry = serviceHandlerRegistry;
    this.operationsManager = operationsManager;
    this.emf = emf;
    this.rulesEngine = rulesEngine;
    this.autoUpgradeHandlerRegistry = autoUpgradeHandlerRegistry;
    this.upgradeHandlerRegistry = upgradeHandlerRegistry;
    this.heartbeatRequester = heartbeatRequester;
    this.localParcelManager = localParcelManager;
    this.parcelManager = parcelManager;
    this.agentResultFetcher = agentResultFetcher;
    this.diagnosticsDataUploadHelper = diagnosticsDataUploadHelper;
    this.scheduleManager = scheduleManager;
    this.featureManager = featureManager;
    this.trialManager = trialManager;
    this.embeddedDbManager = embeddedDbManager;
    this.processStalenessDetector = processStalenessDetector;
    this.scmParamTrackerStore = scmParamTrackerStore;
    this.cdhExecutorFactory = cdhExecutorFactory;
    this.metricSchemaGeneration = metricSchemaGeneration;
    this.currentUserManager = currentUserManager;
    this.processHelper = processHelper;
    this.actionablesProvider = actionablesProvider;
    this.releaseDetector = releaseDetector;
    this.scmDbValueStore = scmDbValueStore;
    this.firehoseRequestService = firehoseRequestService;
    this.configCacheContainer = configCacheContainer;
    this.reporterRegistry = reporterRegistry;
    this.parcelUpdateService = parcelUpdateService;
    this.downloadAndExecuteCmdHelper = downloadAndExecuteCmdHelper;
    this.cmServerStateSynchronizer = cmServerStateSynchronizer;
  }

  /**
   * Runs after construction, so every field is set before the registries receive this object and
   * the handlers they build can call its getters. The order matters: the service handlers, then
   * the upgrade handlers, and only after both are populated are the reporters marked ready.
   */
  @PostConstruct
  public void populateHandlers() {
    serviceHandlerRegistry.populate(this);
    upgradeHandlerRegistry.populate(this);
    // Mark the reporters as ready once the handler registries are populated.
    reporterRegistry.markReady();
  }

  /**
   * Runs ConfigRegistry.init before embeddedDbManager.init, in that order, so the configuration
   * registry is ready before the embedded database is prepared.
   */
  @Override
  public void beforeHttpStart() {
    // Initialize the ConfigRegistry.
    ConfigRegistry.getInstance().init();
    // Initialize the embedded database.
    embeddedDbManager.init();
  }

  @Override
  public ServiceHandlerRegistry getServiceHandlerRegistry() {
    return serviceHandlerRegistry;
  }

  @Override
  public ServiceHandler getServiceHandler(DbService service) {
    // Leaves the lookup for the given service to the registry, so the result for an unknown
    // service depends on ServiceHandlerRegistry.get.
    return serviceHandlerRegistry.get(service);
  }

  @Override
  public OperationsManager getOperationsManager() {
    return operationsManager;
  }

  @Override
  public RulesEngine getRulesEngine() {
    return rulesEngine;
  }

  /**
   * This is the same factory stored at construction, so callers that open their own entity
   * managers share it with this provider's collaborators.
   */
  @Override
  public EntityManagerFactory getEntityManagerFactory() {
    return emf;
  }

  @Override
  public AutoUpgradeHandlerRegistry getAutoUpgradeHandlerRegistry() {
    return autoUpgradeHandlerRegistry;
  }

  @Override
  public UpgradeHandlerRegistry getUpgradeHandlerRegistry() {
    return upgradeHandlerRegistry;
  }

  @Override
  public HeartbeatRequester getHeartbeatRequester() {
    return heartbeatRequester;
  }

  @Override
  public LocalParcelManager getLocalParcelManager() {
    return localParcelManager;
  }

  @Override
  public ParcelManager getParcelManager() {
    return parcelManager;
  }

  @Override
  public AgentResultFetcher getAgentResultFetcher() {
    return agentResultFetcher;
  }

  @Override
  public DiagnosticsDataUploadHelper getDiagnosticsDataUploadHelper() {
    return diagnosticsDataUploadHelper;
  }

  @Override
  public ScheduleManager getScheduleManager() {
    return scheduleManager;
  }

  @Override
  public FeatureManager getFeatureManager() {
    return featureManager;
  }

  @Override
  public TrialManager getTrialManager() {
    return trialManager;
  }

  /**
   * The only getter that reads from AppContext rather than a field. DescriptorFactory is not a
   * constructor dependency, and each call returns whatever bean AppContext holds at that moment.
   */
  @Override
  public DescriptorFactory getDescriptorFactory() {
    return AppContext.getBeanByClass(DescriptorFactory.class);
  }

  @Override
  public EmbeddedDbManager getEmbeddedDbManager() {
    return embeddedDbManager;
  }

  @Override
  public ProcessStalenessDetector getProcessStalenessDetector() {
    return processStalenessDetector;
  }

  @Override
  public ScmParamTrackerStore getScmParamTrackerStore() {
    return scmParamTrackerStore;
  }

  @Override
  public CdhExecutorFactory getCdhExecutorFactory() {
    return cdhExecutorFactory;
  }

  @Override
  public MetricSchemaGeneration getMetricSchemaGeneration() {
    return metricSchemaGeneration;
  }

  @Override
  public CurrentUserManager getCurrentUserManager() {
    return currentUserManager;
  }

  @Override
  public ProcessHelper getProcessHelper() {
    return processHelper;
  }

  @Override
  public ActionablesProvider getActionablesProvider() {
    return actionablesProvider;
  }

  @Override
  public ReleaseDetector getReleaseDetector() {
    return releaseDetector;
  }

  @Override
  public ScmDbValueStore getScmDbValueStore() {
    return scmDbValueStore;
  }

  @Override
  public FirehoseRequestService getFirehoseRequestService() {
    return firehoseRequestService;
  }

  /**
   * Returns the configCacheContainer field, which was injected as the ConfigHelper argument.
   */
  @Override
  public ConfigHelper getConfigHelper() {
    return configCacheContainer;
  }

  @Override
  public ReporterRegistry getReporterRegistry() {
    return reporterRegistry;
  }

  @Override
  public ParcelUpdateService getParcelUpdateService() {
    return parcelUpdateService;
  }

  /**
   * Null-safe when the store is null, for example if the constructor was called directly with
   * null. A non-null store can still return null, when CM_VERSION had no row or after clear.
   */
  @Override
  public String getCMGuid() {
    return scmDbValueStore != null ? scmDbValueStore.getCMGUID() : null;
  }

  @Override
  public DownloadAndExecuteCmdHelper getDownloadAndExecuteCmdHelper() {
    return downloadAndExecuteCmdHelper;
  }

  /**
   * Returns the synchronizer injected at construction; this provider neither starts nor stops it.
   */
  @Override
  public CmServerStateSynchronizer getCmServerStateSynchronizer() {
    return cmServerStateSynchronizer;
  }
}
