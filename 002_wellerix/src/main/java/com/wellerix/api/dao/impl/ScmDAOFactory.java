/*
 * Hands out data-access objects for the API layer from one process-wide factory instance. Code
 * obtains it with getSingleton(), calls initialize with a ServiceDataProvider, and then calls the
 * new* methods. Each of those builds a fresh object on every call, passing in the factory itself,
 * the stored provider and any injected collaborators they need. Most results are impl objects
 * wrapped by createProxy(sdp) and cast to their interface. A few are returned unwrapped. The
 * provider and the HistoryDao built from it are the state every product shares, so initialize has
 * to run before anything else.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.ActivityMonitorDao;
import com.wellerix.api.dao.AuditsDao;
import com.wellerix.api.dao.AuthRoleManagerDao;
import com.wellerix.api.dao.CertManagerDao;
import com.wellerix.api.dao.ClouderaMasterServerDao;
import com.wellerix.api.dao.ClusterManagerDao;
import com.wellerix.api.dao.CmPeerManagerDao;
import com.wellerix.api.dao.CmServerManagerDao;
import com.wellerix.api.dao.CommandManagerDao;
import com.wellerix.api.dao.ControlPlanesManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.DataContextManagerDao;
import com.wellerix.api.dao.EventStoreDao;
import com.wellerix.api.dao.ExternalAccountsManagerDao;
import com.wellerix.api.dao.ExternalUserMappingManagerDao;
import com.wellerix.api.dao.HeadlampDao;
import com.wellerix.api.dao.HostManagerDao;
import com.wellerix.api.dao.HostTemplateManagerDao;
import com.wellerix.api.dao.LicenseManagerDao;
import com.wellerix.api.dao.MetricsProviderDao;
import com.wellerix.api.dao.ParcelManagerDao;
import com.wellerix.api.dao.ProcessManagerDao;
import com.wellerix.api.dao.ReplicationManagerDao;
import com.wellerix.api.dao.RoleConfigGroupManagerDao;
import com.wellerix.api.dao.RoleManagerDao;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.dao.SnapshotManagerDao;
import com.wellerix.api.dao.TagsManagerDao;
import com.wellerix.api.dao.TimeSeriesDao;
import com.wellerix.api.dao.UserManagerDao;
import com.wellerix.api.dao.UtilizationReportsDao;
import com.wellerix.api.dao.WatchedDirManagerDao;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.LicenseManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.cmf.history.HistoryDao;
import com.wellerix.server.web.cmf.view.components.ViewsDao;
import com.wellerix.server.web.reports.components.UtilizationReportsHelper;
import com.google.common.annotations.VisibleForTesting;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.session.SessionRegistry;

/**
 * DaoFactory interface implementation which provides entry point for the managers.
 *
 */
public class ScmDAOFactory implements DAOFactory {
  /**
   * Set only by initialize. Until then it is null, and getEntityManagerFactory and
   * newUtilizationReportDao dereference it directly.
   */
  private ServiceDataProvider sdp;

  private @Autowired HostTemplateManager htm;

  private @Autowired TrialManager trialMgr;

  private @Autowired EventPublishClientFactory eventClientFactory;

  private @Autowired SupportedLocale serverLocale;

  private @Autowired CurrentUserManager currentUserMgr;

  private @Autowired UserSettingTransactionManager txnManager;

  private @Autowired LicenseManager licenseMgr;

  private @Autowired DaoImplUtils daoImplUtils;

  private @Autowired SslHelper sslHelper;

  private @Autowired CmServerState cmss;

  private @Autowired SessionRegistry sessionRegistry;

  private @Autowired UtilizationReportsHelper utilizationReportsHelper;

  /**
   * Counts initialize calls. The atomic increment gives concurrent callers distinct counts.
   */
  private AtomicInteger initCalls = new AtomicInteger();

  /**
   * One HistoryDao per initialize call, shared by every AuditsDao created afterwards.
   */
  private HistoryDao historyDao;

  /**
   * Created eagerly when the class loads. The private constructor means the only other instance
   * that can be installed here is one passed to setSingletonForTesting.
   */
  private static ScmDAOFactory singleton = new ScmDAOFactory();

  public static ScmDAOFactory getSingleton() {
    return singleton;
  }

  @VisibleForTesting
  public static void setSingletonForTesting(ScmDAOFactory factory) {
    singleton = factory;
  }

  private ScmDAOFactory() {
  }

  /**
   * Initializes the factory with the given service data provider.
   * @return the number of times this method has been called
   */
  public int initialize(ServiceDataProvider sdp) {
    // The provider must be stored first, because the HistoryDao on the next line is built from
    // this.sdp. Calling initialize again swaps both, but DAOs created earlier keep whatever they
    // were given.
    this.sdp = sdp;
    this.historyDao = new HistoryDao(this.sdp.getEntityManagerFactory(), this.sdp);
    // The first call returns 1 and the second returns 2, so a caller can tell whether it did the
    // first initialization.
    return initCalls.incrementAndGet();
  }

  @Override
  public EntityManagerFactory getEntityManagerFactory() {
    return this.sdp.getEntityManagerFactory();
  }

  @Override
  public ClusterManagerDao newClusterManager() {
    // Typical pattern: build the impl with this factory and its helpers, let createProxy(sdp)
    // produce the object callers see, and cast it. The cast throws ClassCastException if the proxy
    // does not implement ClusterManagerDao.
    return (ClusterManagerDao) (new ClusterManagerDaoImpl(this, daoImplUtils)
        .createProxy(this.sdp));
  }

  @Override
  public HostManagerDao newHostManager() {
    return (HostManagerDao) (new HostManagerDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public ClouderaMasterServerDao newCmsManager() {
    return (ClouderaMasterServerDao) new ClouderaMasterServerDaoImpl(this,
        currentUserMgr,
        daoImplUtils)
        .createProxy(this.sdp);
  }

  @Override
  public MetricsProviderDao newMetricsProvider() {
    return (MetricsProviderDao) (new MetricsProviderDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public StatusProvider newStatusProvider() {
    // Built by StatusProvider's own static factory from the provider alone, with no proxy.
    return StatusProvider.newStatusProvider(this.sdp);
  }

  @Override
  public RoleManagerDao newRoleManager() {
    return (RoleManagerDao) (new RoleManagerDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public ServiceManagerDao newServiceManager() {
    return (ServiceManagerDao) new ServiceManagerDaoImpl(this,
        daoImplUtils)
        .createProxy(this.sdp);
  }

  @Override
  public UserManagerDao newUserManager() {
    return (UserManagerDao) new UserManagerDaoImpl(this,
        currentUserMgr,
        sessionRegistry,
        cmss)
        .createProxy(this.sdp);
  }

  @Override
  public CommandManagerDao newCommandManager() {
    return (CommandManagerDao) (new CommandManagerDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public EventStoreDao newEventStoreDao() {
    // Returned without createProxy; the impl receives the provider as a constructor argument
    // instead.
    return new EventStoreDaoImpl(this, this.sdp);
  }

  @Override
  public ActivityMonitorDao newActivityMonitorDao() {
    return new ActivityMonitorDaoImpl(this, this.sdp);
  }

  @Override
  public LicenseManagerDao newLicenseManagerDao() {
    // Built from the injected trial and license managers plus the provider. It is not given this
    // factory.
    return new LicenseManagerDaoImpl(trialMgr, licenseMgr, this.sdp);
  }

  @Override
  public CmPeerManagerDao newCmPeerManager() {
    return (CmPeerManagerDao) (new CmPeerManagerDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public ReplicationManagerDao newReplicationManager() {
    return (ReplicationManagerDao) (new ReplicationManagerDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public ParcelManagerDao newParcelManager() {
    return (ParcelManagerDao) (new ParcelManagerDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public RoleConfigGroupManagerDao newRoleConfigGroupManager() {
    return (RoleConfigGroupManagerDao) (new RoleConfigGroupManagerDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public HostTemplateManagerDao newHostTemplateManager() {
    return (HostTemplateManagerDao) (new HostTemplateManagerDaoImpl(this, htm)
        .createProxy(this.sdp));
  }

  @Override
  public AuditsDao newAuditsDao(Set<String> validSearchArgs) {
    // All AuditsDao instances share the historyDao created by the latest initialize.
    // validSearchArgs is passed through unchanged.
    return new AuditsDaoImpl(this, this.sdp, this.historyDao, validSearchArgs);
  }

  @Override
  public ProcessManagerDao newProcessManager() {
    return (ProcessManagerDao) (new ProcessManagerDaoImpl(this)
        .createProxy(this.sdp));
  }

  @Override
  public TimeSeriesDao newTimeSeriesDao() {
    return new TimeSeriesDaoImpl(this, this.sdp);
  }

  @Override
  public SnapshotManagerDao newSnapshotManager(String clusterName, String serviceName) {
    // The cluster and service names are fixed into the instance, so callers need one DAO per
    // cluster/service pair.
    return (SnapshotManagerDao) (new SnapshotManagerDaoImpl(this,
        clusterName,
        serviceName)
        .createProxy(this.sdp));
  }

  @Override
  public ImpalaQueriesDao newImpalaQueriesDao() {
    // Returns a concrete class, not a proxy, built with the event client factory, locale, user
    // manager and SSL helper.
    return new ImpalaQueriesDao(this,
        this.sdp,
        eventClientFactory,
        serverLocale,
        currentUserMgr,
        sslHelper);
  }

  @Override
  public HeadlampDao newHeadlampManager() {
    return (HeadlampDao) (new HeadlampDaoImpl(this, this.sdp)
        .createProxy(this.sdp));

  }

  @Override
  public YarnApplicationsDao newYarnApplicationsDao() {
    // Same shape as newImpalaQueriesDao, but without the SSL helper.
    return new YarnApplicationsDao(this,
        this.sdp,
        eventClientFactory,
        serverLocale,
        currentUserMgr);
  }

  @Override
  public ViewsDao newViewDao() {
    // Depends only on the user manager and the user-setting transaction manager, not on the
    // provider or this factory.
    return new ViewsDao(currentUserMgr, txnManager);
  }

  @Override
  public WatchedDirManagerDao newWatchedDirManager() {
    return (WatchedDirManagerDao) (new WatchedDirManagerDaoImpl(this).createProxy(this.sdp));
  }

  @Override
  public ExternalAccountsManagerDao newExternalAccountsDao() {
    return (ExternalAccountsManagerDao) (new ExternalAccountsManagerDaoImpl(this).createProxy(this.sdp));
  }

  @Override
  public UtilizationReportsDao newUtilizationReportDao() {
    // A new locator and query service are built on every call from the provider's entity manager
    // factory and handler registry.
    final MgmtServiceLocator mgmtServiceLocator = new MgmtServiceLocator(
        this.sdp.getEntityManagerFactory(), this.sdp.getServiceHandlerRegistry());
    // The query service runs on the provider's firehose request executor and reads its parameter
    // tracker store.
    final TimeSeriesQueryService queryService = new TimeSeriesQueryService(mgmtServiceLocator,
        this.sdp.getFirehoseRequestService().getExecutorService(),
        this.sdp.getScmParamTrackerStore());
    // The user manager comes from the provider rather than from the injected currentUserMgr field.
    final CurrentUserManager currentUserManager = this.sdp.getCurrentUserManager();
    return new UtilizationReportsDaoImpl(this, currentUserManager, queryService,
        utilizationReportsHelper);
  }

  @Override
  public AuthRoleManagerDao newAuthRoleManagerDao() {
    return (AuthRoleManagerDao) (new AuthRoleManagerDaoImpl(this, currentUserMgr).createProxy(this.sdp));
  }

  @Override
  public ExternalUserMappingManagerDao newExternalUserMappingManagerDao() {
    return (ExternalUserMappingManagerDao) (new ExternalUserMappingManagerDaoImpl(this, currentUserMgr)
        .createProxy(this.sdp));
  }

  @Override
  public DataContextManagerDao newDataContextManagerDao() {
    return (DataContextManagerDao) (new DataContextManagerDaoImpl(this, currentUserMgr)
        .createProxy(this.sdp));
  }

  @Override
  public CertManagerDao newCertManagerDao() {
    return (CertManagerDao) (new CertManagerDaoImpl(this).createProxy(this.sdp));
  }

  @Override
  public TagsManagerDao newTagsManagerDao() {
    return (TagsManagerDao) (new TagsManagerDaoImpl(this).createProxy(this.sdp));
  }

  @Override
  public CmServerManagerDao newCmServerManagerDao() {
    return (CmServerManagerDao) (new CmServerManagerDaoImpl(this).createProxy(this.sdp));
  }

  @Override
  public ControlPlanesManagerDao newControlPlanesManagerDao() {
    return (ControlPlanesManagerDao) (new ControlPlanesManagerDaoImpl(this).createProxy(this.sdp));
  }
}
