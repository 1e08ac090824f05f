package com.wellerix.cmf.security.components;

import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.Environment;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Utilities for the generation of principals, principal related configurations,
 * and keytabs.
 */
@Component
@Scope("singleton")
public class SecurityUtils {

  private static final Logger LOG = LoggerFactory.getLogger(SecurityUtils.class);

  /**
   * The name of the script file in bin that generates tgts.
   */
  @VisibleForTesting
  public static final String TGTGEN_FILE_NAME = "gen_tgt.sh";

  /**
   * Some useful related constants.
   */
  public static final String KRB5_CONF_ENV = "KRB5_CONFIG";
  /**
   * The JVM property is checked only when the KRB5_CONFIG environment variable is unset, and then
   * /etc/krb5.conf is the default.
   */
  public static final String KRB5_CONF_JVM = "java.security.krb5.conf";
  public static final String KRB5_CONF_DEFAULT = "/etc/krb5.conf";
  public static final String HADOOP_HOST_WILDCARD = "_HOST";

  private static final String SCM_KEYTAB_FILENAME =  Environment.getConfDir() + "/scm.keytab";

  /**
   * Return the KRB5 conf file from the environment variable or JVM properties.
   */
  private static String getKrb5ConfFromEnv() {
    return System.getenv(KRB5_CONF_ENV) != null ?
            System.getenv(KRB5_CONF_ENV)
            : System.getProperty(KRB5_CONF_JVM, KRB5_CONF_DEFAULT);
  }

  /**
   * Get the principal for a role.
   *
   * @param sdp the {@code ServiceDataProvider}
   * @param role the {@code DbRole}
   * @return the principal string, or null if the service does not require
   * credentials
   */
  public String getRolePrincipal(
          ServiceDataProvider sdp, CmfEntityManager em, DbRole role) {
    ServiceHandler sh
        = sdp.getServiceHandlerRegistry().get(role.getService());

    // Services that need no credentials yield null rather than an error. Callers such as
    // getCredentialsForRole turn that null into an exception.
    if (sh.requiresCredentials(em, role.getService())) {
      RoleHandler rh = sh.getRoleHandler(role.getRoleType());
      String rolePrincipal = rh.getRequiredPrincipals(role, null)
        .get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL);
      return Preconditions.checkNotNull(rolePrincipal);
    }
    return null;
  }

  /**
   * Get the realm from a principal.
   *
   * @throws java.lang.IllegalArgumentException if the principal does not
   * fit expected patterns
   */
  public String getRealmFromPrincipal(String principal) {
    int idx = principal.lastIndexOf('@');
    // A principal with no '@', or one ending in '@' such as "user@", has no realm to return.
    if (idx == -1 || idx == principal.length() - 1) {
      throw new IllegalArgumentException(
              String.format("Principal '%s' does not specify a realm", principal));
    }

    return principal.substring(idx + 1);
  }

  /**
   * Get the user name from a principal.
   *
   * @throws java.lang.IllegalArgumentException if the principal does not
   * fit expected patterns
   */
  public String getUserFromPrincipal(String principal) {
    int idx = principal.indexOf('/');
    // idx 0 means a leading '/'. A principal with no '/' at all, such as "user@REALM", is also
    // rejected here, so only service-style "name/host@REALM" principals pass.
    if (idx <= 0) {
      throw new IllegalArgumentException(String.format(
              "Malformed principal '%s'", principal));
    }

    return principal.substring(0, idx);
  }

  /**
   * Get the credentials for a role
   *
   * @throws RuntimeException if the credentials cannot be determined
   */
  public KerberosCredentials getCredentialsForRole(
          ServiceDataProvider sdp, CmfEntityManager cmfEntityManager, DbRole role) {
    String principal = this.getRolePrincipal(sdp, cmfEntityManager, role);

    if (principal == null) {
      throw new IllegalArgumentException(String.format(
              "Could not find a principal for role %s in service %s.",
              role.getName(), role.getService().getName()));
    }
    if (role.getMergedKeytab() == null) {
      throw new IllegalArgumentException(String.format(
              "Could not find the keytab for role %s in service %s.",
              role.getName(), role.getService().getName()));
    }
    byte[] tgt;
    try {
      tgt = generateTgt(principal, role.getMergedKeytab());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return new KerberosCredentials(principal, tgt);
  }

  /**
   * Get the credentials for replication
   *
   * @return the credentials, or null if they cannot be determined
   */
  public KerberosCredentials getCredentialsFromReplicationConfig(ServiceDataProvider sdp) {

    KerberosCredentials creds = new KerberosCredentials();
    String principalName = ReplicationUtils.getCustomPrincipalName(sdp.getScmParamTrackerStore());

    if (principalName == null) {
      LOG.debug("getCredentialsFromReplicationConfig failed: "
          + "Custom principal name not defined in ScmParams");
      return null;
    }
    creds.setPrincipal(principalName);

    try {
      byte[] keytab = ReplicationUtils.getCustomKerberosKeytab(sdp.getScmParamTrackerStore());

      if (keytab == null) {
        LOG.debug("getCredentialsFromReplicationConfig failed: "
            + "Custom kerberos keytab not defined in ScmParams");
        return null;
      }

      // Replication credentials need both a custom principal and a keytab. Either one missing
      // gives null, not a partial result.
      creds.setTgt(generateTgt(principalName, keytab));

    } catch (IOException e) {
      LOG.error("Failed to generate keytab from ScmParams", e);
      return null;
    } catch (InterruptedException e) {
      LOG.error("Failed to generate keytab from ScmParams", e);
      return null;
    }
    return creds;
  }

  /**
   * Returns the directory to create temporary directories into when generating
   * TGTs.
   */
  @VisibleForTesting
  String getRunKeytabDir() {
    return Environment.getRunKeytabDir();
  }

  /**
   * Generates a TGT for a principal using the keytab.
   *
   * @param principal the principal name
   * @param keytab the keytab
   * @return the bytes for the TGT file
   */
  private byte[] generateTgt(String principal, byte[] keytab)
          throws IOException, InterruptedException {
    File tmpDir = null;
    try {
      // Generate a random temporary directory to host the keytab
      tmpDir = SecurityUtil.createTempDir(getRunKeytabDir());
      // Permissions are tightened before any secret is written, so the keytab never sits in a
      // directory others can read.
      setOwnerOnlyReadWrite(tmpDir);

      // Write out the keytab
      File keytabFile = new File(tmpDir, "input.keytab");
      // createNewFile must create a fresh file so that the permissions below apply to a file this
      // call owns before the keytab bytes go in.
      Preconditions.checkState(keytabFile.createNewFile(), "Cannot create new file at " + keytabFile.getAbsolutePath());
      setOwnerOnlyReadWrite(keytabFile);

      FileUtils.writeByteArrayToFile(keytabFile, keytab);

      // Generate a spot for the TGT file
      File tgtFile = new File(tmpDir, "output.tgt");

      // Run the TGT generation script
      List<String> args = new ArrayList<>();
      File scriptFile = Preconditions.checkNotNull(getScriptFile(
              SecurityUtils.TGTGEN_FILE_NAME), "Tgt generation script not found!");
      args.add(scriptFile.getAbsolutePath());
      args.add(tgtFile.getAbsolutePath());
      args.add(principal);
      args.add(keytabFile.getAbsolutePath());

      CommandRunner.CommandResult result = runCommand(args);
      // A nonzero exit fails with stderr in the message. The TGT file is only read after this
      // check, so a partial output is never returned.
      if (result.retcode != 0) {
        throw new IOException(String.format(
                "Tgt generation for principal '%s' failed with exit code '%d' and output of <<\n%s\n>>",
                principal, result.retcode, result.stderr));
      }

      // Important: delay reading the file to when after the error is
      // confirmed to not be true.
      if (!(tgtFile.exists() && tgtFile.canRead())) {
        throw new IOException("Cannot access generated tgt file "
                + tgtFile.getAbsolutePath());
      }

      return Files.toByteArray(tgtFile);
    } finally {
      // The whole temporary directory, including the keytab copy and the TGT, is always deleted,
      // even when generation fails.
      if (tmpDir != null) {
        FileUtils.deleteDirectory(tmpDir);
      }

    }
  }

  /**
   * Runs the command through {@link CommandRunner#run(java.util.List)}.
   *
   * @param command list of the command
   * @return CommandResult that has the result
   * @throws IOException if a low level IO error occurs
   */
  @VisibleForTesting
  public CommandRunner.CommandResult runCommand(List<String> command) throws IOException {
    return CommandRunner.run(command);
  }

  /**
   * Looks for a file in the bin directory, and if it does not exist, creates
   * a temporary file with that content.
   *
   * @param name the name of the script
   * @return a file pointing to the script
   * @throws IOException
   */
  public File getScriptFile(String name) throws IOException {
    File binDir = new File(new File(Environment.getHomeDir()), "bin");
    File file = new File(binDir, name);
    // A script in bin is used only if it is executable. Otherwise the bundled copy is written to a
    // temp file that is deleted when the JVM exits.
    if (file.canExecute()) {
      return file;
    }

    file = createTempFile("cmf_script_", name);
    file.deleteOnExit();
    copyScriptFromResource(file, name);
    return file;
  }

  /**
   * Copies a script from the bundled resources
   *
   * @param file the file to contain the resource
   * @param endName the name of the resource file
   * @throws IOException
   */
  private void copyScriptFromResource(File file, String endName)
          throws IOException {
    InputStream is
            = SecurityUtils.class.getResourceAsStream("/com/wellerix/cmf/security/" + endName);
    if (is == null) { // should not happen
      throw new IOException("Could not open script file: " + endName);
    }
    FileUtils.copyInputStreamToFile(is, file);
    // This makes the copied script executable by its owner only.
    file.setExecutable(true, true);
  }

  /**
   * Create a temporary file. Try to make the file in the run directory,
   * but if the file cannot be created there, revert to
   * the system temp file.
   *
   * @param prefix the Prefix for the file. Must be at least 3 characters long.
   * @param suffix the suffix for the file name.
   * @return A tempfile
   * @throws IOException if I/O error occurs
   */
  public File createTempFile(String prefix, String suffix) throws IOException {
    File runDir = new File(Environment.getRunDir());
    try {
      return File.createTempFile(prefix, suffix, runDir);
    } catch (IOException e) {
      // The fallback to the system temp directory covers a run directory that is missing or not
      // writable.
      return File.createTempFile(prefix, suffix);
    }
  }

  /**
   * Restrict to file read/writable to only owner and fail if the permission cannot be set.
   * Directories are also allowed to be executable.
   * @param f the file to modify
   */
  public void setOwnerOnlyReadWrite(File f) {
    // Each permission is first cleared for everyone and then granted to the owner, in order. Any
    // setter returning false makes the whole check fail, and the method throws.
    if (f.setReadable(false, false) && f.setReadable(true) &&
        f.setWritable(false, false) && f.setWritable(true) &&
        f.setExecutable(false, false)) {
      if (!f.isDirectory()) {
        return;
      }
      // Directories need owner execute so files inside them can be opened, while regular files
      // stay non-executable.
      if (f.setExecutable(true)) {
        return;
      }
    }
    throw new IllegalArgumentException("Cannot change permissions for " + f.getAbsolutePath());
  }

  /**
   * Run the code <code>runnable</code> with a file that contains the current
   * krb5.conf file and pass the file path to the runnable.
   * The krb5.conf file should only exist during the call to the runnable.
   *
   * @param runnable the method to run
   * @return the result of the runnable
   */
  public <T> T runWithGenerateKrb5Conf(ServiceDataProvider sdp, RunnableWithKrb5Conf<T> runnable) throws Exception {
    // When Kerberos config is managed, krb5.conf is built from the client config into a temp file.
    // Otherwise the path comes from the environment or JVM and is never deleted.
    final boolean krb5ConfManaged = sdp.getScmParamTrackerStore().get(ScmParams.KRB_MANAGE_KRB5_CONF).booleanValue();
    String krb5ConfPath = null;
    File krb5Conf = null;

    if (krb5ConfManaged) {
      ClusterHandler ch = sdp.getServiceHandlerRegistry().getClusterHandlerByVersion(5L);

      CmfEntityManager em = new CmfEntityManager(sdp.getEntityManagerFactory());
      try {
        em.beginForRollbackAndReadonly();

        // The placeholder cluster only selects version 5 for config building, and the transaction
        // is read-only and rolled back.
        byte[] configBytes = ch.getClientConfigHandler()
                .buildClientConfig(new DbCluster("unused", 5L));

        // The client config is expected to hold exactly one file, the krb5.conf.
        byte[] fileData = Iterables.getOnlyElement(ZipUtil.unzipToBytes(configBytes).values());

        // The file is created before the write, so a failed write can leave it behind, because
        // deletion happens only in the later finally block.
        krb5Conf = createTempFile("krb5", ".conf");
        krb5ConfPath = krb5Conf.getAbsolutePath();

        FileOutputStream out = new FileOutputStream(krb5Conf);
        out.write(fileData);
        out.flush();
        out.close();
      } catch (ConfigGenException e) {
        throw new RuntimeException(e);
      } finally {
        em.close();
      }
    } else {
      krb5ConfPath = getKrb5ConfFromEnv();
    }

    try {
      return runnable.run(krb5ConfPath);
    } finally {
      // The generated file exists only for the duration of runnable.run, as the contract states.
      if (krb5ConfManaged) {
        FileUtils.deleteQuietly(krb5Conf);
      }
    }
  }

  public interface RunnableWithKrb5Conf<T> {
    T run(String krb5ConfPath) throws Exception;
  }

  public static Validator getSecureWebUIValidator(ServiceDataProvider serviceDataProvider) {
    return getSecureWebUIValidator(serviceDataProvider, SecurityParams.SECURE_WEB_UI);
  }

  public static Validator getSecureWebUIValidator(ServiceDataProvider serviceDataProvider,
                                                  final BooleanParamSpec secureWebUiParamSpec) {
    return ConditionalErrorParamSpecValidator.builder(serviceDataProvider,
                                                      secureWebUiParamSpec,
                                                      secureWebUiParamSpec.getTemplateName(),
                                                      "message.security.secure_web_ui_disabled_warning")
      .condition(ConditionalEvaluator.and(
            ConditionalEvaluator.kerberos(),
            ConditionalEvaluator.paramEvaluatesToValue(secureWebUiParamSpec, false)))
      .warnOnly()
      .build();
  }

  /**
   * Get the HTTP principal for the Cloudera Manager host.
   */
  public static String getScmHttpPrincipal(ServiceDataProvider sdp) throws UnknownHostException {
    final String cmHost;
    if (Constants.SCM_HA_MODE) {
      final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      final URL cmHostUrl;
      // When no entity manager is bound to this thread, a short-lived read-only one is opened and
      // closed here.
      if (em == null) {
        try (CmfEntityManager newEm = new CmfEntityManager(sdp.getEntityManagerFactory())) {
          newEm.beginForRollbackAndReadonly();
          cmHostUrl = CMURLEvaluator.getCmUrl(newEm);
        } catch (MalformedURLException e) {
          // A malformed CM URL is reported as UnknownHostException so callers handle one failure
          // type.
          throw new UnknownHostException(e.getMessage());
        }
      } else {
        try {
          cmHostUrl = CMURLEvaluator.getCmUrl(em);
        } catch (MalformedURLException e) {
          throw new UnknownHostException(e.getMessage());
        }
      }
      cmHost = cmHostUrl.getHost();
    } else {
      // Note: getHostName() does not return the canonical host name.
      cmHost = InetAddress.getLocalHost().getCanonicalHostName();
    }
    // A null realm would produce "HTTP/host@null", since this value is formatted without a check.
    String realm = sdp.getScmParamTrackerStore().get(ScmParams.SECURITY_REALM);
    return String.format("HTTP/%s@%s", cmHost, realm);
  }

  /**
   * Get the file path to the SCM HTTP keytab
   */
  public static String getScmHttpKeytabFile(ServiceDataProvider sdp) {
    String krbAuthKeytab = sdp.getScmParamTrackerStore().get(ScmParams.KRB_AUTH_KEYTAB);
    // An empty or unset keytab parameter falls back to scm.keytab in the conf directory.
    return StringUtils.isEmpty(krbAuthKeytab) ? SCM_KEYTAB_FILENAME : krbAuthKeytab;
  }

  /**
   * Write the SCM principal keytab to file
   */
  public static void writeScmHttpKeytab(CmfEntityManager cmf, ServiceDataProvider sdp) {
    DbCredential cred = null;
    try {
      // A host lookup failure is only logged, and it then leads to the IllegalStateException below
      // because cred stays null.
      cred = cmf.findCredentialByPrincipal(SecurityUtils.getScmHttpPrincipal(sdp));
    } catch (UnknownHostException e) {
      LOG.warn("Failed to generate SCM HTTP principal: ", e);
    }
    if (cred == null) {
      throw new IllegalStateException("Could not retrieve SCM HTTP principal");
    } else {
      try {
        // This always writes to the default SCM keytab path, even when a custom keytab path
        // parameter is set.
        Path scmKeytabPath = new File(SecurityUtils.SCM_KEYTAB_FILENAME).toPath();
        // The file is deleted and recreated rather than overwritten so that the owner-only
        // permissions are set at creation.
        java.nio.file.Files.deleteIfExists(scmKeytabPath);
        Path scmKeytab = java.nio.file.Files.createFile(scmKeytabPath,
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        java.nio.file.Files.write(scmKeytab, cred.getKeytab());
        LOG.info("Wrote SCM HTTP keytab to: " + scmKeytab);
      } catch (IOException e) {
        throw new IllegalStateException("Failed to write SCM HTTP keytab:", e);
      }
    }
  }

  /**
   * get all the SCM configured principal information from scmparam.
   * Only return SCM HTTP principal for now.
   */
  public static Set<String> getScmPrincipals(ServiceDataProvider sdp) {
    Set<String> scmPrincipals = Sets.newHashSet();
    boolean krbAuthEnabled = sdp.getScmParamTrackerStore().get(ScmParams.KRB_AUTH_ENABLE);
    String krbAuthPrincipal = sdp.getScmParamTrackerStore().get(ScmParams.KRB_AUTH_PRINCIPAL);
    String krbAuthKeytab = sdp.getScmParamTrackerStore().get(ScmParams.KRB_AUTH_KEYTAB);
    // The HTTP principal is derived only when Kerberos auth is on and neither a custom principal
    // nor a keytab is configured. Otherwise the set is empty.
    if (krbAuthEnabled && StringUtils.isEmpty(krbAuthPrincipal) && StringUtils.isEmpty(krbAuthKeytab)) {
      try {
        String httpPrincipal = SecurityUtils.getScmHttpPrincipal(sdp);
        LOG.debug("Determined HTTP principal for CM host to be: " + httpPrincipal);
        scmPrincipals.add(httpPrincipal);
      } catch (UnknownHostException e) {
        LOG.warn("Failed to generate CM HTTP principal:", e);
      }
    }
    return scmPrincipals;
  }

  /**
   * Get the freeipa admin user
   * cmadmin-<first 8 characters of SCM guid>
   *
   * @param sdp serviceDataProvider to get SCM guid
   * @return the user
   */
  public static String getIpaAdminuser(ServiceDataProvider sdp) {
    // This needs a GUID of at least 8 characters, or substring throws
    // StringIndexOutOfBoundsException.
    return "cmadmin-" + sdp.getCMGuid().substring(0, 8);
  }
}
