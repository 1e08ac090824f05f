/*
 * Handles GET requests to clusters/{clusterId}/hdfsEncryption. It opens an entity manager in a
 * read-only rollback transaction, validates the cluster and checks the user's authority on it. It
 * then builds HdfsEncryptionWizardOptions from several services and returns a model and view that
 * wraps a renderer for HdfsEncryptionWizard. The entity manager is closed in finally, including
 * when validation or the authority check throws.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs.encryption;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.JamonModelAndView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class HdfsEncryptionWizardController extends BaseCmonController {

  /**
   * The {clusterId} segment binds to the clusterId path variable of the handler.
   */
  private static final String URL_PREFIX = "clusters/{clusterId}/";

  /**
   * Injected feature manager, used only as an input to the wizard options.
   */
  @Autowired
  private FeatureManager fm;

  /**
   * Displays the HDFS Encryption wizard.
   *
   * @param clusterId The id of the cluster to enable HDFS Encryption on.
   * @return A modelAndView of the HDFS Encryption wizard.
   */
  @RequestMapping(value = URL_PREFIX + "hdfsEncryption", method = RequestMethod.GET)
  public ModelAndView renderEnableHDFSEncryption(@PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is opened for rollback and read-only, so this request makes no changes to
      // stored data.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cdhCluster = validateCluster(cmfEM, clusterId);
      // Runs before any options are built, so a user lacking the listed authorities causes no
      // further service lookups.
      verifyUserAnyAuth(cdhCluster, "ROLE_ADMIN", "AUTH_KEY_ADMIN");

      StatusProvider provider = new StatusProvider(
          getMgmtServiceLocator(),
          getFirehoseRequestPool());
      HdfsEncryptionWizardOptions jsOptions =
          new HdfsEncryptionWizardOptions(
              cmfEM, getServiceDataProvider(), fm, provider, getServiceHandlerRegistry(), cdhCluster);
      HdfsEncryptionWizard wizard = new HdfsEncryptionWizard();
        // The KMS argument is taken from the options object, so the template and the options refer
        // to the same dependent service.
        return JamonModelAndView.of(wizard.makeRenderer(cdhCluster, jsOptions.getDependentKMSService(),
                                                       jsOptions));
    } finally {
      // Closed in finally, so the entity manager is released on both the return path and the
      // exception path.
      cmfEM.close();
    }
  }
}
