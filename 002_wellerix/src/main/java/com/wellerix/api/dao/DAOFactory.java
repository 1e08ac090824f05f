/*
 * Gives callers the JPA EntityManagerFactory for the server's persistent store and one factory
 * method, named new plus a noun, for each data-access interface of the API layer. Callers get a
 * DAO here and then call its operations, so an implementation of this interface decides how every
 * DAO is built and wired. Most factory methods take no arguments. newAuditsDao and
 * newSnapshotManager take their scope (role names, or cluster and service name) when the object is
 * requested, not on each later call. newStatusProvider returns a type from the web package, not
 * one named as a DAO.
 */
package com.wellerix.api.dao;

import com.wellerix.api.dao.impl.ImpalaQueriesDao;
import com.wellerix.api.dao.impl.YarnApplicationsDao;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.cmf.view.components.ViewsDao;

import java.util.Set;

import javax.persistence.EntityManagerFactory;

/**
 * Interface that defines the DAO layer instances. Implementations should provide
 * fully functional instances of the DAO layer.
 * 
 */
public interface DAOFactory {

  /**
   * Returns the entity manager factory for the app server persistent store.
   */
  public EntityManagerFactory getEntityManagerFactory();
  
  public ClusterManagerDao newClusterManager();

  public HostManagerDao newHostManager();

  public ClouderaMasterServerDao newCmsManager();

  public MetricsProviderDao newMetricsProvider();

  public RoleManagerDao newRoleManager();

  public ServiceManagerDao newServiceManager();

  public UserManagerDao newUserManager();

  public AuthRoleManagerDao newAuthRoleManagerDao();
  
  public ExternalUserMappingManagerDao newExternalUserMappingManagerDao();

  /**
   * Returns a new CommandManager instance.
   *
   * @return a new instance
   */
  public CommandManagerDao newCommandManager();

  public EventStoreDao newEventStoreDao();

  public ActivityMonitorDao newActivityMonitorDao();

  public LicenseManagerDao newLicenseManagerDao();

  public CmPeerManagerDao newCmPeerManager();

  public WatchedDirManagerDao newWatchedDirManager();

  public ReplicationManagerDao newReplicationManager();
  
  public RoleConfigGroupManagerDao newRoleConfigGroupManager();

  public ParcelManagerDao newParcelManager();

  public HostTemplateManagerDao newHostTemplateManager();

  /**
   * The role-name set is supplied when the audits DAO is requested, so a different set needs
   * another call to this factory.
   */
  public AuditsDao newAuditsDao(Set<String> roleNames);

  public ProcessManagerDao newProcessManager();

  public TimeSeriesDao newTimeSeriesDao();

  /**
   * The returned snapshot manager is requested for one cluster and service, so working on another
   * service needs another call.
   */
  public SnapshotManagerDao newSnapshotManager(String clusterName, String serviceName);

  public ImpalaQueriesDao newImpalaQueriesDao();

  public HeadlampDao newHeadlampManager();

  public YarnApplicationsDao newYarnApplicationsDao();

  public ViewsDao newViewDao();

  public ExternalAccountsManagerDao newExternalAccountsDao();
  
  public StatusProvider newStatusProvider();
  
  public UtilizationReportsDao newUtilizationReportDao();
  
  public DataContextManagerDao newDataContextManagerDao();
  
  public CertManagerDao newCertManagerDao();
  
  public TagsManagerDao newTagsManagerDao();
  
  public CmServerManagerDao newCmServerManagerDao();
  
  public ControlPlanesManagerDao newControlPlanesManagerDao();
}
