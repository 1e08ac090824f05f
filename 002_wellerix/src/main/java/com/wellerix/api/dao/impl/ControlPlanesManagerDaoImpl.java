/*
 * Serves control-plane reads and launches the two global commands used to set a control plane up.
 * The reads map stored control planes to API models. The two streaming methods turn a downloaded
 * manifest, or a command's result log, into a StreamingOutput. launchGenerateCopyDocker gathers
 * paywall credentials plus the stored manifest and values.yaml of an existing control plane into
 * command arguments. launchInstallControlPlane first rewrites the caller's values.yaml, adding
 * truststores, license data and external-auth settings, then issues its command; both launchers
 * commit, every other method is read-only.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.CertManagerDao;
import com.wellerix.api.dao.ControlPlanesManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiControlPlaneList;
import com.wellerix.api.model.ApiGenerateCopyDockerArgs;
import com.wellerix.api.model.ApiInstallControlPlaneArgs;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.cdpprivate.GenerateCopyDockerArgs;
import com.wellerix.cmf.command.cdpprivate.InstallControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.paywall.PaywallHelper;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.filters.StringInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlPlanesManagerDaoImpl extends ManagerDaoBase implements ControlPlanesManagerDao {

  private static Logger LOG = LoggerFactory.getLogger(ControlPlanesManagerDaoImpl.class);

  protected ControlPlanesManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  @TxReadOnly
  public ApiControlPlaneList getControlPlanes() {
    List<DbControlPlane> dbControlPlanes = cmfEM.findAllControlPlanes();
    // When there are no stored control planes, including a null result, the method returns an
    // empty list instead of an error.
    if (CollectionUtils.isEmpty(dbControlPlanes)) {
      return new ApiControlPlaneList();
    }
    return modelFactory.newApiControlPlaneList(dbControlPlanes);
  }

  @Override
  @TxReadOnly
  public ApiControlPlane readControlPlaneByUuid(String uuid) {
    DbControlPlane dbControlPlane = cmfEM.findControlPlaneByUuid(uuid);
    // An unknown uuid fails with IllegalArgumentException, and the uuid appears in the message.
    Preconditions.checkArgument(dbControlPlane != null, String.format("No control plane with uuid '%s'", uuid));

    return modelFactory.newApiControlPlane(dbControlPlane);
  }

  @Override
  @TxReadOnly
  public StreamingOutput getManifestJson(String remoteRepoUrl, DownloadAndExecuteHelper helper) {
    String manifestJsonUrl = helper.getManifestUrlFromPath(remoteRepoUrl);
    // The download starts here, while the method runs; the returned lambda only copies the
    // already-open stream once the response body is written.
    InputStream inputStream = helper.downloadUrlAsInputStream(manifestJsonUrl, cmfEM);
    return outputStream -> {
      IOUtils.copy(inputStream, outputStream);
    };
  }

  @Override
  @TxReadOnly
  public StreamingOutput getLogContent(long commandId, DownloadAndExecuteHelper helper) {
    DbCommand cmd = cmfEM.findCommand(commandId);
    // A missing command fails with NullPointerException, and a command without
    // download-and-execute arguments fails the next check with IllegalArgumentException.
    Preconditions.checkNotNull(cmd);

    CmdArgs args = CommandUtils.getCmdArguments(cmd);
    Preconditions.checkArgument(args instanceof DownloadAndExecuteArgs);

    DownloadAndExecuteArgs cmdArgs = (DownloadAndExecuteArgs) args;
    String logContent = helper.readContentFromLogFile(cmdArgs.getResultFileName());
    // A missing log is served as an empty body instead of failing the request.
    if (logContent == null) logContent = "";
    InputStream inputStream = new StringInputStream(logContent);

    return outputStream -> {
        IOUtils.copy(inputStream, outputStream);
    };
  }

  @Override
  @TxCommit
  public ApiCommand launchGenerateCopyDocker(ApiGenerateCopyDockerArgs args) {
    PaywallHelper paywallHelper = new PaywallHelper();
    String remoteRepoUrl = args.getRemoteRepoUrl();
    String dockerRegistry = args.getDockerRegistry();

    // Credentials come from overrides or the license. When neither provides them, a placeholder
    // user:password string is used, a warning is logged, and the command is still launched.
    String paywallUserInfo = paywallHelper.getCredentialsFromOverridesOrLicense(cmfEM);
    if (paywallUserInfo == null) {
      paywallUserInfo = "<insertUsernameHere>:<insertPasswordHere>";
      LOG.warn("Unable to generate paywall credentials. Auto authentication may be disabled," +
          "or a valid Cloudera Manager license is not configured.");
    }

    String oldManifestContent = null;
    String oldValuesYaml = null;
    String controlPlaneUuid = args.getControlPlaneUuid();
    // Only a non-empty uuid triggers the lookup, which passes along that control plane's stored
    // manifest and values.yaml; otherwise both stay null.
    if (controlPlaneUuid != null && !StringUtils.isEmpty(controlPlaneUuid)) {
      DbControlPlane cp = cmfEM.findControlPlaneByUuid(controlPlaneUuid);
      Preconditions.checkArgument(cp != null, String.format("No control plane with uuid '%s'", controlPlaneUuid));

      oldManifestContent = cp.getManifest();
      oldValuesYaml = cp.getValuesYaml();
    }
    GenerateCopyDockerArgs cmdArgs = GenerateCopyDockerArgs.of(remoteRepoUrl, dockerRegistry, paywallUserInfo, oldValuesYaml, oldManifestContent);
    // The command is issued globally rather than against a cluster, and its API representation is
    // returned to the caller.
    return daoFactory.newCommandManager().issueGlobalCommand("GenerateCopyDockerCommand", cmdArgs);
  }

  @Override
  @TxCommit
  public ApiCommand launchInstallControlPlane(ApiInstallControlPlaneArgs args) {
    ObjectMapper mapper = new ObjectMapper(
        new YAMLFactory().enable(YAMLGenerator.Feature.MINIMIZE_QUOTES));

    CertManagerDao certManagerDao = daoFactory.newCertManagerDao();
    // Takes the entity manager bound to the current transaction, which is used below to read the
    // SCM configuration provider.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // Read input values.yaml and add truststore information
    try {
      // The YAML must parse to a mapping at its root, because the result is cast to ObjectNode.
      // Each section below is created when absent and otherwise updated in place, so caller keys
      // that are not overwritten survive.
      ObjectNode tree = (ObjectNode) mapper.readTree(args.getValuesYaml());

      ObjectNode otherNode = (ObjectNode) tree.get("Other");
      if (otherNode == null) {
        otherNode = mapper.createObjectNode();
        tree.set("Other", otherNode);
      }

      // Add truststore
      String trustStoreJKS = Base64.getEncoder().encodeToString(certManagerDao.getTruststore("JKS"));
      // Both truststore formats are Base64-encoded so the binary content fits in YAML string
      // values, and the truststore password is stored under the checksum key.
      String trustStorePEM = Base64.getEncoder().encodeToString(certManagerDao.getTruststore("PEM"));
      otherNode.put("truststoreJKS", trustStoreJKS);
      otherNode.put("truststorePEM", trustStorePEM);
      otherNode.put("truststoreChecksum", certManagerDao.getTruststorePassword());

      // Add CM license
      ObjectNode cmLicenseNode = (ObjectNode) otherNode.get("cmLicense");
      // The license uuid and owner overwrite any values the caller supplied for them.
      if (cmLicenseNode == null) {
        cmLicenseNode = mapper.createObjectNode();
        otherNode.set("cmLicense", cmLicenseNode);
      }
      cmLicenseNode.put("uuid", LicenseData.getLicense().getUUID().toString());
      cmLicenseNode.put("owner", LicenseData.getLicense().getName());

      // Add LDAP config
      ObjectNode externalAuthNode = (ObjectNode) tree.get("ExternalAuth");
      if (externalAuthNode == null) {
        externalAuthNode = mapper.createObjectNode();
        tree.set("ExternalAuth", externalAuthNode);
      }

      DbConfigContainerConfigProvider cp = cmfEM.getScmConfigProvider();
      // The auth type is stored as its enum constant name directly under ExternalAuth.Type, while
      // each LDAP setting is copied unchanged from the SCM configuration into ExternalAuth.Config.
      String ldapType =  ScmHandler.getScmConfigValue(ScmParams.EXTERNAL_AUTH_TYPE, cp).name();
      String ldapUrl =  ScmHandler.getScmConfigValue(ScmParams.LDAP_URL, cp);
      String ldapBindDn =  ScmHandler.getScmConfigValue(ScmParams.LDAP_BIND_DN, cp);
      String ldapBindPw =  ScmHandler.getScmConfigValue(ScmParams.LDAP_BIND_PW, cp);
      String ldapUserSearchBase =  ScmHandler.getScmConfigValue(ScmParams.LDAP_USER_SEARCH_BASE, cp);
      String ldapUserSearchFilter =  ScmHandler.getScmConfigValue(ScmParams.LDAP_USER_SEARCH_FILTER, cp);
      String ldapGroupSearchBase =  ScmHandler.getScmConfigValue(ScmParams.LDAP_GROUP_SEARCH_BASE, cp);
      String ldapGroupSearchFilter =  ScmHandler.getScmConfigValue(ScmParams.LDAP_GROUP_SEARCH_FILTER, cp);

      ObjectNode externalAuthConfigNode = (ObjectNode) externalAuthNode.get("Config");
      if (externalAuthConfigNode == null) {
        externalAuthConfigNode = mapper.createObjectNode();
        externalAuthNode.set("Config", externalAuthConfigNode);
      }
      externalAuthNode.put("Type", ldapType);
      externalAuthConfigNode.put("ldap_url", ldapUrl);
      externalAuthConfigNode.put("ldap_bind_dn", ldapBindDn);
      externalAuthConfigNode.put("ldap_bind_pw", ldapBindPw);
      externalAuthConfigNode.put("ldap_user_search_base", ldapUserSearchBase);
      externalAuthConfigNode.put("ldap_user_search_filter", ldapUserSearchFilter);
      externalAuthConfigNode.put("ldap_group_search_base", ldapGroupSearchBase);
      externalAuthConfigNode.put("ldap_group_search_filter", ldapGroupSearchFilter);

      // The enriched tree replaces the caller's values.yaml on the args object before it is
      // wrapped, so the command receives the enriched version.
      args.setValuesYaml(mapper.writeValueAsString(tree));
    } catch (IOException ex) {
      // Any parse or serialization failure aborts the launch as an unchecked exception, so no
      // command is issued.
      throw new RuntimeException("Failed to add the truststore information to the input values.yaml");
    }
    InstallControlPlaneArgs cmdArgs = InstallControlPlaneArgs.of(args);
    return daoFactory.newCommandManager().issueGlobalCommand("InstallControlPlaneCommand", cmdArgs);
  }
}
