/*
 * Installs and removes the server licence, keeping the stored setting and the loaded licence in
 * step. Installing reads and checks the bytes first, then stores their text as the license key
 * setting in one transaction, and only after the commit hands the same bytes to the licence
 * loader. Removal deletes the setting and then unloads. Usage collection walks every cluster
 * inside a read-only transaction. Install and remove both refuse to act while LicenseData reports
 * the licence as not updatable.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.crypto.LicenseLoaderHelper;
import com.wellerix.cmf.crypto.LicenseReadingException;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.ClusterUsage;
import com.wellerix.server.cmf.ClusterUsageCollection;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.LicenseManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Installs and removes the server's licence. A licence is taken only when it reads and its
 * signature verifies against the trusted keys ({@link LicenseLoaderHelper#readLicense}) and it is
 * in effect; it is then stored in the server settings and loaded.
 */
@Component
public class LicenseManagerImpl implements LicenseManager {
  private static final Logger LOG = LoggerFactory.getLogger(LicenseManagerImpl.class);

  private final EntityManagerFactory emf;
  private final OperationsManager om;
  private final LicenseLoader licenseLoader;

  @Autowired
  public LicenseManagerImpl(EntityManagerFactory emf, ServiceHandlerRegistry shr,
      OperationsManager om, TrialManager tm, LicenseLoader licenseLoader, FeatureManager fm) {
    this.emf = emf;
    this.om = om;
    this.licenseLoader = licenseLoader;
  }

  @Override
  public InstallResult installLicense(byte[] contents, boolean isFreeEdition) {
    // Refusals here come back as a result whose second argument is true, while success passes
    // false; removeLicense throws instead.
    if (!LicenseData.isLicenseUpdatable()) {
      return new InstallResult(null, true, I18n.t("message.license.notUpdatable"));
    }
    License license;
    LicenseData.State state;
    try {
      license = LicenseLoaderHelper.readLicense(new ByteArrayInputStream(contents));
      state = LicenseLoaderHelper.checkValidity(license);
    } catch (LicenseReadingException e) {
      // A licence that cannot be read carries its own error state, so the warning and the message
      // below say why reading failed.
      state = e.getErrorState();
      license = null;
    }
    // Only LICENSED and UNLICENSED states pass; any other state, or an unreadable licence, returns
    // before anything is stored or loaded.
    if (license == null || (state != LicenseData.State.LICENSED
        && state != LicenseData.State.UNLICENSED)) {
      LOG.warn("Licence not installed: " + state);
      return new InstallResult(null, true, I18n.t("message.license.notInstalled", state));
    }

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      om.beginConfigWork(em, "Installing license");
      // The raw bytes are stored as UTF-8 text, so the setting holds the same content that is
      // loaded below.
      om.setConfig(em, ScmParams.LICENSE_KEY, new String(contents, Charsets.UTF_8),
          null, null, null, em.getScmConfigProvider().getConfigContainer(), null);
      // This flag is only ever set to true here, never cleared.
      if (isFreeEdition) {
        om.setConfig(em, ScmParams.LICENSE_FIRST_APPLIED, true,
            null, null, null, em.getScmConfigProvider().getConfigContainer(), null);
      }
      em.commit();
    } catch (RuntimeException e) {
      // Rolling back before rethrowing leaves no partial setting, and because the exception
      // escapes, the licence loader is never reached.
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
    // Loading only after the commit keeps the in-memory licence from running ahead of the stored
    // one.
    licenseLoader.loadLicense(new ByteArrayInputStream(contents));
    LOG.info("Installed the licence of " + license.getName());
    return new InstallResult(license, false,
        I18n.t("message.license.installed", license.getName()));
  }

  @Override
  public void removeLicense() {
    if (!LicenseData.isLicenseUpdatable()) {
      // Unlike installLicense, which returns a result, a refusal here is thrown as a message for
      // the caller.
      throw new MessageException(I18n.t("message.license.notUpdatable"));
    }
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      om.beginConfigWork(em, "Removing license");
      om.deleteConfigIfFound(em, ScmParams.LICENSE_KEY, null, null, null,
          em.getScmConfigProvider().getConfigContainer(), null);
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
    // If the delete fails, the exception skips this line and the loaded licence stays in effect.
    licenseLoader.unloadLicense();
  }

  @Override
  public ClusterUsageCollection getLicensedFeatureUsage() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      // Nothing is committed; the transaction only reads, and close in the finally block ends it
      // on every path.
      em.beginForRollbackAndReadonly();
      List<ClusterUsage> usages = Lists.newArrayList();
      for (DbCluster cluster : em.findAllClusters()) {
        // Each ClusterUsage is built while the entity manager is still open, since it is handed
        // that manager.
        usages.add(new ClusterUsage(cluster, em));
      }
      return new ClusterUsageCollection(usages);
    } finally {
      em.close();
    }
  }
}
