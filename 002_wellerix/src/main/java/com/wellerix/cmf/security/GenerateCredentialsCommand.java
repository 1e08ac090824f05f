package com.wellerix.cmf.security;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CM command which creates in the KDC the principals that the roles need and do not have yet,
 * stores their keytabs as credentials and gives each role a keytab merged from those of its
 * principals.
 */
public class GenerateCredentialsCommand extends AbstractCredentialsCommand<CmdArgs> {

  private static final Logger LOG = LoggerFactory.getLogger(GenerateCredentialsCommand.class);

  public static final String COMMAND_NAME = "GenerateCredentials";
  static final String MSG_PREFIX = "message.command.generateCredentials";

  private static final String KEYGEN_FILE_NAME = "gen_credentials.sh";
  private static final String KEYGEN_AD_FILE_NAME = "gen_credentials_ad.sh";
  private static final String KEYGEN_IPA_FILE_NAME = "gen_credentials_ipa.sh";
  private static final String KEYMERGE_FILE_NAME = "merge_credentials.sh";

  /** Role id under which principals asked for directly, outside any role, are listed. */
  static final long NO_ROLE = -1L;

  /** msDS-SupportedEncryptionTypes bits of the Kerberos encryption types. */
  private static final Map<String, Long> ENC_TYPE_BITS = ImmutableMap.<String, Long>builder()
      .put("des-cbc-crc", 1L)
      .put("des-cbc-md5", 2L)
      .put("rc4-hmac", 4L)
      .put("arcfour-hmac", 4L)
      .put("arcfour-hmac-md5", 4L)
      .put("aes128-cts", 8L)
      .put("aes128-cts-hmac-sha1-96", 8L)
      .put("aes256-cts", 16L)
      .put("aes256-cts-hmac-sha1-96", 16L)
      .build();
  private static final long DES_ENC_TYPES = 1L | 2L;
  /** userAccountControl flags: NORMAL_ACCOUNT, DONT_EXPIRE_PASSWORD and USE_DES_KEY_ONLY. */
  private static final long UAC_NORMAL_ACCOUNT = 0x200L;
  private static final long UAC_DONT_EXPIRE_PASSWORD = 0x10000L;
  private static final long UAC_USE_DES_KEY_ONLY = 0x200000L;

  private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
  private static final String UPPER = LOWER.toUpperCase();
  private static final String DIGITS = "0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  /** The principals to create, by role, with the keytabs of those that exist already. */
  public static class CredentialsToGenerate {
    public final Multimap<Long, String> role2Princ = LinkedHashMultimap.create();
    public final Map<String, byte[]> existingKeytabs = Maps.newHashMap();
  }

  /** The keytabs made: by principal, and merged by role id. */
  public static class GenerateCredentialsResult {
    public final Map<String, byte[]> credentials = Maps.newHashMap();
    public final Map<Long, byte[]> mergedKeytabs = Maps.newHashMap();
  }

  @VisibleForTesting
  static final CommandHelpers.AsynchronousCommandResultProcessor<GenerateCredentialsResult>
      RESULT_PROCESSOR =
      new CommandHelpers.AsynchronousCommandResultProcessor<GenerateCredentialsResult>() {
    @Override
    public void processResult(CmfEntityManager cmf, GenerateCredentialsResult result) {
      for (Map.Entry<String, byte[]> e : result.credentials.entrySet()) {
        DbCredential cred = cmf.findCredentialByPrincipal(e.getKey());
        if (cred == null) {
          cmf.persistCredential(new DbCredential(e.getKey(), e.getValue()));
        } else {
          cred.setKeytab(e.getValue());
        }
      }
      if (result.mergedKeytabs.isEmpty()) {
        return;
      }
      for (DbRole role : cmf.findRoles(Lists.newArrayList(result.mergedKeytabs.keySet()))) {
        role.setMergedKeytab(result.mergedKeytabs.get(role.getId()));
      }
    }
  };

  private final ConcurrentMap<Long, Future<GenerateCredentialsResult>> runningCommands =
      Maps.newConcurrentMap();

  /** Rules of the Active Directory account passwords; read with the AD settings. */
  @VisibleForTesting
  PasswordProperties passwordProperties;

  public GenerateCredentialsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @VisibleForTesting
  GenerateCredentialsCommand(ServiceDataProvider sdp,
      KerberosCredentialsReader kerberosCredentialsReader) {
    super(sdp, kerberosCredentialsReader);
  }

  /**
   * Principals asked for by the command beside those of the roles; null for none.
   */
  protected List<String> getExtraPrincipals(DbCommand command) {
    return null;
  }

  /**
   * Finds the roles, outside proxy clusters, that need a keytab and have none, or one that lacks
   * some of their principals, and the extra principals that have no credential yet.
   */
  @VisibleForTesting
  CredentialsToGenerate findMissingCredentials(CmfEntityManager cmf,
      List<String> extraPrincipals) {
    CredentialsToGenerate ctg = new CredentialsToGenerate();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    for (DbService service : cmf.findAllServices()) {
      if (service.getCluster() != null
          && service.getCluster().getClusterType() == ClusterType.PROXY_CLUSTER) {
        continue;
      }
      ServiceHandler servHand = shr.get(service);
      if (!servHand.requiresCredentials(cmf, service)) {
        continue;
      }
      for (RoleHandler roleHand : servHand.getRoleHandlers()) {
        for (DbRole role : service.getRolesWithType(roleHand.getRoleName())) {
          if (!DeleteCredentialsCommand.requiresKeytab(cmf, roleHand, role)) {
            continue;
          }
          Collection<String> principals = roleHand.getRequiredPrincipals(role, null).values();
          if (role.getMergedKeytab() != null
              && !arePrincipalsMissingInMergedKeytab(role.getMergedKeytab(), principals)) {
            continue;
          }
          for (String principal : principals) {
            ctg.role2Princ.put(role.getId(), principal);
            DbCredential cred = cmf.findCredentialByPrincipal(principal);
            if (cred != null) {
              ctg.existingKeytabs.put(principal, cred.getKeytab());
            }
          }
        }
      }
    }
    if (extraPrincipals != null) {
      for (String principal : extraPrincipals) {
        if (cmf.findCredentialByPrincipal(principal) == null) {
          ctg.role2Princ.put(NO_ROLE, principal);
        }
      }
    }
    return ctg;
  }

  /**
   * True when the keytab cannot be read or holds no entry for one of the principals.
   */
  public static boolean arePrincipalsMissingInMergedKeytab(byte[] keytabData,
      Collection<String> principals) {
    Set<String> present = Sets.newHashSet();
    try {
      Keytab keytab = Keytab.loadKeytab(new ByteArrayInputStream(keytabData));
      for (PrincipalName name : keytab.getPrincipals()) {
        present.add(name.getName());
      }
    } catch (IOException | RuntimeException e) {
      LOG.warn("Could not read a merged keytab", e);
      return true;
    }
    return !present.containsAll(principals);
  }

  public Callable<GenerateCredentialsResult> createCallable(final CredentialsToGenerate ctg) {
    return new Callable<GenerateCredentialsResult>() {
      @Override
      public GenerateCredentialsResult call() throws Exception {
        return getUtils().runWithGenerateKrb5Conf(sdp,
            new SecurityUtils.RunnableWithKrb5Conf<GenerateCredentialsResult>() {
              @Override
              public GenerateCredentialsResult run(String krb5Conf) throws Exception {
                Map<String, String> env = null;
                try {
                  env = setupGenCredEnv();
                  env.put("KRB5_CONFIG", krb5Conf);
                  return generate(ctg, env);
                } finally {
                  // An admin keytab written only for this run is removed even on failure.
                  if (env != null && Boolean.TRUE.toString().equals(
                      env.get("DELETE_ADMIN_KEYTAB_AT_END"))) {
                    FileUtils.deleteQuietly(new File(env.get("CMF_KEYTAB_FILE")));
                  }
                }
              }
            });
      }
    };
  }

  private GenerateCredentialsResult generate(CredentialsToGenerate ctg,
      Map<String, String> adminCredentials) throws IOException, InterruptedException {
    GenerateCredentialsResult result = new GenerateCredentialsResult();
    Long maxRenewLife = sdp.getScmParamTrackerStore().get(ScmParams.MAX_RENEW_LIFE);
    for (Long roleId : ctg.role2Princ.keySet()) {
      // HTTP principals are merged first: some services read the first entry of the keytab as
      // their SPNEGO principal.
      List<String> principals = Lists.newArrayList();
      List<String> others = Lists.newArrayList();
      for (String principal : ctg.role2Princ.get(roleId)) {
        (principal.startsWith("HTTP/") ? principals : others).add(principal);
      }
      principals.addAll(others);

      LinkedHashSet<byte[]> keytabs = Sets.newLinkedHashSet();
      for (String principal : principals) {
        byte[] keytab = ctg.existingKeytabs.get(principal);
        if (keytab == null) {
          keytab = result.credentials.get(principal);
        }
        if (keytab == null) {
          LOG.info("Generating credentials for " + principal);
          keytab = generateKeytab(principal, adminCredentials,
              maxRenewLife == null ? 0L : maxRenewLife);
          result.credentials.put(principal, keytab);
        }
        keytabs.add(keytab);
      }
      if (roleId != NO_ROLE) {
        result.mergedKeytabs.put(roleId, mergeKeytabsInternal(keytabs));
      }
    }
    return result;
  }

  /**
   * The environment of the keygen script: that of {@link #setupEnv()} and, for Active Directory,
   * the server, its ports, the encryption types and the account settings.
   */
  @VisibleForTesting
  Map<String, String> setupGenCredEnv() throws IOException {
    Map<String, String> env = setupEnv();
    if (!ScmParams.KDC_TYPE_AD.equals(env.get("KDC_TYPE"))) {
      return env;
    }
    ScmParamTrackerStore params = sdp.getScmParamTrackerStore();
    putIfSet(env, "AD_SERVER", params.get(ScmParams.KDC_HOST));
    putIfSet(env, "LDAPS_PORT", params.get(ScmParams.AD_LDAPS_PORT));
    putIfSet(env, "LDAP_PORT", params.get(ScmParams.AD_LDAP_PORT));
    putIfSet(env, "ENC_TYPES",
        ScmParams.KRB_ENC_TYPES.toConfigFileString(params.get(ScmParams.KRB_ENC_TYPES)));
    putIfSet(env, "ACC_PREFIX", params.get(ScmParams.AD_ACCOUNT_PREFIX));
    putIfSet(env, "AD_DELETE_ON_REGENERATE", params.get(ScmParams.AD_DELETE_ON_REGENERATE));
    putIfSet(env, "AD_SET_ENCRYPTION_TYPES", params.get(ScmParams.AD_SET_ENCRYPTION_TYPES));
    passwordProperties = params.get(ScmParams.AD_PASSWORD_PROPERTIES);
    return env;
  }

  /**
   * Creates the principal in the KDC with the keygen script and returns its keytab.
   */
  byte[] generateKeytab(String principal, Map<String, String> adminCredentials,
      long maxRenewLife) throws IOException, InterruptedException {
    SecurityUtils utils = getUtils();
    File keytabFile = utils.createTempFile("cmf", ".keytab");
    // The script writes the keytab itself and fails on an existing file.
    keytabFile.delete();
    File keygenFile = utils.getScriptFile(getKeygenScriptName(adminCredentials.get("KDC_TYPE")));
    Map<String, String> env = Maps.newHashMap(adminCredentials);
    String password = null;
    if (ScmParams.KDC_TYPE_AD.equals(adminCredentials.get("KDC_TYPE"))) {
      password = generateRandomPassword();
      env.put("PASSWORD", password);
      long encTypes = generateEncTypes(adminCredentials.get("ENC_TYPES"));
      env.put("USER_ACCOUNT_CONTROL", String.valueOf(generateUac(encTypes)));
      if (Boolean.parseBoolean(adminCredentials.get("AD_SET_ENCRYPTION_TYPES"))) {
        env.put("SUPPORTED_ENC_TYPES", String.valueOf(encTypes));
      }
    }
    try {
      List<String> args = generateScriptArgs(principal, adminCredentials, maxRenewLife,
          keytabFile, keygenFile);
      CommandRunner.CommandResult result = CommandRunner.run(args, null, env);
      if (result.retcode != 0) {
        String errorMsg = redact(result.stderr, adminCredentials.get("SIMPLE_AUTH_PASSWORD_KEY"));
        errorMsg = redact(errorMsg, password);
        throw new IOException(keygenFile + " failed with exit code " + result.retcode
            + " and output of <<\n" + errorMsg + "\n>>");
      }
      return Files.toByteArray(keytabFile);
    } finally {
      FileUtils.deleteQuietly(keytabFile);
    }
  }

  private static String redact(String text, String secret) {
    return text == null || StringUtils.isEmpty(secret) ? text : text.replace(secret, "REDACTED");
  }

  private static String getKeygenScriptName(String kdcType) {
    if (ScmParams.KDC_TYPE_AD.equals(kdcType)) {
      return KEYGEN_AD_FILE_NAME;
    } else if (ScmParams.KDC_TYPE_IPA.equals(kdcType)) {
      return KEYGEN_IPA_FILE_NAME;
    }
    return KEYGEN_FILE_NAME;
  }

  /**
   * The keygen command line: the script, the keytab to write and the principal, and for the
   * bundled script also the maximum renewable life. A custom script (GEN_KEYTAB_SCRIPT) takes
   * the place of the bundled one.
   */
  @VisibleForTesting
  List<String> generateScriptArgs(String principal, Map<String, String> adminCredentials,
      long maxRenewLife, File keytabFile, File keygenFile) {
    List<String> args = Lists.newArrayList();
    String customScript = sdp.getScmParamTrackerStore().get(ScmParams.GEN_KEYTAB_SCRIPT);
    if (!StringUtils.isEmpty(customScript)) {
      args.add(customScript);
      args.add(keytabFile.getAbsolutePath());
      args.add(principal);
    } else {
      args.add(keygenFile.getAbsolutePath());
      args.add(keytabFile.getAbsolutePath());
      args.add(principal);
      args.add(String.valueOf(maxRenewLife));
    }
    return args;
  }

  /**
   * The msDS-SupportedEncryptionTypes value of the space or comma separated encryption types.
   *
   * @throws IllegalArgumentException on an unknown type
   */
  @VisibleForTesting
  long generateEncTypes(String encTypes) {
    long bits = 0;
    for (String type : Splitter.onPattern("[\\s,]+").omitEmptyStrings()
        .split(StringUtils.defaultString(encTypes))) {
      Long bit = ENC_TYPE_BITS.get(type.toLowerCase());
      if (bit == null) {
        throw new IllegalArgumentException("Unsupported encryption type: " + type);
      }
      bits |= bit;
    }
    return bits;
  }

  /**
   * The userAccountControl of a new account: a normal account whose password never expires,
   * limited to DES keys when any DES type is allowed.
   */
  @VisibleForTesting
  long generateUac(long encTypes) {
    long uac = UAC_NORMAL_ACCOUNT | UAC_DONT_EXPIRE_PASSWORD;
    if ((encTypes & DES_ENC_TYPES) != 0) {
      uac |= UAC_USE_DES_KEY_ONLY;
    }
    return uac;
  }

  /**
   * A random password that follows {@link #passwordProperties}: the minimum count of each kind of
   * character, exactly the minimum of spaces and special characters, letters and digits for the
   * rest, in random order.
   */
  @VisibleForTesting
  String generateRandomPassword() {
    PasswordProperties p = passwordProperties;
    List<Character> chars = Lists.newArrayList();
    addRandom(chars, LOWER, p.minLowerCaseLetters);
    addRandom(chars, UPPER, p.minUpperCaseLetters);
    addRandom(chars, DIGITS, p.minDigits);
    addRandom(chars, " ", p.minSpaces);
    addRandom(chars, new String(p.specialChars), p.minSpecialChars);
    addRandom(chars, LOWER + UPPER + DIGITS, p.length - chars.size());
    Collections.shuffle(chars, RANDOM);
    StringBuilder sb = new StringBuilder();
    for (Character c : chars) {
      sb.append(c);
    }
    return sb.toString();
  }

  private static void addRandom(List<Character> chars, String from, int count) {
    for (int i = 0; i < count && !from.isEmpty(); i++) {
      chars.add(from.charAt(RANDOM.nextInt(from.length())));
    }
  }

  byte[] mergeKeytabsInternal(LinkedHashSet<byte[]> keytabs)
      throws IOException, InterruptedException {
    return mergeKeytabs(Lists.newArrayList(keytabs));
  }

  /**
   * Merges keytabs, in the given order, into one with the merge script.
   */
  public static byte[] mergeKeytabs(List<byte[]> keytabs)
      throws IOException, InterruptedException {
    SecurityUtils utils = AppContext.getBeanByClass(SecurityUtils.class);
    File mergeFile = utils.getScriptFile(KEYMERGE_FILE_NAME);
    File merged = utils.createTempFile("cmf-merged-out", ".keytab");
    merged.delete();
    List<File> inputs = Lists.newArrayList();
    try {
      List<String> args = Lists.newArrayList(mergeFile.getAbsolutePath(),
          merged.getAbsolutePath());
      for (byte[] keytab : keytabs) {
        File in = utils.createTempFile("cmf-merged-in", ".keytab");
        inputs.add(in);
        utils.setOwnerOnlyReadWrite(in);
        Files.write(keytab, in);
        args.add(in.getAbsolutePath());
      }
      CommandRunner.CommandResult result = CommandRunner.run(args, null, null);
      if (result.retcode != 0) {
        throw new IOException(mergeFile + " failed with exit code " + result.retcode
            + " and output of <<\n" + result.stderr + "\n>>");
      }
      return Files.toByteArray(merged);
    } finally {
      for (File in : inputs) {
        FileUtils.deleteQuietly(in);
      }
      FileUtils.deleteQuietly(merged);
    }
  }

  /**
   * The encryption types error that stops the command before it starts, or null.
   */
  private String checkEncTypes() {
    ScmParamTrackerStore params = sdp.getScmParamTrackerStore();
    if (!ScmParams.KDC_TYPE_AD.equals(params.get(ScmParams.KDC_TYPE))
        || !Boolean.TRUE.equals(params.get(ScmParams.AD_SET_ENCRYPTION_TYPES))) {
      return null;
    }
    try {
      generateEncTypes(
          ScmParams.KRB_ENC_TYPES.toConfigFileString(params.get(ScmParams.KRB_ENC_TYPES)));
      return null;
    } catch (IllegalArgumentException e) {
      return e.getMessage();
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    synchronized (this) {
      CommandHelpers.abortAsynchronousCommand(command, runningCommands, MSG_PREFIX);
    }
  }

  @Override
  public void update(CmfEntityManager cmf, DbCommand command) {
    // One generation runs at a time; other commands wait until the running one is collected.
    if (!runningCommands.isEmpty() && !runningCommands.containsKey(command.getId())) {
      return;
    }
    if (!runningCommands.containsKey(command.getId())) {
      CredentialsToGenerate ctg = findMissingCredentials(cmf, getExtraPrincipals(command));
      if (ctg.role2Princ.isEmpty()) {
        command.finish(Enums.CommandState.FINISHED, true, I18n.t(MSG_PREFIX + ".noop"));
        return;
      }
      runningCommands.put(command.getId(), execService.submit(createCallable(ctg)));
    }
    synchronized (this) {
      CommandHelpers.updateAsynchronousCommand(command, runningCommands, MSG_PREFIX,
          RESULT_PROCESSOR);
    }
  }

  @Override
  public boolean isAvailable(DbNull target) {
    // Not available while a command of this name is active but not yet tracked here.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    for (DbCommand cmd : cmfEM.findCommandsByName(getName())) {
      if (!runningCommands.containsKey(cmd.getId())) {
        return false;
      }
    }
    return true;
  }

  @VisibleForTesting
  ConcurrentMap<Long, Future<GenerateCredentialsResult>> getRunningCommands() {
    return runningCommands;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_GENERATE_CREDENTIALS;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(MSG_PREFIX + ".name");
  }

  @Override
  public String getHelp() {
    return I18n.t(MSG_PREFIX + ".help");
  }

  @Override
  public DbCommand execute(DbNull target, CmdArgs arguments, DbCommand parent) {
    // The work starts in later update calls; a bad encryption types setting fails it at once.
    DbCommand cmd = CommandUtils.createCommand(getName());
    CommandUtils.storeCmdArguments(cmd, arguments);
    String error = checkEncTypes();
    if (error != null) {
      cmd.finish(Enums.CommandState.FINISHED, false, error);
    }
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);
    cmd.setParent(parent);
    return cmd;
  }
}
