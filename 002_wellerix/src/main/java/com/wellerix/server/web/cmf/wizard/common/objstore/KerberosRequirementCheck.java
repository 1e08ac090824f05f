/*
 * Reports whether the cluster's HDFS service requires credentials, taken here as Kerberos being
 * on. It adds either a success message or a secure-mode error that links to enabling Kerberos.
 */
package com.wellerix.server.web.cmf.wizard.common.objstore;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.MessageAndLink;

/**
 * This class is a check that ensures that the cluster is turned on in
 * Kerberos.
 */
public class KerberosRequirementCheck implements RequirementCheck {

  private static final String MSG_SUCCESS =
      "message.wizard.common.objstore.validation.kerberos.success";
  private static final String MSG_FAILURE =
      "message.wizard.common.objstore.validation.kerberos.failure";

  private final ServiceHandlerRegistry shr;

  public KerberosRequirementCheck(final ServiceHandlerRegistry shr) {
    this.shr = shr;
  }

  @Override
  public void runAndUpdateResults(final DbCluster cluster, final RequirementCheckResults results) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Only the first HDFS service found in the cluster is consulted; any other HDFS services do
    // not affect the result.
    DbService hdfs = ClusterHelper.getFirstHdfsServiceInCluster(em, cluster);

    // The handler registered for that HDFS service decides, given the entity manager, whether
    // credentials are needed.
    boolean hasKerberos = shr.get(hdfs).requiresCredentials(em, hdfs);
    if (hasKerberos) {
      String message = I18n.t(MSG_SUCCESS);
      results.validationSuccesses.add(message);
    } else {
      // The error carries a link to the cluster's enable-Kerberos flow, so the user can act on it
      // from the wizard.
      Link link = EntityLinkHelper.getEnableKerberosLink(cluster, null);
      String message = I18n.t(MSG_FAILURE);
      results.secureMode.errors.add(new MessageAndLink(message, link));
    }
  }
}
