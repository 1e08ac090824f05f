/*
 * Builds the SCM cluster descriptor from the database on each archive call and stores it in the
 * archive as a JSON entry named by FILENAME.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;

import java.io.File;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates SCM cluster description on demand and adds it to a Zip archive.
 *
 */
public class ScmDescriptorArchiver extends DataArchiver {
  public static final String FILENAME = "scm-cluster-description.json";
  private static final Logger LOG = LoggerFactory.getLogger(ScmDescriptorArchiver.class);

  private EntityManagerFactory emf;
  private DescriptorFactory descriptorFactory;

  public ScmDescriptorArchiver(File archiveDir, ServiceDataProvider sdp, EntityManagerFactory emf,
                               DescriptorFactory descriptorFactory) {
    super(archiveDir, sdp);
    this.emf = emf;
    this.descriptorFactory = descriptorFactory;
  }

  @Override
  public void archive() throws Exception {
    // A new entity manager per call; generation runs in a transaction begun for rollback in
    // read-only mode, and the finally block closes the manager even when generation or archiving
    // throws.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      LOG.info ("Fetching SCM description.");
      em.beginForRollbackAndReadonly();
      addToArchive(FILENAME, descriptorFactory.generateScmDescriptor(em, true));
    } finally {
      em.close();
    }
  }

}
