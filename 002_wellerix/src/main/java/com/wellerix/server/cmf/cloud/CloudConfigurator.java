/*
 * Starts a batch of cloud instances for the add-hosts wizard on a pool thread, and records the
 * private key, IP addresses and instance IDs they end up with. run() builds or reuses a jclouds
 * ComputeService, sets up firewall rules, prepares SSH key options, starts nodes in batches of
 * five, then waits for each node's port 22 to accept connections. While it runs,
 * advanceProgressStep and the inner progress view share the step counter, step text and
 * error/completed flags, so a caller can poll progress from another thread. terminateInstances
 * uses the IP-to-instance map filled by run(), so it only finds instances after run() has recorded
 * their addresses.
 */
package com.wellerix.server.cmf.cloud;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.openssl.EncryptionException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.jclouds.ContextBuilder;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.RunNodesException;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.ec2.EC2Api;
import org.jclouds.ec2.compute.options.EC2TemplateOptions;
import org.jclouds.ec2.domain.KeyPair;
import org.jclouds.ec2.domain.UserIdGroupPair;
import org.jclouds.ec2.features.SecurityGroupApi;
import org.jclouds.net.domain.IpProtocol;
import org.jclouds.predicates.SocketOpen;
import org.jclouds.util.Predicates2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to start, query, and retrieve instances created through the
 * AddCloudHostsWizard.
 */
public class CloudConfigurator implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(CloudConfigurator.class);

  /**
   * TCP ports opened on every instance: EC2 gets a rule per port in the security group, and other
   * providers pass the list as inbound ports in the template options.
   */
  private static final int[] OPEN_PORTS = {
      22, 80, 88, 749, 1004, 1006, 2181, 2888, 3181, 3182, 3183, 3888, 5678,
      7184, 7185, 8001, 8002, 8003, 8020, 8021, 8030, 8031, 8032, 8033, 8040, 8041,
      8042, 8080, 8083, 8084, 8085, 8086, 8087, 8088, 8089, 8090, 8649, 8888, 9000, 9083,
      9090, 9290, 9994, 9995, 9996, 9997, 9998, 9999, 10000, 10020, 10101, 11000, 16000,
      19888, 25000, 25010, 35853, 35862, 35871, 35872, 45678, 50010, 50020, 50030, 50060,
      50070, 50075, 50090, 50470, 50495, 57890, 60000, 60010, 60020, 60030};

  /**
   * The SSH wait polls each node every SSH_TEST_PERIOD seconds for at most SSH_TEST_DURATION
   * seconds.
   */
  private static final int SSH_TEST_DURATION = 60;
  private static final int SSH_TEST_PERIOD = 1;

  /**
   * Error text longer than this is cut and given a trailing "...", so a 600-character message
   * becomes 503 characters.
   */
  private static final int ERROR_MESSAGE_MAX_CHARS = 500;

  /**
   * Substrings looked for in exception messages: the first makes a call retry with back-off, and
   * the second lets an existing security group be reused.
   */
  private static final String REQUEST_LIMIT_EXCEEDED = "RequestLimitExceeded";
  private static final String DUPLICATE_GROUP = "InvalidGroup.Duplicate";

  /**
   * Back-off sleeps double from the initial value, so the five retries wait 1000, 2000, 4000, 8000
   * and 16000 ms, about 31 seconds in all.
   */
  private static final int MAX_RETRIES = 5;
  private static final int INITIAL_BACKOFF_MS = 1000;

  /**
   * Nodes are requested at most five at a time, with a one-second sleep after each request.
   */
  private static final int INSTANCE_COUNT_PER_BATCH = 5;
  private static final int WAIT_BETWEEN_BATCHES_MS = 1000;

  private static final String MESSAGE_PREFIX = "message.cloud.configurator.";
  private static final String ERROR_TEXT = MESSAGE_PREFIX + "error";
  private static final String UNKNOWN_ERROR_TEXT = MESSAGE_PREFIX + "unknownError";
  private static final String COMPLETED_TEXT = MESSAGE_PREFIX + "completed";

  private static final String PROGRESS_PREPARING_TEXT = MESSAGE_PREFIX + "progress.preparing";
  private static final String PROGRESS_WAITING_TEXT = MESSAGE_PREFIX + "progress.waiting";
  private static final String PROGRESS_STARTING_TEXT = MESSAGE_PREFIX + "progress.starting";
  private static final String PROGRESS_PREPARING_CREDENTIALS_TEXT = MESSAGE_PREFIX
      + "progress.preparingCredentials";
  private static final String PROGRESS_EXTRACTING_TEXT = MESSAGE_PREFIX + "progress.extracting";
  private static final String PROGRESS_VERIFYING_KEY_TEXT = MESSAGE_PREFIX
      + "progress.verifyingKey";

  /**
   * Estimate used as the progress denominator: a fixed base, one step per instance (the SSH wait)
   * and one per batch (the start request).
   */
  private static final int BASE_STEP_COUNT = 6;
  private static final int PER_INSTANCE_STEP_COUNT = 1;
  private static final int PER_BATCH_STEP_COUNT = 1;

  private CloudConstants.Provider provider;
  private String endpoint;
  private String identity;
  private String imageId;
  private String credential;
  private String region;
  private String hardwareId;
  private String user;
  private int numInstances;
  private String customGroup;
  private long cdhVersion;
  private String cdhRelease;
  private String cdhCustomUrl;
  private String cmCustomUrl;
  private String impalaRelease;
  private String impalaCustomUrl;
  private String solrRelease;
  private String solrCustomUrl;
  private String gpgKeyCustomUrl;
  private Long clusterId;

  /**
   * Filled only at the end of a successful run(); stays null if run() fails or has not finished.
   */
  private ImmutableList<String> ips;
  private List<String> instanceIds = Lists.newArrayList();
  /**
   * Keyed by each node's first private address; terminateInstances turns IPs back into instance
   * IDs with it.
   */
  private Map<String, String> ipToInstanceId = Maps.newHashMap();
  /**
   * Holds either the key the caller supplied or, when none was given and no password is used, the
   * key the provider generated for the first batch.
   */
  private String privateKey;
  private String privateKeyPassphrase;
  private String authPassword;

  private boolean error;
  private boolean completed;
  private String errorText;
  /**
   * True only when the caller passed a key; decides whether run() adds that key to the nodes and
   * whether the progress view may hand the key back.
   */
  private boolean privateKeySupplied;

  private CloudConfiguratorProgress progress = new CloudConfiguratorProgress();
  private int stepCount;
  private int currentStep;
  private String currentStepText;

  private boolean instancesExist;

  /**
   * We make the compute service accessible for testing so we can mock it.
   */
  @VisibleForTesting
  ComputeService computeService;

  /**
   * Live, read-only view of the configurator's state, serialized by Jackson through its getters
   * only (fields are hidden), so callers can poll it while run() proceeds.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.ANY,
      fieldVisibility = JsonAutoDetect.Visibility.NONE)
  public class CloudConfiguratorProgress {
    public String getPrivateKey() {
      // The key is exposed only after run() ends and only when it was generated rather than
      // supplied, so a caller's own key is never sent back.
      if (completed && !privateKeySupplied) {
        return CloudConfigurator.this.getPrivateKey();
      } else {
        return null;
      }
    }

    public boolean getError() {
      return error;
    }

    public String getErrorText() {
      return errorText;
    }

    public boolean getCompleted() {
      return completed;
    }

    public String getProgress() {
      // Locks the outer instance, the same monitor advanceProgressStep uses, so the step text and
      // count are read consistently.
      synchronized (CloudConfigurator.this) {
        if (error) {
          return I18n.t(ERROR_TEXT, currentStepText);
        } else if (completed) {
          return I18n.t(COMPLETED_TEXT);
        } else {
          return currentStepText;
        }
      }
    }

    public float getProgressPercent() {
      synchronized (CloudConfigurator.this) {
        // For example, step 7 of 21 gives about 33.3 percent.
        return ((float)currentStep / stepCount) * 100;
      }
    }

    /**
     * Set true once any node has started, even if run() later fails, so the caller knows there are
     * instances to clean up.
     */
    public boolean getInstancesExist() {
      return instancesExist;
    }
  }

  /**
   * Create cloud instances.
   *
   * @param provider Cloud provider
   * @param endpoint Endpoint
   * @param identity The access key ID.
   * @param credential The secret access key for the cloud provider.
   * @param privateKey The private key for the instance, required if passphrase is given
   * @param privateKeyPassphrase The passphrase for the private key
   * @param authPassword The password used to authenticate instances; if not null, privateKey
   *        must be null.
   * @param imageId The image ID of the instance within the overall region.
   * @param user The username
   * @param region The region in which the instance will run; must be in
   *        conjunction with the imageId field. E.g. us-east-1.
   * @param hardwareId The id of the instance to run, e.g. m1.small
   * @param numInstances The number of instances to start.
   * @param customGroup The security group to use; a default is used if empty
   */
  public CloudConfigurator(String provider, String endpoint, String identity, String credential,
      String privateKey, String privateKeyPassphrase, String authPassword, String imageId,
      String user, String region, String hardwareId, int numInstances, String customGroup,
      long cdhVersion, String cdhRelease, String cdhCustomUrl, String cmCustomUrl,
      String impalaRelease, String impalaCustomUrl, String solrRelease, String solrCustomUrl,
      String gpgKeyCustomUrl, Long clusterId) {
    // Throws IllegalStateException when both a key and a password are given, since the two ways of
    // logging in exclude each other.
    Preconditions.checkState(privateKey == null || authPassword == null,
        "Private key and authentication password cannot both be non-null");
    this.provider = CloudConstants.Provider.byJCloudsId(provider);
    this.endpoint = endpoint;
    this.identity = identity;
    this.credential = credential;
    // The passphrase is kept only with a supplied key; without a key it stays null so a generated
    // key is parsed without a passphrase.
    privateKeySupplied = privateKey != null;
    if (privateKeySupplied) {
      this.privateKey = privateKey;
      this.privateKeyPassphrase = privateKeyPassphrase;
    }
    this.authPassword = authPassword;
    this.imageId = imageId;
    this.user = user;
    this.region = region;
    this.hardwareId = hardwareId;
    this.numInstances = numInstances;
    this.customGroup = customGroup;
    this.cdhVersion = cdhVersion;
    this.cdhRelease = cdhRelease;
    this.cdhCustomUrl = cdhCustomUrl;
    this.cmCustomUrl = cmCustomUrl;
    this.impalaRelease = impalaRelease;
    this.impalaCustomUrl = impalaCustomUrl;
    this.solrRelease = solrRelease;
    this.solrCustomUrl = solrCustomUrl;
    this.gpgKeyCustomUrl = gpgKeyCustomUrl;
    this.clusterId = clusterId;

    // Fixes the step total for the progress view up front; for example, 12 instances give 6 + 12 +
    // 3 = 21 steps.
    stepCount = getTotalStepCount(numInstances);
    currentStep = 0;
    instancesExist = false;
  }

  /**
   * Simple constructor used for testing.
   */
  @VisibleForTesting
  CloudConfigurator(String privateKey, String privateKeyPassphrase) {
    // Sets only the key fields and leaves the step count at zero, so only the key-handling methods
    // are meant to be called on this instance.
    this.privateKey = privateKey;
    this.privateKeyPassphrase = privateKeyPassphrase;
    privateKeySupplied = true;
  }

  public CloudConfiguratorProgress getProgress() {
    return progress;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public String getPrivateKeyPassphrase() {
    return privateKeyPassphrase;
  }

  public String getAuthPassword() {
    return authPassword;
  }

  public long getCdhVersion() {
    return cdhVersion;
  }

  public String getCdhRelease() {
    return cdhRelease;
  }

  public String getCdhCustomUrl() {
    return cdhCustomUrl;
  }

  public String getCmCustomUrl() {
    return cmCustomUrl;
  }

  public String getImpalaRelease() {
    return impalaRelease;
  }

  public String getImpalaCustomUrl() {
    return impalaCustomUrl;
  }

  public String getSolrRelease() {
    return solrRelease;
  }

  public String getSolrCustomUrl() {
    return solrCustomUrl;
  }

  public String getGpgKeyCustomUrl() {
    return gpgKeyCustomUrl;
  }

  public String getUser() {
    return user;
  }

  public String getRegion() {
    return region;
  }

  public String getAccessKeyID() {
    return identity;
  }

  public String getSecretAccessKey() {
    return credential;
  }

  public ImmutableList<String> getIps() {
    return ips;
  }

  @Override
  public void run() {
    // The first step sets the text that getProgress shows; later calls with null add to the count
    // but keep the text.
    advanceProgressStep(I18n.t(PROGRESS_PREPARING_TEXT));
    try {
      // A ComputeService injected in advance (for example a mock in tests) is used as is, and the
      // provider context is built only when none is set.
      if (computeService == null) {
        ContextBuilder cb = ContextBuilder.newBuilder(provider.getJCloudsId());
        advanceProgressStep(null);
        cb = cb.credentials(identity, credential);
        if (endpoint != null) {
          cb = cb.endpoint(endpoint);
        }
        ComputeServiceContext csc = cb.build(ComputeServiceContext.class);
        advanceProgressStep(null);
        computeService = csc.getComputeService();
      }

      advanceProgressStep(null);
      // An empty or null custom group falls back to a fixed default group name.
      String groupName = StringUtils.isEmpty(customGroup) ? "cloudera-cdh" : customGroup;

      EC2TemplateOptions options;
      // On EC2 the group is created and opened explicitly under the "jclouds#" prefix, which is
      // the name jclouds gives a group for createNodesInGroup; other providers open the ports
      // through the template options.
      if (provider == CloudConstants.Provider.AWS_EC2) {
        EC2Api ec2Api = computeService.getContext().unwrapApi(EC2Api.class);

        createEC2SecurityGroups(ec2Api.getSecurityGroupApi().get(), "jclouds#" + groupName);
        options = new EC2TemplateOptions();
      } else {
        options = EC2TemplateOptions.Builder.inboundPorts(OPEN_PORTS);
      }

      // If a custom key is supplied, we use that.
      if (privateKeySupplied) {
        advanceProgressStep(I18n.t(PROGRESS_EXTRACTING_TEXT));
        // The public half of the supplied key is derived locally and added to the template, so
        // every node accepts the caller's key.
        PublicKey publicKey = extractPublicKeyFromPrivate();
        String encodedPublicKey = publicKeyToString(publicKey);

        options.authorizePublicKey(encodedPublicKey);
        // On EC2, refuse to continue if a key pair with the expected name already exists with a
        // different fingerprint.
        if (provider == CloudConstants.Provider.AWS_EC2) {
          String fingerprint = computeAWSKeyFingerprint(publicKey);

          EC2Api c = computeService.getContext().unwrapApi(EC2Api.class);

          advanceProgressStep(I18n.t(PROGRESS_VERIFYING_KEY_TEXT));
          // Lists key pairs in the region and fails if the key pair named for this group exists
          // but its stored fingerprint differs from the supplied key's, so nodes are not started
          // with a key that does not match.
          Set<KeyPair> keys = c.getKeyPairApi().get().describeKeyPairsInRegion(region);
          String expectedKeyName = "jclouds#" + groupName;
          for (KeyPair k : keys) {
            if (k.getKeyName().equals(expectedKeyName) &&
                !k.getSha1OfPrivateKey().equals(fingerprint)) {
              throw new Exception(String.format(I18n.t("message.cloud.configurator.keyAlreadyExists",
                  expectedKeyName)));
            }
          }
        }
      }

      Set<NodeMetadata> nodes = Sets.newHashSet();
      // EC2 image IDs need the region prefix in jclouds, for example a region "us-east-1" and
      // image "ami-1" become "us-east-1/ami-1".
      String jcloudsImageId =
          provider == CloudConstants.Provider.AWS_EC2 ? region + "/" + imageId : imageId;
      try {
        // Worked example: 12 instances give 3 batches of 5, 5 and 2; 10 instances give 2 batches
        // of 5, because the remainder is zero and the last batch keeps the full size.
        int batchCount = getBatchCount(numInstances);
        for (int i = 0; i < batchCount; i++) {
          int batchSize = INSTANCE_COUNT_PER_BATCH;
          if (i == batchCount - 1 &&
              numInstances % INSTANCE_COUNT_PER_BATCH != 0) {
            batchSize = numInstances % INSTANCE_COUNT_PER_BATCH;
          }
          // The text shows how many nodes have started so far against the total requested.
          advanceProgressStep(I18n.t(PROGRESS_STARTING_TEXT, nodes.size(), numInstances));
          nodes.addAll(computeService.createNodesInGroup(groupName,
              batchSize,
              computeService
                  .templateBuilder()
                  .hardwareId(hardwareId)
                  .imageId(jcloudsImageId)
                  .locationId(region)
                  .options(options)
                  .build()));
          // Pause between batches.
          Thread.sleep(WAIT_BETWEEN_BATCHES_MS);

          // When it spins up instances for the first time we need to store the private key
          if (i == 0 && !privateKeySupplied && authPassword == null) {
            advanceProgressStep(I18n.t(PROGRESS_PREPARING_CREDENTIALS_TEXT));
            privateKey = Iterables.getFirst(nodes, null).getCredentials().getPrivateKey();
            // Later batches must accept the key generated for the first batch.
            if (batchCount > 1) {
              PublicKey publicKey = extractPublicKeyFromPrivate();
              String encodedPublicKey = publicKeyToString(publicKey);
              options.authorizePublicKey(encodedPublicKey);
            }
          }
        }
      } catch (RunNodesException e) {
        // A partial failure still leaves running nodes, so the flag is set before the exception
        // goes to the outer handler.
        if (!e.getSuccessfulNodes().isEmpty()) {
          instancesExist = true;
        }
        throw e;
      }
      instancesExist = true;
      if (nodes == null || nodes.isEmpty()) {
        throw new Exception(I18n.t(UNKNOWN_ERROR_TEXT));
      }

      // Wraps the jclouds socket check so each apply() retries every second for up to 60 seconds.
      Predicate<HostAndPort> predicate = Predicates2.retry(
          computeService.getContext().utils().injector().getInstance(SocketOpen.class),
          SSH_TEST_DURATION, SSH_TEST_PERIOD, TimeUnit.SECONDS);
      for (NodeMetadata nm : nodes) {
        // Only the first private address is used; a node with none aborts the run.
        String ip = Iterables.getFirst(nm.getPrivateAddresses(), null);

        if (ip == null) {
          throw new Exception("Machine with ID " + nm.getId() + " has no accessible " +
              "IP addresses.");
        }
        ipToInstanceId.put(ip, nm.getId());
        instanceIds.add(nm.getId());
        advanceProgressStep(I18n.t(PROGRESS_WAITING_TEXT, ip));
        // Waits for port 22 to accept connections; the boolean result is not used, so a node that
        // stays closed does not stop the loop.
        predicate.apply(HostAndPort.fromParts(ip, 22));
      }
      // Built from the map's keys, so the order follows the HashMap and not the order the nodes
      // were started in.
      ips = ImmutableList.copyOf(ipToInstanceId.keySet());
    } catch (Throwable t) {
      LOG.error("Error occurred during cloud instance configuration ...", t);
      errorText = t.getMessage();
      if (errorText != null && errorText.length() > ERROR_MESSAGE_MAX_CHARS) {
        errorText = errorText.substring(0, ERROR_MESSAGE_MAX_CHARS) + "...";
      }
      error = true;
    }
    // Set on success and failure alike, so pollers stop waiting once run() returns; error tells
    // the two cases apart.
    completed = true;
  }

  /**
   * Creates the group (using its name as the description), opens each port in OPEN_PORTS to any
   * address, then lets members of the group reach each other. If creation fails with the
   * duplicate-group message, the rest is skipped and the existing group is used as it is.
   */
  private void createEC2SecurityGroups(final SecurityGroupApi sgc, final String name)
      throws InterruptedException {
    try {
      final String region = getRegion();

      // This call is not retried; an IllegalStateException from it is caught at the end of the
      // method.
      sgc.createSecurityGroupInRegion(region, name, name);
      for (final int port : OPEN_PORTS) {
        executeWithExponentialBackOff(new Callable<Void>() {
          @Override
          public Void call() {
            sgc.authorizeSecurityGroupIngressInRegion(region, name, IpProtocol.TCP, port, port,
                "0.0.0.0/0");
            return null;
          }
        });
      }
      // Allow traffic between members of the group, which needs the group's owner ID.
      final String ownerId =
          executeWithExponentialBackOff(new Callable<String>() {
            @Override
            public String call() throws Exception {
              return Iterables.get(sgc.describeSecurityGroupsInRegion(region,
                name), 0).getOwnerId();
            }
          });
      executeWithExponentialBackOff(new Callable<Void>() {
        @Override public Void call() {
          sgc.authorizeSecurityGroupIngressInRegion(region, name,
              new UserIdGroupPair(ownerId, name));
          return null;
        }
      });
    } catch (IllegalStateException e) {
      if (e.getCause() == null || !e.getCause().getMessage().contains(DUPLICATE_GROUP)) {
        throw e;
      }
      // Ignore e.
      LOG.info("Security group already exists");
    }
  }

  /*
   * Retries the call with exponential back-off while EC2 reports that the request limit was
   * exceeded, up to MAX_RETRIES times.
   */
  private <R> R executeWithExponentialBackOff(Callable<R> c) throws InterruptedException {
    int backOffMS = INITIAL_BACKOFF_MS;
    int retries = 0;
    // Each failure other than a request-limit error is wrapped in RuntimeException at once;
    // request-limit errors are retried until five retries have been used, and the sixth failure is
    // thrown.
    while (true) {
      try {
        return c.call();
      } catch (Exception e) {
        if (!e.getMessage().contains(REQUEST_LIMIT_EXCEEDED) || retries >= MAX_RETRIES) {
          throw new RuntimeException(e);
        }
        LOG.warn("EC2 API Request limit reached, backing off for " + backOffMS + "ms");
        Thread.sleep(backOffMS);
        backOffMS *= 2;
        retries++;
      }
    }
  }

  @VisibleForTesting
  PublicKey extractPublicKeyFromPrivate() throws IOException {
    SSHClient sshc = new SSHClient();
    PasswordFinder pf = null;
    if (privateKeyPassphrase != null)
      pf = PasswordUtils.createOneOff(privateKeyPassphrase.toCharArray());
    PublicKey publicKey = null;
    try {
      publicKey = sshc.loadKeys(privateKey, null, pf).getPublic();
      sshc.close();
    } catch (IOException e) {
      // Only an exact EncryptionException is reported as a wrong passphrase; every other
      // IOException, subclasses included, is reported as a malformed key. Both keep the original
      // message after the localized text.
      if (e.getClass().equals(EncryptionException.class))
        throw new EncryptionException(
            String.format("%s %s", I18n.t(
                "message.addCloudHostsWizard.stepCloudSetup.error.wrongSSHPassword"),
                e.getMessage()));
      throw new IOException(
          String.format("%s %s", I18n.t(
              "message.addCloudHostsWizard.stepCloudSetup.error.privateKeyMalforned"),
              e.getMessage()));
    }
    return publicKey;
  }

  @VisibleForTesting
  String publicKeyToString(PublicKey pub) {
    // Writes the key in SSH wire format, then base64-encodes the bytes between the read and write
    // positions and adds the fixed "ssh-rsa " prefix, giving an authorized_keys-style line.
    Buffer.PlainBuffer buf = new Buffer.PlainBuffer().putPublicKey(pub);
    return "ssh-rsa " + java.util.Base64.getEncoder().encodeToString(
        java.util.Arrays.copyOfRange(buf.array(), buf.rpos(), buf.wpos()));
  }

  /*
   * Colon-separated hex MD5 digest of the encoded public key.
   */
  @VisibleForTesting
  String computeAWSKeyFingerprint(PublicKey publicKey) throws IOException,
      NoSuchAlgorithmException {
    MessageDigest md5 = MessageDigest.getInstance("md5");
    DigestInputStream in =
        new DigestInputStream(new ByteArrayInputStream(publicKey.getEncoded()), md5);
    try {
      // Reading through the DigestInputStream feeds every byte to the digest; the data itself is
      // thrown away.
      while (in.read(new byte[128]) > 0) {
      }
    } finally {
      in.close();
    }
    StringBuilder fingerprint = new StringBuilder();
    char[] fingerprintAsHex = Hex.encodeHex(md5.digest());
    for (int i = 0; i < fingerprintAsHex.length; i += 2) {
      if (fingerprint.length() > 0) {
        fingerprint.append(':');
      }
      fingerprint.append(fingerprintAsHex, i, 2);
    }
    return fingerprint.toString();
  }

  /**
   * Removes the hosts from the database, then starts an asynchronous terminator and returns its ID
   * from the shared service. An empty list means every instance this run started.
   */
  public int terminateInstances(List<String> ipsToTerminate, CmfEntityManager cmfEM,
      OperationsManager opsManager) {
    Preconditions.checkNotNull(ipsToTerminate, "ipsToTerminate must be non-null.");

    List<String> instanceIdsToTerminate = null;
    if (ipsToTerminate.isEmpty()) {
      // Instance IDs and IPs come from what run() recorded, so before run() finishes both lists
      // are empty.
      instanceIdsToTerminate = instanceIds;
      ipsToTerminate = Lists.newArrayList(ipToInstanceId.keySet());
    } else {
      instanceIdsToTerminate = Lists.newArrayList();
      for (String ip : ipsToTerminate) {
        // An IP that run() did not record maps to null, and that null is passed on in the list.
        instanceIdsToTerminate.add(ipToInstanceId.get(ip));
      }
    }
    // Remove the hosts being terminated from the db
    for (DbHost hostToTerminate : cmfEM.findHostsByAddresses(ipsToTerminate)) {
      opsManager.deleteHost(cmfEM, hostToTerminate);
    }
    return CloudOperationService.getSingleton().launchTerminator(instanceIdsToTerminate,
        computeService);
  }

  /**
   * Synchronized on this so a step never changes while getProgress or getProgressPercent reads it;
   * a null text counts a step but keeps the previous label.
   */
  private synchronized void advanceProgressStep(String currentStepText) {
    currentStep++;
    if (currentStepText != null) {
      this.currentStepText = currentStepText;
    }
  }

  @VisibleForTesting
  int getTotalStepCount(int numInstances) {
    return BASE_STEP_COUNT + (numInstances * PER_INSTANCE_STEP_COUNT)
        + (getBatchCount(numInstances) * PER_BATCH_STEP_COUNT);
  }

  @VisibleForTesting
  int getBatchCount(int numInstances) {
    // Ceiling division: 1 to 5 instances give 1 batch, 6 to 10 give 2, and 12 give 3.
    return ((numInstances - 1) / INSTANCE_COUNT_PER_BATCH) + 1;
  }

  public Long getClusterId() {
    return clusterId;
  }

}
