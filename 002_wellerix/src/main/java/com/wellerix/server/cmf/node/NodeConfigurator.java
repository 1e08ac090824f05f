package com.wellerix.server.cmf.node;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.HostInstallCommandArgs;
import com.wellerix.cmf.command.InstallCommandArgs;
import com.wellerix.cmf.crypto.ClearSignedFileProcessor;
import com.wellerix.cmf.model.CmAgentInstallDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.HostInstallArgs;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.ArtifactDownloaderHelper;
import com.wellerix.server.cmf.LineAccumulator;
import com.wellerix.server.cmf.node.NodeConfiguratorProgress.ProgressState;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.InetAddresses;

import io.netty.handler.ssl.SslContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthPassword;
import net.schmizz.sshj.userauth.method.AuthPublickey;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUtils;
import net.schmizz.sshj.xfer.LocalSourceFile;
import net.schmizz.sshj.xfer.TransferListener;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Realm;
import org.asynchttpclient.Request;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.proxy.ProxyType;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSignature;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Configures an existing host to be part of the cluster.
*
* The configuration steps involve:
* - ssh into the host and auth with either a password or key-based auth
* - create a temporary directory underneath /tmp
* - scp the preparation script, the GPG key bundle, the package lists and
*  the cert tarball into the directory
* - execute the preparation script on the host
* - wait for the agent to heartbeat
*/
public class NodeConfigurator implements TransferListener, Runnable {
  protected HostInstallCommandArgs cmdArgs;
  public final static int DEFAULT_SSH_PORT = 22;
  private SSHClient ssh;
  protected String hostname;
  private InetAddress address = null;
  private boolean hostnameIsAddress;
  private long id;
  protected final ServiceDataProvider sdp;
  // Managed archive with CM's repo
  private final String cmDefaultBaseArchiveUrl;

  // Managed archive with CDH's repo
  private final String cdhDefaultBaseArchiveUrl;

  public HostInstallCommandArgs getArgs() {
    return cmdArgs;
  }

  public String getUserName() {
    return cmdArgs.getUserName();
  }

  public String getPassword() {
    return StringUtils.defaultString(cmdArgs.getPassword());
  }

  public String getPrivateKey() {
    return cmdArgs.getPrivateKey();
  }

  public String getPublicKey() {
    // The public key is optional; only the private key is passed to sshj.
    return null;
  }

  public String getPassphrase() {
    return Preconditions.checkNotNull(cmdArgs.getPassphrase());
  }

  public int getSshPort() {
    return cmdArgs.getSshPort();
  }

  public int getParallelInstallCount() {
    return cmdArgs.getParallelInstallCount();
  }

  public String getCmRepoUrl() {
    String defaultStr = cmDefaultBaseArchiveUrl + "/cm" +
      VersionData.getRelease().major() + "/";

    defaultStr = defaultStr + VersionData.getVersion();
    return StringUtils.defaultIfBlank(cmdArgs.getCmRepoUrl(), defaultStr);
  }

  public String getGpgKeyCustomUrl() {
    return cmdArgs.getGpgKeyCustomUrl();
  }

  public String getGpgKeyOverrideBundle() {
    return cmdArgs.getGpgKeyOverrideBundle();
  }

  public boolean isUnlimitedJCE() {
    return cmdArgs.isUnlimitedJCE();
  }

  public InstallCommandArgs.JavaInstallStrategy getJavaInstallStrategy() {
    return cmdArgs.getJavaInstallStrategy();
  }

  public InstallCommandArgs.AgentUserMode getAgentUserMode() {
    return cmdArgs.getAgentUserMode();
  }

  public long getCdhVersion() {
    return cmdArgs.getCdhVersion();
  }

  public String getCdhRelease() {
    return cmdArgs.getCdhRelease();
  }

  public String getCdhRepoUrl() {

    // When adding hosts to a cluster with an existing CDH installation,
    // no CDH repo is passed to the script.
    if (cmdArgs.getExisting()) {
      return null;
    }
    // With a CDH release given, fall back to the default archive for that
    // release when no repo URL was requested.
    if (!StringUtils.isBlank(getCdhRelease()) && !getCdhRelease().startsWith("NONE")) {
      String defaultStr = cdhDefaultBaseArchiveUrl;
      Release cdhRelease = Release.parse("CDH", getCdhRelease());
      defaultStr =
          defaultStr + String.format("/cdh%d", cdhRelease.major());
      if (cdhRelease.major() >= 6) {
        defaultStr = defaultStr + "/" + getCdhRelease();
      }

      return StringUtils.defaultIfBlank(cmdArgs.getCdhRepoUrl(), defaultStr);
    } else {
      return cmdArgs.getCdhRepoUrl();
    }
  }

  public String getBuildCertCommand() {
    return cmdArgs.getBuildCertCommand();
  }

  public String getSSLCertHostname() {
    return cmdArgs.getSSLCertHostname();
  }

  public boolean isSkipPackageInstall() {
    return cmdArgs.isSkipPackageInstall();
  }

  public boolean isSkipCloudConfig() {
    return cmdArgs.isSkipCloudConfig();
  }
  /**
   * True when the install should be aborted. File transfers are stopped and
   * the running script is signaled to abort.
   */
  private boolean aborted = false;

  private boolean rollback = false;

  private String remotePath;

  private LineAccumulator accumulator = new LineAccumulator();

  private int nextLine = 0;

  private final NodeConfiguratorProgress progress;

  /** Base name of the script */
  private static final String SCRIPT_BASE_NAME = "scm_prepare_node";

  /** File name of the remote script. */
  private static final String SCRIPT_NAME = SCRIPT_BASE_NAME + ".sh";

  /** File name of the custom listing of packages. */
  private static final String PACKAGES_NAME = "packages.scm";

  /** File name listing the packages that are always installed. */
  private static final String ALWAYS_INSTALL_NAME = "always_install.scm";

  /** File name of the cert tarball. */
  private static final String CERT_TAR_FILE = "cert.tar";

  /** File name listing the packages to install on x86_64 machines. */
  private static final String X86_64_NAME = "x86_64_packages.scm";

  /** The timeout when signaling the server to abort. */
  private static final int SIGNAL_TIMEOUT_SECS = 10;

  /**
   * How long to wait, in seconds, for the script to finish after it was
   * signaled to abort or roll back.
   */
  private static final int ABORT_TIMEOUT_ROLLBACK_SECS = 3600;

  /** How many times to check whether the host has heartbeated. */
  private static final int MAX_WAIT_HEARTBEAT = 60;

  /** The interval between successive checks of heartbeat. */
  private static final long WAIT_HEARTBEAT_INTERVAL = TimeUnit.SECONDS.toMillis(1);

  /**
   * Since we connect to two servers (CM one and the one we are configuring)
   * and NTP keeps adjusting clocks, it is possible that we might think that
   * we have waited enough when in fact we have one or two second slack left.
   * We account for that by looking back in time by this many seconds.
   */
  private static final long HEARTBEAT_BACKWARD_ALLOWANCE = TimeUnit.SECONDS.toMillis(5);

  /**
   * Time in seconds between sending keepalive packets to the host from CMF
   * for the running NodeConfigurator tasks. This updates the TCP session between
   * CMF and the host so that the connection does not time out.
   */
  private static final int SSH_KEEPALIVE_INTERVAL_SECS = Integer.getInteger(
      "com.wellerix.server.cmf.node.NodeConfigurator.SSH_KEEPALIVE_INTERVAL_SECS", 15);

  @VisibleForTesting
  public static final class VerifyResult {
    private final Date creationTime;
    private final byte[] contents;
    public VerifyResult(Date creationTime, byte[] contents) {
      this.creationTime = creationTime;
      this.contents = contents;
    }
    public Date getCreationTime() {
      return creationTime;
    }
    public byte[] getContents() {
      return contents;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(NodeConfigurator.class);

  static {
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * Represents the commands that can be sent to the script server.
   */
  private enum InstallationUserCommand {
    ABORTED, ROLLBACK;
    /**
     * Since enum constant names can't have special symbols in it (like '-')
     * we use the name of the enum in lowercase as the command name passed
     * to the server.
     */
    String getCommandFileName() {
      return name().toLowerCase();
    }
  }

  /**
   * The location for the official Cloudera master signing key.
   */
  public static final ResourceFile GPG_MASTER_KEY =
    new ResourceFile("security@cloudera.com.public.gpg-key");

  /**
   * The name of the Cloudera GPG Public Key bundle, fetched from the base of
   * the CM repo URL by default.
   */
  public static final String DEFAULT_CLOUDERA_KEY_BUNDLE_NAME =
    "allkeys.asc";

  @VisibleForTesting
  protected NodeConfigurator(HostInstallCommandArgs args, ServiceDataProvider sdp,
                             String cmDefaultBaseArchiveUrl, String cdhDefaultBaseArchiveUrl) {
    this.cmdArgs = args;
    this.id = args.getConfiguratorId();
    this.cmDefaultBaseArchiveUrl =
      StringUtils.isNotBlank(cmDefaultBaseArchiveUrl) ? cmDefaultBaseArchiveUrl :
        CDHResources.BASE_ARCHIVE_URL;

    this.cdhDefaultBaseArchiveUrl =
      StringUtils.isNotBlank(cdhDefaultBaseArchiveUrl) ? cdhDefaultBaseArchiveUrl :
        CDHResources.BASE_ARCHIVE_URL;

    hostname = args.getHost();
    progress = new NodeConfiguratorProgress(
        hostname,
        CDHResources.INSTALL_PACKAGES_BY_VERSION.get(args.getCdhVersion()));
    this.sdp = sdp;

    try {
      address = InetAddresses.forString(hostname);
      hostnameIsAddress = true;
    } catch (IllegalArgumentException e) {
      // Keep quiet, we may not even need an IP address
      hostnameIsAddress = false;
      try {
        // We know that we have a hostname. Let's see it resolves
        address = InetAddress.getByName(hostname);
      } catch (UnknownHostException ex) {
        // We may be able to make progress if we don't need the IP address.
        LOG.warn("Hostname could not be resolved: {}", hostname);
      }
    }
  }

  public NodeConfigurator(NodeConfigurator other) {
    this(other.cmdArgs, other.sdp,
        other.cmDefaultBaseArchiveUrl, other.cdhDefaultBaseArchiveUrl);
    this.address = other.address;
  }

  public String getHostname() {
    return hostname;
  }

  public InetAddress getAddress() {
    return address;
  }

  public NodeConfiguratorProgress getProgress() {
    return progress;
  }

  /** Gets the accumulated output from the script. */
  public List<String> getAccumulatedOutput() {
    return accumulator.getLines();
  }

  /** Gets the accumulated output from the script, starting with the provided index. */
  public List<String> getAccumulatedOutput(int start) {
    return accumulator.getLines(start);
  }

  /** Gets the accumulated output from the script, between the provided indices. */
  public List<String> getAccumulatedOutput(int start, int end) {
    return accumulator.getLines(start, end);
  }

  public long getId() {
    return id;
  }

  /** Marks the progress as failed and adds the exception message to the output. */
  private void failWithException(Throwable e) {
    byte[] bytes = Utf8Utils.getBytes(e.getMessage() + "\n");
    accumulator.setInputStream(new ByteArrayInputStream(bytes));
    try {
      accumulator.accumulate();
    } catch (IOException e1) {
      // IGNORED
    }

    progress.failedAndDone();
  }

  /** Creates a password finder. */
  private PasswordFinder createPasswordFinder() {
    return PasswordUtils.createOneOff(getPassword().toCharArray());
  }

  /** Creates a passphrase finder. */
  private PasswordFinder createPassphraseFinder() {
    return PasswordUtils.createOneOff(getPassphrase().toCharArray());
  }

  /** Initializes the SSH object and connects to the server. */
  private void connect() {
    ssh = new CmfSSHClient();
    ssh.addHostKeyVerifier(new PromiscuousVerifier());
    ssh.getConnection().getKeepAlive().setKeepAliveInterval(SSH_KEEPALIVE_INTERVAL_SECS);
    progress.changeState(ProgressState.CONNECT);
    try {
      ssh.connect(hostname, getSshPort());
    } catch (IOException e) {
      LOG.warn("Could not connect to " + hostname + ":" + getSshPort(), e);
      failWithException(e);
      return;
    }
    progress.changeState(ProgressState.AUTHENTICATE);
    try {
      if (StringUtils.isBlank(getPrivateKey())) {
        ssh.auth(getUserName(), new AuthMethod[] {
          new AuthPassword(createPasswordFinder()),
          new AuthKeyboardInteractive(new CmfChallengeResponseProvider(createPasswordFinder())),
        });
      } else {
        KeyProvider kp = ssh.loadKeys(getPrivateKey(),
                                      getPublicKey(),
                                      createPassphraseFinder());
        ssh.auth(getUserName(), new AuthMethod[] { new AuthPublickey(kp) });
      }
    } catch (IOException e) {
      LOG.warn("Could not authenticate to " + hostname, e);
      failWithException(e);
    }
  }

  /** Disconnect from the server. */
  private void disconnect() {
    if (ssh != null && ssh.isConnected()) {
      try {
        ssh.disconnect();
      } catch (IOException e) {
        LOG.warn("Could not disconnect from " + hostname, e);
      }
    }
  }

  /** Build the local cert.tar for this host. Returns null if auto-cert is
   * disabled.
   */
  @VisibleForTesting
  LocalSourceFile buildCertTarFile() {
    String command = getBuildCertCommand();
    if (StringUtils.isBlank(command)) {
      // Auto-cert is disabled.
      return null;
    }

    Map<String, byte[]> hostCerts = cmdArgs.getHostCerts();
    if (hostCerts != null) {
      byte[] certtar = hostCerts.get(hostname);
      if (certtar != null) {
        return HostCertConfigurator.buildCertTarFileFromBytes(certtar);
      }
    }

    return HostCertConfigurator.buildCertTarFile(
            command, hostname, false,
            cmdArgs.getCmca());
  }


  /**
   * Copies the given file to the remote system underneath the set temporary
   * directory.
   */
  private void copy(LocalSourceFile file, String remoteDir) {
    SCPFileTransfer transfer = ssh.newSCPFileTransfer();
    transfer.setTransferListener(this);
    try {
      transfer.upload(file, new File(remotePath, remoteDir).getPath());
    } catch (IOException e) {
      // IOException thrown as a result of the abort signal is normal and
      // should not be reported.
      if (!aborted) {
        LOG.warn("Could not copy " + file.getName()
            + " to " + hostname, e);
        failWithException(e);
      }
    }
  }

  private void copy(LocalSourceFile file) {
    copy(file, "");
  }

  private void copy(String resourceName) {
    ResourceFile resource = new ResourceFile(resourceName);
    copy(resource);
  }

  private String getDefaultKeyBundleUrl() {
    String baseUrl = getCmRepoUrl();

    // Strip trailing "/"
    if (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length()-1);
    }

    // Strip trailing (yum|apt) from base url
    if (baseUrl.endsWith("/apt") || baseUrl.endsWith("/yum")) {
      int lastSlash = baseUrl.lastIndexOf("/", baseUrl.length()-5);
      baseUrl = baseUrl.substring(0, lastSlash);
    }
    return new StringBuilder()
      .append(baseUrl)
      .append("/")
      .append(DEFAULT_CLOUDERA_KEY_BUNDLE_NAME)
      .toString();
  }

  /**
   *  Invokes AsyncHttpClient.prepareGet(url), adding basic authentication
   *  based on the userInfo if present.
   */
  private BoundRequestBuilder prepareGet(String url, String userInfo, AsyncHttpClient httpClient) {
    BoundRequestBuilder builder = httpClient.prepareGet(url);
    // Add basic authentication Header
    if (!StringUtils.isBlank(userInfo)) {
      final String encoded = Base64.getEncoder().encodeToString(userInfo.getBytes());
      builder.addHeader("Authorization", "Basic " + encoded);
    }
    return builder;
  }

  /**
   * Init an http client for proxy connection and set custom SSL Context if specified
   */
  private AsyncHttpClient initHttpClient() {
    DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder()
      .setFollowRedirect(true)
      .setRequestTimeout(Integer.MAX_VALUE);
    final SslContext customContext = new ArtifactDownloaderHelper().getCustomSslContext(
      cmdArgs.getCustomTruststorePath(), cmdArgs.getCustomTruststorePassword());
    if (customContext != null) {
      builder.setSslContext(customContext);
    }
    return Dsl.asyncHttpClient(builder.build());
  }

  /**
   * Return null if no proxy server; otherwise return a configured ProxyServer
   */
  protected ProxyServer getServerProxy() {
    if (StringUtils.isBlank(cmdArgs.getProxyServer())) {
      return null;
    }
    ProxyType protocol = ProxyType.valueOf(cmdArgs.getProxyProtocol().name());
    int port = (int) cmdArgs.getProxyPort();
    Realm realm = Dsl.basicAuthRealm(cmdArgs.getProxyUserName(),
      cmdArgs.getProxyPassword()).build();
    ProxyServer proxy = new ProxyServer(cmdArgs.getProxyServer(), port, port, realm, null, protocol);
    return proxy;
  }


  /**
   * Copies many files to the remote system.
   */
  private void copyFiles() {
    progress.changeState(ProgressState.COPY_FILES);

    // Scripts
    List<String> names = ImmutableList.of(
      SCRIPT_NAME);
    for (String name : names) {
      copy(name);
      if (progress.getIsDone()) {
        return;
      }
    }

    // GPG files
    // Use the GPG files provided by the user, if any
    byte[] keyFile;
    if (!StringUtils.isBlank(getGpgKeyOverrideBundle())) {
      keyFile = getGpgKeyOverrideBundle().getBytes();
      LOG.info("Using provided key bundle");
    } else {
      String keyUrl = getGpgKeyCustomUrl();
      if (StringUtils.isBlank(getGpgKeyCustomUrl())) {
        keyUrl = getDefaultKeyBundleUrl();
        LOG.info("Using default key bundle URL");
      } else {
        LOG.info("Using key bundle from custom URL");
      }
      Response asyncResponse;
      try {
        final URL url = new URL(keyUrl);
        ProxyServer proxy = getServerProxy();
        // extract basic authentication information
        String userInfo = url.getUserInfo();
        try (AsyncHttpClient httpClient = initHttpClient()) {
          BoundRequestBuilder rb = prepareGet(keyUrl, userInfo, httpClient).setProxyServer(proxy);
          Request request = rb.build();
          Future<Response> whenResponse = httpClient.executeRequest(request);
          asyncResponse = whenResponse.get();
        }
      } catch (Exception e) {
        failWithException(e);
        return;
      }
      if (asyncResponse.getStatusCode() != 200) {
        failWithException(new CommandException(String.format(
          "Failed to download package. Status code: %s", asyncResponse.getStatusCode())));
        return;
      }
      try {
        keyFile = IOUtils.toByteArray(asyncResponse.getResponseBodyAsStream());
      } catch (IOException ex) {
        failWithException(ex);
        return;
      }
    }
    VerifyResult keyFileSig = verifyGpgKeyBundle(keyFile);
    LocalSourceFile gpgFile =
      new HandlerUtil.ByteArrayFile("customGPG", keyFileSig.contents);
    copy(gpgFile);

    if (progress.getIsDone()) {
      return;
    }

    Collection<CDHResources.InstallPackage> packages =
      CDHResources.INSTALL_PACKAGES_BY_VERSION.get(getCdhVersion());

    Map<String, Collection<CDHResources.InstallPackage>> files =
        ImmutableMap.of(PACKAGES_NAME, packages,
      ALWAYS_INSTALL_NAME, CDHResources.getAlwaysInstall(packages),
      X86_64_NAME, CDHResources.getX86_64(packages));

    // Package lists
    for (Map.Entry<String, Collection<CDHResources.InstallPackage>> e : files.entrySet()) {
      String contents = Joiner.on('\n').join(e.getValue());
      LocalSourceFile file = new HandlerUtil.ByteArrayFile(e.getKey(), Utf8Utils.getBytes(contents));

      copy(file);
      if (progress.getIsDone()) {
        return;
      }
    }

    try {
      // Cert tarball, if auto-cert is enabled.
      LocalSourceFile src = buildCertTarFile();
      if (src != null) {
        copy(src, src.getName());
      }
      if (progress.getIsDone()) {
        return;
      }
    } catch (Exception e) {
      failWithException(e);
      return;
    }
  }

  /**
   * Verifies the GPG signature of the provided file. Returns a result if
   * successful; throws a SecurityException if not.
   */
  @VisibleForTesting
  public static VerifyResult verifyGpgKeyBundle(byte[] in) {
    ByteArrayOutputStream verifiedContents = new ByteArrayOutputStream();
    PGPSignature signature;
    try {
      signature = ClearSignedFileProcessor.getFileSignature(new ByteArrayInputStream(in),
                                                            GPG_MASTER_KEY.getInputStream(),
                                                            verifiedContents);
    } catch (Exception e) {
      throw new SecurityException("Could not verify key bundle", e);
    }

    try {
      if (signature.verify() == false) {
        throw new SecurityException("Could not verify key bundle: signature failed");
      }
      Date creationTime = signature.getCreationTime();
      return new VerifyResult(creationTime, verifiedContents.toByteArray());
    } catch (PGPException e) {
      throw new SecurityException("Could not verify key bundle", e);
    }
  }

  /** Gets the accumulated output that has been accumulated since last check. */
  private List<String> getNewOutput() {
    List<String> newLines = accumulator.getLines(nextLine);
    nextLine += newLines.size();
    return newLines;
  }

  /**
   * Processes the output by accumulating it first and then call the output
   * handler on all new lines.
   * @param drive if true, call handler on the new output.
   * @throws IOException if accumulation of output fails.
   */
  private void processOutput(boolean drive) throws IOException {
    accumulator.accumulate();
    if (drive) {
      for (String line : getNewOutput()) {
        progress.changeState(StringUtils.stripEnd(line, null));
      }
    }
  }

  /**
   * Signals to the remote server that the script should execute this
   * particular user command.
   * @param command The command file to be created which will signal the
   * server the installation user command.
   * @throws ConnectionException
   * @throws TransportException
   */
  private void signalInstallationUserCommand(InstallationUserCommand command)
          throws ConnectionException, TransportException {
    // A separate session is used to send the signal.
    Session session = ssh.startSession();
    try {
      final File abortSignal = new File(remotePath, command.getCommandFileName());
      final Session.Command abort = session.exec("touch " + abortSignal);
      abort.join(SIGNAL_TIMEOUT_SECS, TimeUnit.SECONDS);
    } finally {
      session.close();
    }
  }

  /**
   * Executes a command on the remote host, waiting for it to finish. Report
   * any error to the progress object.
   * @param command The command to be run.
   * @param drive If true, read the output and drive the progress from it.
   */
  protected void execute(String command, boolean drive) {
    try {
      final Session session = ssh.startSession();
      // Allocate a TTY because it doesn't matter to the script, and sudo
      // sometimes fails if you don't have one
      session.allocateDefaultPTY();
      try {
        // We need to 1) get output to determine script completion, 2) signal
        // the script on abort.
        LOG.info("Executing {} on {}", command, hostname);
        final Session.Command cmd = session.exec(command);
        accumulator.setInputStream(cmd.getInputStream());
        while (true) {
          try {
            cmd.join(1, TimeUnit.SECONDS);
          } catch (ConnectionException e) {
            if (!session.isOpen()) {
              // join() failed and the session got closed
              // unexpectedly. There is no way to continue executing
              // the script, so fail.
              LOG.warn("Error while executing " + command + " on " + hostname, e);
              failWithException(e.getCause() != null ? e.getCause() : e);
              return;
            } else {
              // join() timed out but the connection is still open.
              // Process the output lines and continue waiting.
              processOutput(drive);
              if (aborted) {
                signalInstallationUserCommand(InstallationUserCommand.ABORTED);
                // Wait for the command to finish for as long as was decided to wait.
                cmd.join(ABORT_TIMEOUT_ROLLBACK_SECS, TimeUnit.SECONDS);
                return;
              } else if (rollback) {
                signalInstallationUserCommand(InstallationUserCommand.ROLLBACK);
                cmd.join(ABORT_TIMEOUT_ROLLBACK_SECS, TimeUnit.SECONDS);
              }
              continue;
            }
          }
          processOutput(drive);
          int exitStatus = cmd.getExitStatus();
          if (exitStatus != 0) {
            LOG.warn("Command " + command + " on " + hostname + " finished with "
                + "exit status " + exitStatus);
            progress.failedAndDone();
          }
          break;
        }
      } finally {
        session.close();
      }
    } catch (IOException e) {
      LOG.warn("Could not execute " + command + " on " + hostname, e);
      failWithException(e);
    }
  }

  /** Executes the script and drives the progress. */
  protected void executeScript() {
    File remoteScriptFile = new File(remotePath, SCRIPT_NAME);
    File logFile = new File(remotePath, SCRIPT_BASE_NAME + ".log");
    File packagesFile = new File(remotePath, PACKAGES_NAME);
    File alwaysFile = new File(remotePath, ALWAYS_INSTALL_NAME);
    File x86_64File = new File(remotePath, X86_64_NAME);
    File certTarFile = new File(remotePath, CERT_TAR_FILE);

    progress.changeState(ProgressState.CHMOD);
    execute("chmod a+x " + remoteScriptFile, false);
    if (progress.getIsDone()) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(remoteScriptFile).append(" ");
    String version_args = buildVersionArgs(
      VersionData.getVersion(), VersionData.getBuildNumber());

    sb.append(version_args);

    if (isSkipPackageInstall()) {
      LOG.info("Skipping package installation on host {}", getHostname());
    } else {
      sb.append(" --packages ").append(packagesFile);
      sb.append(" --always ").append(alwaysFile);
      sb.append(" --x86_64 ").append(x86_64File);
    }
    sb.append(" --certtar ").append(certTarFile);
    sb.append(" --javaInstallStrategy ").append(getJavaInstallStrategy());
    sb.append(" --agentUserMode ").append(getAgentUserMode());
    sb.append(" --cm ").append(getCmRepoUrl());

    // The CDH repo is only passed when one is known.
    if (!StringUtils.isBlank(getCdhRepoUrl())) {
      sb.append(" --cdh ").append(getCdhRepoUrl());
      if (StringUtils.isNotEmpty(getCdhRelease()) && getCdhRelease().startsWith("5")) {
        sb.append(" --cdh5version ").append(getCdhRelease());
      }
    }

    sb.append(" --skipCloudConfig ").append(isSkipCloudConfig());

    String hostname = getCmHostname();
    if (StringUtils.isNotBlank(hostname)) {
      sb.append(" -h ").append(hostname);
    }

    String script_cmd = sb.toString();

    // Run the install script.
    progress.changeState(ProgressState.EXECUTE_SCRIPT);
    // Set JAVA_HOME if necessary
    sb.setLength(0);

    // JAVA_HOME is looked up by the hostname given in the request.
    String javaHome = getUserDefinedJavaHomebyHost(cmdArgs.getHost());
    if (javaHome != null) {
      sb.append("JAVA_HOME=\"").append(javaHome).append("\" ");
    }

    execute(sb.toString() + "bash -c 'bash " +
      script_cmd + " | tee " + logFile + "; exit ${PIPESTATUS[0]}'", true);

  }

  /**
   * Returns the Cloudera Manager hostname, which can be used in a standalone
   * context.
   *
   * @return the Cloudera Manager hostname override, or else the SSL certificate hostname
   */
  private String getCmHostname() {
    try (CmfEntityManager cmf = new CmfEntityManager(sdp.getEntityManagerFactory())) {
      cmf.beginForRollbackAndReadonly();

      String hostnameOverride = CMURLEvaluator.getCmHostnameOverride(cmf);
      if (StringUtils.isNotBlank(hostnameOverride)) {
        return hostnameOverride;
      }
    }
    return getSSLCertHostname();
  }

  /**
   * Returns the user defined JAVA_HOME configured for the specified host; null if unspecified.
   */
  private String getUserDefinedJavaHomebyHost(String hostname) {
    String javaHome = null;
    CmfEntityManager cmf = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      cmf.beginForRollbackAndReadonly();
      DbHost host = cmf.findHostByHostName(hostname);
      if (host != null) {
        try {
          javaHome =
            HostParams.JAVA_HOME.extractFromStringMapNoVersion(
                host.getConfigsMap());
          javaHome = StringUtils.isBlank(javaHome) ? null : javaHome;
        } catch (ParamParseException e) {
          LOG.error("Failed to extract JAVA_HOME for host: " + host.getHostId(),
                    e);
        }
      }
    } finally {
      cmf.close();
    }
    return javaHome;
  }

  @VisibleForTesting
  static String buildVersionArgs(String version, String buildNumber) {
    String version_args = "";
    if (!version.equals("${pom.version}")) {
      version_args = " --server_version " + version.split("-")[0];
    }

    Pattern betaPattern = Pattern.compile("(\\d).*-beta-(\\d).*");
    Matcher betaMatcher = betaPattern.matcher(version);
    String betaRegex = "";
    if (betaMatcher.matches()) {
      betaRegex = String.format("cm%sb%s.*", betaMatcher.group(1),
        betaMatcher.group(2));
    }

    String buildNumber_args = "";
    if (!buildNumber.equals("${buildNumber}")) {
      buildNumber_args = " --server_build " + betaRegex + buildNumber;
    }
    return String.format("%s%s", version_args, buildNumber_args);
  }

  /**
   * Waits for the agent to heartbeat.
   */
  private void waitForHeartbeat() {
    if (progress.getIsDone()) {
      return;
    }

    progress.changeState(ProgressState.WAIT_FOR_HEARTBEAT);

    // We allow some backward drift to account for possible delays in the NTP clock
    // sync.
    Instant since = Instant.now().minus(HEARTBEAT_BACKWARD_ALLOWANCE);
    HeartbeatChecker hbChecker = AppContext.getApplicationContext()
            .getBean(HeartbeatChecker.class);
    boolean hbFound = hbChecker.check(hostname, hostnameIsAddress,
            since, WAIT_HEARTBEAT_INTERVAL, MAX_WAIT_HEARTBEAT,
            new HeartbeatChecker.HeartbeatCheckerCallback() {
              @Override
              public boolean callback(int waitedCount) {
                // Stop waiting once the install is done, e.g. aborted.
                return progress.getIsDone();
              }
            });
    if (!hbFound) {
      progress.failedAndDone();
    }
  }

  /**
   * Completes the progress state.
   */
  private void complete() {
    if (progress.getIsDone()) {
      return;
    }

    // The heartbeat has been received, so host setup was complete.
    progress.changeState(ProgressState.COMPLETE);
  }

  /**
   * Creates a temporary directory on the remote system.
   */
  private void createRemotePath() {
    final File remotePathBase = new File("/tmp", SCRIPT_BASE_NAME + ".XXXXXXXX");

    progress.changeState(ProgressState.MAKE_TEMP_DIR);
    execute("mktemp -d " + remotePathBase, false);
    if (progress.getIsDone()) {
      return;
    }

    List<String> newLines = getNewOutput();
    if (newLines.isEmpty()) {
      progress.failedAndDone();
      return;
    }
    remotePath = StringUtils.stripEnd(newLines.get(newLines.size() - 1), null);
  }

  /** Performs the actual configuration work. */
  public void configure() {
    try {
      if (progress.getIsDone()) {
        return;
      }
      connect();

      if (progress.getIsDone()) {
        return;
      }
      createRemotePath();

      if (progress.getIsDone()) {
        return;
      }
      copyFiles();

      if (progress.getIsDone()) {
        return;
      }
      // Run the installation script on the host.
      executeScript();
      waitForHeartbeat();
      complete();
    } catch (RuntimeException e) {
      // Catch runtime exceptions just in case some error happens that doesn't
      // get reported back.
      LOG.warn("Unhandled exception", e);
      failWithException(e);
    } finally {
      // kill session
      disconnect();
    }
  }

  public void abort() {
    if (!progress.getIsDone()) {
      // The user has initiated an abort.
      aborted = true;
      progress.changeState(ProgressState.ABORT);
    }
  }

  public void rollback() {
    if (progress.getIsWaitingForRollback()) {
      // The user initiated a rollback.
      rollback = true;
      progress.changeState(ProgressState.ROLLBACK_REQUESTED);
    }
  }

  private HostInstallArgs getHostInstallArgs() {
    return new HostInstallArgs(
        cmdArgs.getSshPort(), cmdArgs.getUserName(),
        cmdArgs.getParallelInstallCount(),
        cmdArgs.getCmRepoUrl(), cmdArgs.getGpgKeyCustomUrl(),
        cmdArgs.isUnlimitedJCE(),
        ObjectUtils.toString(cmdArgs.getJavaInstallStrategy()),
        ObjectUtils.toString(cmdArgs.getAgentUserMode()),
        cmdArgs.getCdhVersion(), cmdArgs.getCdhRelease(), cmdArgs.getCdhRepoUrl(),
        cmdArgs.getBuildCertCommand(), cmdArgs.getSSLCertHostname());
  }

  @Override
  public void run() {
    try {
      HostInstallArgs hostInstallArgs = getHostInstallArgs();
      VersionString latestVersion = VersionString.of(VersionData.getVersion());
      String cmGuid = sdp.getCMGuid();

      try {
        DbDiagnosticsEventDao.persist(
            sdp.getEntityManagerFactory(),
            DbDiagnosticsEvent.builder()
            .eventName(
                Enums.DiagnosticsEventType.CM_AGENT_INSTALL,
                Enums.DiagnosticsEventPhase.START)
            .detailsEvent(CmAgentInstallDiagnosticsEventDetails.of(
                Enums.DiagnosticsEventPhase.START,
                latestVersion.toString(),
                cmGuid,
                hostname,
                hostInstallArgs,
                null /* log */,
                new MessageWithArgs[0]))
            .build());
      } catch (Exception e) {
        LOG.error("Unable to log event: " + e.getMessage());
      }

      configure();
      // Store success/failure event.
      Enums.DiagnosticsEventPhase phase;
      if (aborted) {
        phase = Enums.DiagnosticsEventPhase.ABORTED;
      } else if (progress.getIsErrorState()) {
        phase = Enums.DiagnosticsEventPhase.FAILURE;
      } else {
        phase = Enums.DiagnosticsEventPhase.SUCCESS;
      }

      // Subsample: keep only the last 300 lines of output.
      List<String> output = getAccumulatedOutput();
      output = output.subList(Math.max(0, output.size() - 300), output.size());
      String logMsgs = Joiner.on('\n').join(output);

      try {
        DbDiagnosticsEventDao.persist(
            sdp.getEntityManagerFactory(),
            DbDiagnosticsEvent.builder()
            .eventName(Enums.DiagnosticsEventType.CM_AGENT_INSTALL, phase)
            .detailsEvent(CmAgentInstallDiagnosticsEventDetails.of(
                phase,
                latestVersion.toString(),
                cmGuid,
                hostname,
                hostInstallArgs,
                logMsgs,
                new MessageWithArgs[0]))
            .build());
      } catch (Exception e) {
        LOG.error("Unable to log event: " + e.getMessage());
      }
    } catch (Exception e) {
      // Catch exceptions just in case some error happens that doesn't get reported
      // back.
      LOG.warn("Unhandled exception", e);
      failWithException(e);
    }
  }

  // Listeners used for detecting abort
  public StreamCopier.Listener file(final String name,
                                    final long size) {
    return new StreamCopier.Listener() {
        @Override
        public void reportProgress(long transferred) throws IOException {
          // Stop when any file transfer is being aborted.
          if (aborted) {
            throw new IOException("Transfer aborted");
          }
        }
      };
  }

  // Listener for directory copies
  public TransferListener directory(final String name) {
    return this;
  }

}
