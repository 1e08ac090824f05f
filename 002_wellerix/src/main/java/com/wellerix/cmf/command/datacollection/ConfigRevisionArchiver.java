/*
 * Writes recent configuration revisions into the archive as JSON files, first for every service
 * and then for the host configuration container. archive opens a read-only, rollback-only session
 * on a new entity manager and passes a count of 50 to each revision query. Each resulting list
 * goes to archiveConfigRevisionsInDir, which turns every revision into a descriptor and adds it
 * under that source's directory.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.descriptors.ConfigRevisionDescriptor;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbConfigRevision;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbConfigRevisionDao;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.descriptor.DescriptorFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManagerFactory;

/**
 * Archives configuration revisions for each service and for hosts as JSON
 * files.
 */
public class ConfigRevisionArchiver extends DataArchiver {

  /**
   * Needed only to build descriptors from revisions in archiveConfigRevisionsInDir.
   */
  private ServiceHandlerRegistry serviceHandlerRegistry;
  /**
   * Each archive call creates a new CmfEntityManager from this factory and closes it when the call
   * ends.
   */
  private EntityManagerFactory entityManagerFactory;
  
  public ConfigRevisionArchiver(File archiveDir, ServiceDataProvider sdp,
      ServiceHandlerRegistry serviceHandlerRegistry,
      EntityManagerFactory entityManagerFactory) {
    super(archiveDir, sdp);
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    this.entityManagerFactory = entityManagerFactory;
  }

  @Override
  public void archive() throws Exception {
    CmfEntityManager cmfEntityManager =
        new CmfEntityManager(entityManagerFactory);
    try {
      // The session is read-only and rolled back, so nothing done while archiving is committed.
      cmfEntityManager.beginForRollbackAndReadonly();
      List<DbService> services = cmfEntityManager.findAllServices();
      DbConfigRevisionDao configRevisionDao =
        cmfEntityManager.getConfigRevisionDao();
      // The same DAO serves this loop and the host query below. An empty service list skips
      // straight to the host revisions.
      for (DbService service : services) {
        List<DbConfigRevision> configRevisions =
          configRevisionDao.getMostRecentConfigRevisions(
              service, 50,
              false);
        // Each service gets a subdirectory named after it, e.g. SERVICE_CONFIG_REVISION_DIR/hdfs1.
        File dirForService = new File(
            DataCollectionConstants.SERVICE_CONFIG_REVISION_DIR,
            service.getName());
        archiveConfigRevisionsInDir(cmfEntityManager, dirForService,
            configRevisions);
      }

      // host configs
      DbConfigContainerConfigProvider hostsConfigProvider =
          cmfEntityManager.getHostsConfigProvider();
      DbConfigContainer hostsConfigContainer =
          hostsConfigProvider.getConfigContainer();

      List<DbConfigRevision> configRevisions = configRevisionDao
          .getMostRecentContainerConfigRevisions(
              hostsConfigContainer,
              50, false);

      archiveConfigRevisionsInDir(
          cmfEntityManager,
          DataCollectionConstants.HOST_CONFIG_REVISION_DIR,
          configRevisions);

    } finally {
      // Closing in finally releases the entity manager even when a query or an archive write
      // throws.
      cmfEntityManager.close();
    }
  }

  private void archiveConfigRevisionsInDir(CmfEntityManager cmfEntityManager,
      File dir, List<DbConfigRevision> configRevisions) throws IOException {
    for (DbConfigRevision configRevision : configRevisions) {
      ConfigRevisionDescriptor descriptor = DescriptorFactory
          .fromDbConfigRevision(serviceHandlerRegistry, cmfEntityManager,
              configRevision);

      // Files are named by creation time in milliseconds, e.g. 1400000000000.json. Two revisions
      // with the same timestamp in one directory map to the same path.
      File configRevisionFile = new File(dir, descriptor.getCreatedAtMillis()
          + ".json");

      // The descriptor is turned into JSON text by DataArchiver's object mapper, then wrapped in
      // an in-memory stream for addToArchive.
      ByteArrayInputStream bis = new ByteArrayInputStream(getObjectMapper()
          .writeValueAsString(descriptor).getBytes());

      addToArchive(configRevisionFile.getPath(), bis);
    }
  }
}
