package com.wellerix.server.cmf.cloud;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.ScmParams.PublicCloudStatus;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.cloud.EC2MetadataFetcher;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Determines the public cloud status we are running on and stores it when it
 * is not yet known.
 * The public cloud status can be one of:
 *
 *  -  Unknown
 *  -  On public cloud
 *  -  Not on public cloud
 */
@Component
public class CloudStatusDeterminer {

  private static final String EC2_HOSTNAME_SUFFIX = ".amazonaws.com";

  private static final Logger LOG =
      LoggerFactory.getLogger(CloudStatusDeterminer.class);

  /**
   * Runs once when Spring builds this bean, so the status is settled at startup before any request
   * reads it.
   */
  @Autowired
  public CloudStatusDeterminer(EntityManagerFactory emf, OperationsManager om) {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      setStatusIfNotSet(em, om);
      em.commit();
    } catch (RuntimeException e) {
      // Rolls back so a failed probe or write leaves the stored status UNKNOWN and it is tried
      // again on the next start.
      em.rollback();
      throw e;
    } finally {
      // Closed on every path, including after the rethrow, so the entity manager is never left
      // open.
      em.close();
    }
  }

  /**
   * Determine the cloud status, and update if necessary.
   */
  private void setStatusIfNotSet(CmfEntityManager cmfEM, OperationsManager om) {
    DbConfigContainerConfigProvider confProvider = cmfEM.getScmConfigProvider();

    PublicCloudStatus current = ScmHandler.getScmConfigValue(
        ScmParams.PUBLIC_CLOUD_STATUS, confProvider);
    // Only UNKNOWN triggers a probe; once ON or NOT_ON is stored it is never re-detected, even if
    // the host later moves.
    if (current == PublicCloudStatus.UNKNOWN) {
      PublicCloudStatus actualStatus = null;
      actualStatus = onAWS() ? PublicCloudStatus.ON_PUBLIC_CLOUD
          : PublicCloudStatus.NOT_ON_PUBLIC_CLOUD;
      LOG.debug("Determined cloud status: {}", actualStatus.toString());
      // Config work must be begun in this same entity manager before setConfig, and is committed
      // by the caller's commit.
      om.beginConfigWork(cmfEM, "Wrote public cloud status");
      om.setConfig(cmfEM, ScmParams.PUBLIC_CLOUD_STATUS, actualStatus,
          null, null, null, confProvider.getConfigContainer(), null);
    }
  }

  /**
   * Determine if we are running on AWS, based on the EC2 public hostname.
   * Returns false when no public hostname can be fetched.
   */
  private boolean onAWS() {
    EC2MetadataFetcher fetcher = new EC2MetadataFetcher();
    String publicHostname = fetcher.getPublicHostname();
    // A null hostname is taken as off AWS, so a failed or absent metadata lookup counts as not on
    // public cloud.
    if (publicHostname == null) {
      return false;
    }
    LOG.debug("EC2 public hostname: {}", publicHostname);
    // A suffix match only; for example "ec2-1-2-3-4.compute-1.amazonaws.com" gives true, while any
    // other domain gives false.
    return publicHostname.endsWith(EC2_HOSTNAME_SUFFIX);
  }
}
