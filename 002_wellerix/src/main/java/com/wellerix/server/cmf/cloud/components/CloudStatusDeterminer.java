/*
 * On construction, reads the stored public cloud status setting and, only when it is UNKNOWN,
 * decides whether this host runs on AWS from the suffix of its EC2 public hostname, then writes
 * the result back. The read and the write share one entity manager transaction that is opened,
 * committed or rolled back, and closed inside the constructor, so the check is finished before the
 * bean is available. @DependsOn makes Spring create the serviceDataProviderBean bean first.
 */
package com.wellerix.server.cmf.cloud.components;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.cloud.EC2MetadataFetcher;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("serviceDataProviderBean")
public class CloudStatusDeterminer {
  private static final String EC2_HOSTNAME_SUFFIX = ".amazonaws.com";
  private static final Logger LOG = LoggerFactory.getLogger(CloudStatusDeterminer.class);

  @Autowired
  public CloudStatusDeterminer(EntityManagerFactory emf, OperationsManager om) {
    // The entity manager is created here and closed in the finally block, so it lives only for
    // this check.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      setStatusIfNotSet(em, om);
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }

  private void setStatusIfNotSet(CmfEntityManager cmfEM, OperationsManager om) {
    DbConfigContainerConfigProvider confProvider = cmfEM.getScmConfigProvider();
    ScmParams.PublicCloudStatus current = ScmHandler.getScmConfigValue(ScmParams.PUBLIC_CLOUD_STATUS, confProvider);
    // Only UNKNOWN starts detection. Once ON_PUBLIC_CLOUD or NOT_ON_PUBLIC_CLOUD is stored, later
    // startups skip the hostname lookup.
    if (current == ScmParams.PublicCloudStatus.UNKNOWN) {
      ScmParams.PublicCloudStatus actualStatus = null;
      actualStatus = onAWS() ? ScmParams.PublicCloudStatus.ON_PUBLIC_CLOUD :
                                            ScmParams.PublicCloudStatus.NOT_ON_PUBLIC_CLOUD;
      LOG.debug("Determined cloud status: {}", actualStatus.toString());
      // beginConfigWork is called on the same entity manager before setConfig, with a message
      // describing this write.
      om.beginConfigWork(cmfEM, "Wrote public cloud status");
      om.setConfig(cmfEM, ScmParams.PUBLIC_CLOUD_STATUS, actualStatus,
              null, null, null,
              confProvider.getConfigContainer(), null);
    }
  }

  private boolean onAWS() {
    EC2MetadataFetcher fetcher = new EC2MetadataFetcher();
    String publicHostname = fetcher.getPublicHostname();
    // When no public hostname is returned, the host is treated as not on AWS.
    if (publicHostname == null) {
      return false;
    }
    LOG.debug("EC2 public hostname: {}", publicHostname);
    // For example, "host.compute.amazonaws.com" ends with the suffix and gives true, while
    // "host.example.org" gives false.
    return publicHostname.endsWith(EC2_HOSTNAME_SUFFIX);
  }
}
