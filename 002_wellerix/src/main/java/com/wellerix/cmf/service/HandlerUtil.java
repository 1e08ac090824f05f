package com.wellerix.cmf.service;

import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.InMemorySourceFile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the service and role handlers: resolved configurations, config file
 * generation and packing, process resources, status links and file transfer sources.
 */
public class HandlerUtil {
  private static final Logger LOG = LoggerFactory.getLogger(HandlerUtil.class);

  /** The value that makes a TLS path or password parameter take the generated TLS files. */
  private static final String AUTO_TLS_VALUE = "{{CM_AUTO_TLS}}";

  private static final SecureRandom RANDOM = new SecureRandom();

  /** The states of a role that is either up or down. */
  public static final Set<String> UP_DOWN = ImmutableSet.of("UP", "DOWN");

  private HandlerUtil() {
  }

  // ---------------------------------------------------------------------------------------------
  // Handler maps

  /** The role handlers by role type; a null handler (a role the release lacks) is skipped. */
  public static ImmutableMap<String, RoleHandler> makeRoleHandlerMap(RoleHandler... handlers) {
    return makeRoleHandlerMap(Arrays.asList(handlers));
  }

  public static ImmutableMap<String, RoleHandler> makeRoleHandlerMap(
      Iterable<? extends RoleHandler> handlers) {
    ImmutableMap.Builder<String, RoleHandler> map = ImmutableMap.builder();
    for (RoleHandler rh : handlers) {
      if (rh != null) {
        map.put(rh.getRoleName(), rh);
      }
    }
    return map.build();
  }

  /** The role commands by command name. */
  public static ImmutableMap<String, RoleCommandHandler<?>> makeRoleCommandMap(
      RoleCommandHandler<?>... commands) {
    ImmutableMap.Builder<String, RoleCommandHandler<?>> map = ImmutableMap.builder();
    for (RoleCommandHandler<?> cmd : commands) {
      map.put(cmd.getName(), cmd);
    }
    return map.build();
  }

  /**
   * Checks that every parameter that a descriptor declares as provided is defined by the
   * parameters of the handler.
   */
  public static void validateProvidedParams(Set<String> providedParams,
      Set<ParamSpec<?>> params) {
    Set<String> defined = Sets.newHashSet();
    for (ParamSpec<?> ps : params) {
      defined.add(ps.getTemplateName());
    }
    Set<String> missing = Sets.difference(providedParams, defined);
    if (!missing.isEmpty()) {
      throw new IllegalStateException("Provided parameters are not defined: " + missing);
    }
  }

  /**
   * Makes the role's internal user, through which the role's process calls the server, with a
   * new password and the role the handler asks for; an existing one gets a new password.
   */
  public static DbUser createOrUpdateInternalUser(CmfEntityManager em, DaemonRoleHandler rh,
      ServiceDataProvider sdp, DbRole role) {
    OperationsManager om = sdp.getOperationsManager();
    String name = DbUser.getInternalUserName(role.getName());
    byte[] secret = new byte[16];
    RANDOM.nextBytes(secret);
    String password = BaseEncoding.base16().lowerCase().encode(secret);
    DbUser user = em.findUserByName(name);
    if (user == null) {
      user = om.addUser(em, name, password);
    } else {
      om.setUserPassword(em, user, password);
    }
    om.assignUserRoles(em, user, ImmutableSet.of(rh.getInternalUserRole(role)));
    return user;
  }

  // ---------------------------------------------------------------------------------------------
  // Configurations

  /**
   * The configuration of a role (or, for a null role, of the role type's base group): the
   * service's and the role's parameters with their defaults, as set for the role.
   */
  public static Map<String, Object> getConfigs(ServiceHandler sh, DbService service,
      DbRole role, RoleHandler rh) {
    Map<String, String> raw;
    if (role != null) {
      // A role not yet in a service has only its own configs.
      raw = service == null ? Maps.<String, String>newHashMap()
          : Maps.newHashMap(service.getServiceConfigsMap(role.getRoleConfigGroup()));
      raw.putAll(role.getConfigsMap());
    } else if (rh != null) {
      DbRoleConfigGroup base = service.getBaseRoleConfigGroup(rh.getRoleName());
      raw = base != null ? service.getServiceConfigsMap(base)
          : service.getServiceConfigsMap(rh.getRoleName());
    } else {
      raw = service.getServiceConfigsMap();
    }
    return toConfigs(sh, rh, raw);
  }

  public static Map<String, Object> getConfigs(ServiceHandler sh, DbService service,
      DbRoleConfigGroup group, RoleHandler rh) {
    return toConfigs(sh, rh, service.getServiceConfigsMap(group));
  }

  public static Map<String, Object> getConfigs(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh) {
    return getConfigs(sdp.getServiceHandlerRegistry().get(service), service, role, rh);
  }

  public static Map<String, Object> getConfigs(ServiceDataProvider sdp, DbService service,
      DbRoleConfigGroup group, RoleHandler rh) {
    return getConfigs(sdp.getServiceHandlerRegistry().get(service), service, group, rh);
  }

  private static Map<String, Object> toConfigs(ServiceHandler sh, RoleHandler rh,
      Map<String, String> raw) {
    Map<String, Object> configs = Maps.newHashMap();
    if (sh != null) {
      configs.putAll(sh.getConfigSpec().toMap(raw));
    }
    if (rh != null) {
      configs.putAll(rh.getConfigSpec().toMap(raw));
    }
    return configs;
  }

  /**
   * The config files of the context's config spec, each with its generator. Generators that
   * skip their file for this context are left out.
   */
  public static Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(
      ConfigEvaluationContext ctx) throws ConfigGenException {
    Map<ConfigFile, ConfigFileGenerator> files = Maps.newLinkedHashMap();
    for (ConfigFileGenerator gen : ctx.getConfigSpec().getAllGenerators()) {
      putConfigFile(ctx, gen, files);
    }
    return files;
  }

  private static void putConfigFile(ConfigEvaluationContext ctx, ConfigFileGenerator gen,
      Map<ConfigFile, ConfigFileGenerator> files) throws ConfigGenException {
    try {
      files.put(gen.generateConfigFile(ctx), gen);
    } catch (SkippedConfigGenerationException e) {
      LOG.debug("Skipped {}: {}", gen.getOutputFileName(), e.getMessage());
    }
  }

  /**
   * The role's config files plus the files of the extra generators, packed as a zip.
   */
  public static byte[] generateConfigsPlus(ServiceDataProvider sdp, DbRole role,
      RoleHandler rh, Map<String, Object> configs, Set<? extends ConfigFileGenerator> extra)
      throws ConfigGenException {
    ConfigEvaluationContext ctx =
        ConfigEvaluationContext.of(sdp, role.getService(), role, rh, configs);
    Map<ConfigFile, ConfigFileGenerator> files = Maps.newLinkedHashMap(rh.generateConfigFiles(ctx));
    for (ConfigFileGenerator gen : extra) {
      putConfigFile(ctx, gen, files);
    }
    return emitConfigFiles(files, false);
  }

  /**
   * Writes the config files into a zip, by path. Two files of one path are allowed only if both
   * generators allow conflict resolution and at most one of them has contents; that one is kept.
   *
   * @param useCmfMarker whether the files carry the marker that they were generated
   */
  public static byte[] emitConfigFiles(Map<ConfigFile, ConfigFileGenerator> files,
      boolean useCmfMarker) throws ConfigGenException {
    Map<String, byte[]> contents = Maps.newLinkedHashMap();
    Map<String, ConfigFileGenerator> generators = Maps.newHashMap();
    for (Map.Entry<ConfigFile, ConfigFileGenerator> e : files.entrySet()) {
      String path = e.getKey().getPath();
      ConfigFileGenerator gen = e.getValue();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      gen.generate(e.getKey(), out, useCmfMarker);
      byte[] bytes = out.toByteArray();

      byte[] existing = contents.get(path);
      if (existing == null) {
        contents.put(path, bytes);
        generators.put(path, gen);
        continue;
      }
      ConfigFileGenerator other = generators.get(path);
      if (!gen.allowConfigFileConflictResolution()
          || !other.allowConfigFileConflictResolution()) {
        throw new IllegalStateException("Config file generated more than once: " + path);
      }
      if (existing.length > 0 && bytes.length > 0) {
        throw new IllegalStateException("Conflicting contents for config file " + path);
      }
      if (bytes.length > 0) {
        contents.put(path, bytes);
        generators.put(path, gen);
      }
    }
    return ZipUtil.toZipFromBytes(contents);
  }

  /**
   * Adds every file below the directory to the zip, named by its path relative to the
   * directory, and finishes the zip.
   */
  public static void archiveDirectory(File dir, ZipArchiveOutputStream zaos)
      throws IOException {
    addToArchive(dir, "", zaos);
    zaos.finish();
  }

  private static void addToArchive(File dir, String prefix, ZipArchiveOutputStream zaos)
      throws IOException {
    File[] children = dir.listFiles();
    if (children == null) {
      throw new IOException("Cannot list directory " + dir);
    }
    Arrays.sort(children);
    for (File f : children) {
      String name = prefix + f.getName();
      if (f.isDirectory()) {
        addToArchive(f, name + "/", zaos);
        continue;
      }
      zaos.putArchiveEntry(new ZipArchiveEntry(f, name));
      try (InputStream in = new FileInputStream(f)) {
        IOUtils.copy(in, zaos);
      }
      zaos.closeArchiveEntry();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Auto-TLS

  /** Auto-TLS configures services of every release the server manages. */
  public static boolean isAutoTlsSupportedForVersion(Release release) {
    return release != null;
  }

  /**
   * The changes that turn on generated TLS for the parameters labelled for it: switches become
   * true, key store and trust store paths and passwords take the generated files.
   */
  public static Map<ParamSpec<?>, String> computeAutoTlsChangesForConfigSpec(ConfigSpec cs,
      ScmParams.AutoTLSServicesType autoTlsType) {
    if (autoTlsType == null || autoTlsType == ScmParams.AutoTLSServicesType.NONE) {
      return ImmutableMap.of();
    }
    ImmutableMap.Builder<ParamSpec<?>, String> changes = ImmutableMap.builder();
    for (ParamSpec<?> ps : cs.getParams()) {
      if (!ps.getLabels().contains(ParamSpecLabel.TLS_AUTO)) {
        continue;
      }
      if (ps instanceof BooleanParamSpec) {
        changes.put(ps, Boolean.TRUE.toString());
      } else if (ps instanceof PathParamSpec || ps instanceof PasswordParamSpec) {
        changes.put(ps, AUTO_TLS_VALUE);
      }
    }
    return changes.build();
  }

  // ---------------------------------------------------------------------------------------------
  // Resources

  public static ResourceUnion newDirectoryResource(String path, Map<String, Object> configs,
      String user, ParamSpec<String> groupPS, int mode) {
    return ResourcesUtil.newDirectoryResource(path, user, groupPS.extract(configs), mode);
  }

  public static ResourceUnion newDirectoryResource(String path, Map<String, Object> configs,
      String user, ParamSpec<String> groupPS, int mode, boolean dynamic) {
    ResourceUnion ru = newDirectoryResource(path, configs, user, groupPS, mode);
    ru.setDynamic(dynamic);
    return ru;
  }

  public static ResourceUnion newDirectoryResource(String path, Map<String, Object> configs,
      ParamSpec<String> userPS, ParamSpec<String> groupPS, int mode) {
    return newDirectoryResource(path, configs, userPS.extract(configs), groupPS, mode);
  }

  public static ResourceUnion newLogDirectoryResource(String path, Map<String, Object> configs,
      String user, ParamSpec<String> groupPS, int mode) {
    return ResourcesUtil.newLogDirectoryResource(path, user, groupPS.extract(configs), mode);
  }

  // ---------------------------------------------------------------------------------------------
  // Links

  /**
   * The base link that users follow to a web server of the role, such as "http://host:port/", on
   * the host's public name where it has one.
   */
  public static String formatHttpStatusLink(DbRole role, int port, boolean ssl) {
    return String.format("%s://%s:%d/", ssl ? "https" : "http",
        role.getHost().getPublicNameIfAvailable(), port);
  }

  public static String formatHttpStatusLink(DbRole role, int port) {
    return formatHttpStatusLink(role, port, false);
  }

  /** The base URL of the role's web UI; null if it has none. */
  public static String formatDaemonWebUIBaseUrl(DbRole role, AbstractDaemonRoleHandler rh) {
    Integer port = rh.getWebUIPort(role);
    if (port == null) {
      return null;
    }
    // The server itself connects here, so the host's own name is used, not its public one.
    return String.format("%s://%s:%d/", rh.isWebUISSLEnabled(role) ? "https" : "http",
        role.getHost().getName(), port);
  }

  // ---------------------------------------------------------------------------------------------
  // Zip files and file transfer sources

  /** A zip written to memory. */
  public static class ByteBackedZipFile extends ZipUtil.ByteBackedZipFile {
  }

  /** A file to send whose contents are held in memory. */
  public static class ByteArrayFile extends InMemorySourceFile {
    private final String name;
    private final byte[] contents;

    public ByteArrayFile(String name, byte[] contents) {
      this.name = Preconditions.checkNotNull(name);
      this.contents = Preconditions.checkNotNull(contents);
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public long getLength() {
      return contents.length;
    }

    @Override
    public InputStream getInputStream() {
      return new ByteArrayInputStream(contents);
    }
  }

  /**
   * A file to send under another name, which hashes its contents as they are read. Once the
   * file has been read to its end, {@link #getHexadecimalHash()} gives the SHA-256 hash in
   * hexadecimal.
   */
  public static class HashedCustomNameFileSystemFile extends FileSystemFile {
    private final String name;
    private MessageDigest digest;
    private byte[] hash;

    public HashedCustomNameFileSystemFile(File file, String name) {
      super(file);
      this.name = Preconditions.checkNotNull(name);
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      try {
        digest = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException e) {
        throw new IOException(e);
      }
      hash = null;
      return new DigestInputStream(super.getInputStream(), digest) {
        @Override
        public int read() throws IOException {
          int b = super.read();
          if (b < 0) {
            done();
          }
          return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
          int n = super.read(buf, off, len);
          if (n < 0) {
            done();
          }
          return n;
        }
      };
    }

    private void done() {
      if (hash == null && digest != null) {
        hash = BaseEncoding.base16().lowerCase().encode(digest.digest())
            .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
      }
    }

    /** The hash of the contents read, in hexadecimal; null before the file was read through. */
    public byte[] getHexadecimalHash() {
      return hash;
    }
  }
}
