package com.wellerix.cmf.command;

import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Arguments to installing agents on hosts.
 */
public class InstallCommandArgs extends SshCmdArgs {
  /**
   * Holds the agent user mode; ROOT is the only value.
   */
  public static enum AgentUserMode {
    ROOT; // Run SCM agents as root

    /**
     * Unknown or differently cased names give null. A null argument throws NullPointerException,
     * which is not caught.
     */
    public static AgentUserMode fromString(String s) {
      try {
        return AgentUserMode.valueOf(s);
      } catch (IllegalArgumentException ilae) {
        // Unknown values map to null instead of throwing
        return null;
      }
    }
  }

  public static enum JavaInstallStrategy {
    // Install the JDK that comes bundled with
    // the parcel or package repository
    AUTO,

    // Install the *server* default JDK provided in OS package repositories.
    OS_PROVIDED_JDK,

    // Do nothing - a supported JDK is installed manually.
    NONE;

    /**
     * Same lookup as AgentUserMode.fromString: unknown names give null, and a null argument
     * throws.
     */
    public static JavaInstallStrategy fromString(String s) {
      try {
        return JavaInstallStrategy.valueOf(s);
      } catch (IllegalArgumentException ilae) {
        // Unknown values map to null instead of throwing
        return null;
      }
    }
  }

  /**
   * This is a static field and not final, so changing it affects every instance created afterward
   * and every later setParallelInstallCount(null).
   */
  protected static int DEFAULT_PARALLEL_INSTALL_COUNT = 10;

  // Size of the thread pool that install commands use.
  protected int parallelInstallCount = DEFAULT_PARALLEL_INSTALL_COUNT;

  // CM repository URL
  protected String cmRepoUrl;

  // (OPTIONAL) If set, we'll use the public GPG key at this URL to verify
  // the signature on packages pulled in from cmRepoUrl.
  protected String gpgKeyCustomUrl;

  // (OPTIONAL) A base64 encoded zip file. It contains zero, one, or more armored gpg keys.
  protected String gpgKeyOverrideBundle;

  /*
   * Deprecated; always false.
   */
  protected boolean unlimitedJCE;

  /*
   * The JavaInstallStrategy to use
   */
  protected JavaInstallStrategy javaInstallStrategy;

  /**
   * How to run the SCM Agent
   */
  protected AgentUserMode agentUserMode;

  /**
   * Used to pick a package repository when cdhRepoUrl is not set.
   */
  protected long cdhVersion;

  /*
   * Id of the CDH release to install. If set, this will only actually install a package. If
   * not set, it will install a parcel.
   */
  protected String cdhRelease;

  // Optional url to pull packages from. If not set, this is determined by setting cdhVersion
  protected String cdhRepoUrl;

  // command to execute for making auto-TLS certificates on each host
  protected String buildCertCommand;

  /**
   * SSL certificate hostname for the host we install on. If null, use the hostname from the
   * host installation arguments.
   */
  protected String sslCertHostname;

  /**
   * ID of the associated request within SSM.
   */
  protected long reqId;

  /**
   * should the hosts skip the package installation
   */
  protected boolean skipPackageInstall;

  /**
   * should the hosts skip pushing cloudera config (used for CSDs)
   */
  protected boolean skipCloudConfig;

  /**
   * Proxy protocol to use for parcel/package downloads
   */
  protected ScmParams.ParcelProxyProtocol proxyProtocol;

  /**
   * Proxy server name/ip to use for parcel/package downloads
   */
  protected String proxyServer;

  /**
   * Proxy port to use for parcel/package downloads
   */
  protected long proxyPort;

  /**
   * Proxy username to use for parcel/package downloads
   */
  protected String proxyUserName;

  /**
   * Proxy password to use for parcel/package downloads
   */
  protected String proxyPassword;

  /**
   * Root certificate where all auto TLS derive trust
   */
  protected byte[] cmca;

  /**
   * (Optional) Map from host name to root certificate to install under /etc/cloudera-scm-agent
   * For FQDNs matching the key of this map, we will use the certificate specified
   * in the value of the map
   */
  protected Map<String, byte[]> hostCerts;

  /* Optional custom truststore for the agent (JKS type) and its password. */
  protected String customTruststorePath;
  protected String customTruststorePassword;

  /**
   * Shallow copy: cmca, hostCerts and jnConfigs-style mutable values are shared with other, not
   * duplicated. unlimitedJCE is always reset to false.
   */
  public InstallCommandArgs(InstallCommandArgs other) {
    super(other);
    parallelInstallCount = other.parallelInstallCount;
    cmRepoUrl = other.cmRepoUrl;
    gpgKeyCustomUrl = other.gpgKeyCustomUrl;
    gpgKeyOverrideBundle = other.gpgKeyOverrideBundle;
    unlimitedJCE = false; // This argument has been deprecated
    javaInstallStrategy = other.javaInstallStrategy;
    agentUserMode = other.agentUserMode;
    cdhVersion = other.cdhVersion;
    cdhRelease = other.cdhRelease;
    cdhRepoUrl = other.cdhRepoUrl;
    buildCertCommand = other.buildCertCommand;
    sslCertHostname = other.sslCertHostname;
    reqId = other.reqId;
    skipPackageInstall = other.skipPackageInstall;
    skipCloudConfig = other.skipCloudConfig;
    proxyProtocol = other.proxyProtocol;
    proxyServer = other.proxyServer;
    proxyPort = other.proxyPort;
    proxyUserName = other.proxyUserName;
    proxyPassword = other.proxyPassword;
    cmca = other.cmca;
    hostCerts = other.hostCerts;
    customTruststorePath = other.customTruststorePath;
    customTruststorePassword = other.customTruststorePassword;
  }

  public InstallCommandArgs() {
    super();
  }

  /**
   * Secrets and certificate material are shown only as present or absent, so this string can be
   * logged.
   */
  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    // Don't log the gpgKeyOverrideBundle - it might be large
    boolean isGpgKeyOverrideBundlePresent = !StringUtils.isBlank(gpgKeyOverrideBundle);
    return super.toStringHelper()
        .add("parallelInstallCount", parallelInstallCount)
        .add("cmRepoUrl", cmRepoUrl)
        .add("gpgKeyCustomUrl", gpgKeyCustomUrl)
        .add("gpgKeyOverrideBundle", isGpgKeyOverrideBundlePresent ? "<present>" : "<none>")
        .add("unlimitedJCE", unlimitedJCE)
        .add("javaInstallStrategy", javaInstallStrategy)
        .add("agentUserMode", agentUserMode)
        .add("cdhVersion", cdhVersion)
        .add("cdhRelease", cdhRelease)
        .add("cdhRepoUrl", cdhRepoUrl)
        .add("buildCertCommand", buildCertCommand)
        .add("sslCertHostname", sslCertHostname)
        .add("reqId", reqId)
        .add("skipPackageInstall", skipPackageInstall)
        .add("skipCloudConfig", skipCloudConfig)
        .add("proxyProtocol", proxyProtocol)
        .add("proxyServer", proxyServer)
        .add("proxyPort", proxyPort)
        .add("proxyUserName", proxyUserName)
        .add("proxyPassword", "REDACTED")
        .add("cmca", (cmca == null) ? "<none>" : "REDACTED")
        .add("hostCerts", (hostCerts == null) ? "<none>" : "REDACTED")
        .add("customTrustStorePath", customTruststorePath)
        .add("customTrustStorePassword", (customTruststorePassword == null) ? "<none>" : "REDACTED");
  }

  /**
   * cmca is a byte array, and Objects.equal compares arrays by identity, so two copies with the
   * same bytes are not equal. Byte arrays held in hostCerts are compared the same way.
   */
  @Override
  public boolean equals(Object o) {
    // The superclass check runs first and must itself reject objects of other types.
    if (!super.equals(o)) {
      return false;
    }

    if (o instanceof InstallCommandArgs) {
      InstallCommandArgs that = (InstallCommandArgs)o;
      return Objects.equal(parallelInstallCount, that.getParallelInstallCount())
          && Objects.equal(cmRepoUrl, that.getCmRepoUrl())
          && Objects.equal(gpgKeyCustomUrl, that.getGpgKeyCustomUrl())
          && Objects.equal(gpgKeyOverrideBundle, that.getGpgKeyOverrideBundle())
          && Objects.equal(unlimitedJCE, that.isUnlimitedJCE())
          && Objects.equal(javaInstallStrategy, that.getJavaInstallStrategy())
          && Objects.equal(agentUserMode, that.getAgentUserMode())
          && Objects.equal(cdhVersion, that.getCdhVersion())
          && Objects.equal(cdhRelease, that.getCdhRelease())
          && Objects.equal(cdhRepoUrl, that.getCdhRepoUrl())
          && Objects.equal(buildCertCommand, that.getBuildCertCommand())
          && Objects.equal(sslCertHostname, that.getSSLCertHostname())
          && Objects.equal(reqId, that.reqId)
          && Objects.equal(skipPackageInstall, that.skipPackageInstall)
          && Objects.equal(skipCloudConfig, that.skipCloudConfig)
          && Objects.equal(proxyProtocol, that.proxyProtocol)
          && Objects.equal(proxyServer, that.proxyServer)
          && Objects.equal(proxyPort, that.proxyPort)
          && Objects.equal(proxyUserName, that.proxyUserName)
          && Objects.equal(proxyPassword, that.proxyPassword)
          && Objects.equal(cmca, that.cmca)
          && Objects.equal(hostCerts, that.hostCerts)
          && Objects.equal(customTruststorePath, that.customTruststorePath)
          && Objects.equal(customTruststorePassword, that.customTruststorePassword);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal objects get equal hashes. Array fields hash by
    // identity, which matches how equals treats them.
    return Objects.hashCode(
         super.hashCode(),
         parallelInstallCount,
         cmRepoUrl,
         gpgKeyCustomUrl,
         unlimitedJCE,
         javaInstallStrategy,
         agentUserMode,
         cdhVersion,
         cdhRelease,
         cdhRepoUrl,
         buildCertCommand,
         sslCertHostname,
         reqId,
         skipPackageInstall,
         skipCloudConfig,
         gpgKeyOverrideBundle,
         proxyProtocol,
         proxyServer,
         proxyPort,
         proxyUserName,
         proxyPassword,
         cmca,
         hostCerts,
         customTruststorePath,
         customTruststorePassword);
  }

  public int getParallelInstallCount() {
    return parallelInstallCount;
  }

  /**
   * A null argument falls back to DEFAULT_PARALLEL_INSTALL_COUNT. Any other value is stored as
   * given, with no range check.
   */
  public void setParallelInstallCount(Integer parallelInstallCount) {
    if (null == parallelInstallCount) {
      this.parallelInstallCount = DEFAULT_PARALLEL_INSTALL_COUNT;
    } else {
      this.parallelInstallCount = parallelInstallCount.intValue();
    }
  }

  public void setCmRepoUrl(String cmRepoUrl) {
    this.cmRepoUrl = cmRepoUrl;
  }

  public String getCmRepoUrl() {
    return this.cmRepoUrl;
  }

  public String getGpgKeyCustomUrl() {
    return gpgKeyCustomUrl;
  }

  public void setGpgKeyCustomUrl(String gpgKeyCustomUrl) {
    this.gpgKeyCustomUrl = gpgKeyCustomUrl;
  }

  public String getGpgKeyOverrideBundle() {
    return gpgKeyOverrideBundle;
  }

  public void setGpgKeyOverrideBundle(String gpgKeyOverrideBundle) {
    this.gpgKeyOverrideBundle = gpgKeyOverrideBundle;
  }

  public boolean isUnlimitedJCE() {
    return unlimitedJCE;
  }

  /**
   * The argument is ignored; the field always stays false.
   */
  public void setUnlimitedJCE(boolean unlimitedJCE) {
    // DEPRECATED
    this.unlimitedJCE = false;
  }

  public JavaInstallStrategy getJavaInstallStrategy() {
    return javaInstallStrategy;
  }

  /**
   * A null value is stored as given, including the null that fromString returns for unknown names.
   */
  public void setJavaInstallStrategy(JavaInstallStrategy installJDKs) {
    this.javaInstallStrategy = installJDKs;
  }

  public AgentUserMode getAgentUserMode() {
    return agentUserMode;
  }

  public void setAgentUserMode(AgentUserMode agentUserMode) {
    this.agentUserMode = agentUserMode;
  }

  public void setCdhVersion(long cdhVersion) {
    this.cdhVersion = cdhVersion;
  }

  public long getCdhVersion() {
    return cdhVersion;
  }

  public void setCdhRelease(String cdhRelease) {
    this.cdhRelease = cdhRelease;
  }

  public String getCdhRelease() {
    return cdhRelease;
  }

  public void setCdhRepoUrl(String cdhRepoUrl) {
    this.cdhRepoUrl = cdhRepoUrl;
  }

  public String getCdhRepoUrl() {
    return cdhRepoUrl;
  }

  public void setBuildCertCommand(String buildCertCommand) {
    this.buildCertCommand = buildCertCommand;
  }

  public String getBuildCertCommand() {
    return buildCertCommand;
  }

  /**
   * Set the SSL certificate hostname to use when installing agents.
   * @param hostname the hostname to use in the SSL certificate.
   */
  public void setSSLCertHostname(String hostname) {
    sslCertHostname = hostname;
  }

  /**
   * Get the SSL certificate hostname to use when installing agents.
   */
  public String getSSLCertHostname() {
    return sslCertHostname;
  }

  public void setReqId(long reqId) {
    this.reqId = reqId;
  }

  /**
   * Get the request id for tracking.
   */
  public long getReqId() {
    return reqId;
  }

  public void setSkipPackageInstall(boolean skipPackageInstall) {
    this.skipPackageInstall = skipPackageInstall;
  }

  public boolean isSkipPackageInstall() {
    return skipPackageInstall;
  }

  public void setSkipCloudConfig(boolean skipCloudConfig) {
    this.skipCloudConfig = skipCloudConfig;
  }

  public boolean isSkipCloudConfig() { return skipCloudConfig; }


  public ScmParams.ParcelProxyProtocol getProxyProtocol() {
    return proxyProtocol;
  }

  public void setProxyProtocol(ScmParams.ParcelProxyProtocol proxyProtocol) {
    this.proxyProtocol = proxyProtocol;
  }

  public String getProxyServer() {
    return proxyServer;
  }

  public void setProxyServer(String proxyServer) {
    this.proxyServer = proxyServer;
  }

  public long getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(long proxyPort) {
    this.proxyPort = proxyPort;
  }

  public String getProxyUserName() {
    return proxyUserName;
  }

  public void setProxyUserName(String proxyUserName) {
    this.proxyUserName = proxyUserName;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  public String getCustomTruststorePath() { return customTruststorePath; }
  public void setCustomTruststorePath(String customTruststorePath) {
    this.customTruststorePath = customTruststorePath;
  }

  public String getCustomTruststorePassword() { return customTruststorePassword; }
  public void setCustomTruststorePassword(String customTruststorePassword) {
    this.customTruststorePassword = customTruststorePassword;
  }

  /**
   * Returns the stored array itself, so changes made by the caller are visible here.
   */
  public byte[] getCmca() { return cmca; }

  public void setCmca(byte[] cmca) {
    this.cmca = cmca;
  }

  public Map<String, byte[]> getHostCerts() { return hostCerts; }

  /**
   * Stores the given map without copying it.
   */
  public void setHostCerts(Map<String, byte[]> v) {
    this.hostCerts = v;
  }
}
