package com.wellerix.cmf.security;

import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the KDC admin credentials that were imported into the server, in the form of the
 * environment that the credential scripts take: CMF_PRINCIPAL with either a freshly written admin
 * keytab (CMF_KEYTAB_FILE, removed by the caller when DELETE_ADMIN_KEYTAB_AT_END is "true"), or,
 * for Active Directory with simple authentication, the admin password (USE_SIMPLE_AUTH,
 * SIMPLE_AUTH_PASSWORD_KEY).
 */
public class KerberosCredentialsReader {
  private final ServiceDataProvider sdp;

  public KerberosCredentialsReader(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  /**
   * @throws KerberosCredentialsNotAvailableRuntimeException when no admin credentials were
   *     imported
   */
  public Map<String, String> readAdminCredentials() throws IOException {
    ScmParamTrackerStore params = sdp.getScmParamTrackerStore();
    String principal = params.get(ScmParams.KDC_ADMIN_USER);
    if (StringUtils.isEmpty(principal)) {
      throw new KerberosCredentialsNotAvailableRuntimeException(
          "KDC admin credentials have not been imported.");
    }
    Map<String, String> creds = Maps.newHashMap();
    creds.put("CMF_PRINCIPAL", principal);

    if (ScmParams.KDC_TYPE_AD.equals(params.get(ScmParams.KDC_TYPE))
        && Boolean.TRUE.equals(params.get(ScmParams.AD_USE_SIMPLE_AUTH))) {
      String password = params.get(ScmParams.KDC_ADMIN_PASSWORD);
      if (StringUtils.isEmpty(password)) {
        throw new KerberosCredentialsNotAvailableRuntimeException(
            "No password is stored for KDC admin " + principal + ".");
      }
      creds.put("USE_SIMPLE_AUTH", Boolean.TRUE.toString());
      creds.put("SIMPLE_AUTH_PASSWORD_KEY", password);
      return creds;
    }

    byte[] keytab = readKeytab(principal);
    if (keytab == null) {
      throw new KerberosCredentialsNotAvailableRuntimeException(
          "No keytab is stored for KDC admin " + principal + ".");
    }
    SecurityUtils utils = AppContext.getBeanByClass(SecurityUtils.class);
    File keytabFile = utils.createTempFile("cmf", ".keytab");
    utils.setOwnerOnlyReadWrite(keytabFile);
    Files.write(keytab, keytabFile);
    creds.put("CMF_KEYTAB_FILE", keytabFile.getAbsolutePath());
    creds.put("DELETE_ADMIN_KEYTAB_AT_END", Boolean.TRUE.toString());
    return creds;
  }

  private byte[] readKeytab(String principal) {
    CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCredential cred = cmfEM.findCredentialByPrincipal(principal);
      return cred == null ? null : cred.getKeytab();
    } finally {
      cmfEM.close();
    }
  }
}
