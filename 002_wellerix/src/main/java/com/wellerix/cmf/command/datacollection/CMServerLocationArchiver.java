/*
 * Writes the server URL, looked up in a read-only transaction, to cm_url.txt with a trailing
 * newline. Any failure, including a failed lookup or URL, is only logged, so cm_url.txt is left
 * out and archive does not throw. The entity manager is closed in every case.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CMURLEvaluator;

import java.io.File;
import java.net.URL;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the CM server URL to the bundle.
 */
public class CMServerLocationArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(CMServerLocationArchiver.class);
  private final EntityManagerFactory emf;

  public CMServerLocationArchiver(File archiveDir, ServiceDataProvider sdp,
                                  EntityManagerFactory emf) {
    super(archiveDir, sdp);
    this.emf = emf;
  }

  @Override
  public void archive() {
    LOG.info("Adding CM server location to archive");
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      URL u = CMURLEvaluator.getCmUrl(em);
      addToArchive("cm_url.txt", u.toString()+"\n");
    } catch (Exception e) {
      LOG.error("Error getting CM server location", e);
    } finally {
      em.close();
    }
  }
}
