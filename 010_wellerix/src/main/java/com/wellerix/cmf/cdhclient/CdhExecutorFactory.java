/*
 * Builds CdhExecutor instances whose threads run under a CDHUrlClassLoader picked by a SHA-512 key
 * over the library path, the optional MR subpath, selected config options and, for secure configs
 * with a principal, the principal and keytab bytes. Loaders live in a size-bounded cache that can
 * also expire on access, and its removal listener calls unref. createExecutor takes its own
 * reference, skips loaders already DISPOSED, and initializes an UNINITIALIZED loader once under a
 * global lock, logging in through a setup task run on the new executor. A failed setup marks the
 * loader ERROR and drops it from the cache, and only a READY loader yields an executor.
 */
package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for creating executors that will run tasks inside deep class loaders for
 * the given CDH versions.
 */
public class CdhExecutorFactory {

  /**
   * Package-private because CdhExecutor's security wrapper logs through it as well.
   */
  static final Logger LOG = LoggerFactory.getLogger(CdhExecutorFactory.class);

  /**
   * Read once from a system property, default 10; a new loader beyond this count evicts an entry,
   * which fires the removal listener.
   */
  @VisibleForTesting
  static final int MAX_CACHE_SIZE = Integer.getInteger("cloudera.cdhclient.max_cache_size", 10);

  /**
   * Name of the default security configuration file used by the factory.
   */
  @VisibleForTesting
  static final String SECURITY_CONF_FILE = "cdh-client-security.xml";

  /**
   * Optional path containing a directory that will host keytab files.  If not
   * specified, temporary files are created in the System temporary directory.
   */
  public static final String CLOUDERA_KEYTAB_DIR_LOCATION = "cloudera.cdhclient.keytab.dir.location";

  /**
   * Put into the config by createConfig; its presence relaxes the credential check in
   * createExecutor, and as an entry of KNOWN_BAD_OPTS it also feeds the loader key.
   */
  private static final String DEPRECATED_CONFIG_MARKER = CdhExecutorFactory.class.getName() + ".__DEPRECATED__";
  /**
   * Hashed in place of an absent option, so a missing option still adds a fixed string to the
   * loader key.
   */
  private static final String NULL_CFG_VALUE = CdhExecutorFactory.class.getName() + ".__NULL__";
  /**
   * Static, so first-time loader initialization is serialized across all factory instances, not
   * just within one.
   */
  private static final Object INIT_LOCK = new Object();

  @VisibleForTesting
  static final String[] KNOWN_BAD_OPTS;
  static {
    // Options whose values are hashed into the loader key, so configs that differ in any of them
    // get separate class loaders.
    String[] badOpts = new String[] {
        "hadoop.security.authentication",
        "hadoop.rpc.protection",
        DEPRECATED_CONFIG_MARKER
    };

    String extraOptsStr = System.getProperty("cloudera.cdhclient.extra_bad_opts", "");
    // Splitting an empty string yields a one-element array, so this list gains one entry even when
    // the property is unset.
    String[] extraOpts = extraOptsStr.split(",");
    if (extraOpts.length > 0) {
      LOG.info("Adding options to bad options list: {}", Joiner.on(",").join(extraOpts));
    }

    // Built-in options come first, then the extra ones; createLoaderKey hashes them in this order,
    // so reordering changes every key.
    KNOWN_BAD_OPTS = new String[badOpts.length + extraOpts.length];
    System.arraycopy(badOpts, 0, KNOWN_BAD_OPTS, 0, badOpts.length);
    System.arraycopy(extraOpts, 0, KNOWN_BAD_OPTS, badOpts.length, extraOpts.length);
  }

  /**
   * Keyed by the hex digest from createLoaderKey.
   */
  private final Cache<String, CDHUrlClassLoader> classLoaders;
  private final Map<CdhVersion, String> cdhPaths;

  /**
   * Instantiates a new factory with the given configuration.
   *
   * @param cdhPaths Map with paths to each CDH version supported. The path is the
   *        absolute path to the root of the directory that contains the client libraries
   *        for the given CDH version.
   * @param cacheTTL If set, evict class loader cache instances after this duration.
   * @param kerberosRenewalPeriod The frequency of kerberos ticket renewal.
   */
  public CdhExecutorFactory(Map<CdhVersion, String> cdhPaths, Duration cacheTTL, Duration kerberosRenewalPeriod) {
    this.cdhPaths = cdhPaths;

    CacheBuilder<String, CDHUrlClassLoader> builder = CacheBuilder.newBuilder()
        .maximumSize(MAX_CACHE_SIZE)
        .removalListener(new RemovalListener<String, CDHUrlClassLoader>() {
          @Override
          public void onRemoval(RemovalNotification<String, CDHUrlClassLoader> notification) {
            LOG.info("Class loader {} evicted from cache.", notification.getKey());
            // Guava calls this on size eviction, expiry and explicit invalidation alike, so
            // invalidate and clearCache also release a reference.
            notification.getValue().unref();
          }
        });

    if (cacheTTL != null) {
      // Expiry counts from last access, e.g. with a 30-minute TTL a loader not fetched for 30
      // minutes is evicted and unref'd.
      builder.expireAfterAccess(cacheTTL.getMillis(), TimeUnit.MILLISECONDS);
    }

    this.classLoaders = builder.build();

    if (kerberosRenewalPeriod != null) {
      LOG.info("Setting tgt renewal period to {}.", kerberosRenewalPeriod);
      // Set through a static SecurityUtil call rather than stored on this factory.
      SecurityUtil.setTgtLoginValidityPeriodMin(kerberosRenewalPeriod);
    }
  }

  private boolean needMrSubPath(CdhVersion cdhVersion) {
    // Only CDH5 on a Java newer than 6 uses an mr1 or mr2 subdirectory; every other case loads
    // from the library root alone.
    return cdhVersion == CdhVersion.CDH5 && !SystemUtils.IS_JAVA_1_6;
  }

  public CdhExecutor createExecutor(
      final CdhVersion cdhVersion,
      @Nullable String mrSubPath,
      Configuration config,
      String principal,
      String keytabFile,
      final byte[] keytabBytes,
      int threadPoolSize) {
    final String libPath = cdhPaths.get(cdhVersion);
    // A version absent from cdhPaths fails here, before any cache or file work.
    Preconditions.checkArgument(libPath != null, "Library path for version %s not set.", cdhVersion);
    Preconditions.checkArgument(keytabFile == null || keytabBytes == null, "Only one of keytab file or keytab bytes should be provided.");

    final boolean isSecure = HadoopConfiguration.isSecure(config);
    // Without the deprecated marker, a secure config needs a principal plus one keytab source.
    if (config.getString(DEPRECATED_CONFIG_MARKER) == null) {
      Preconditions.checkArgument((!isSecure || (principal != null && (keytabFile != null || keytabBytes != null))),
          "Secure service requires a principal and its keytab.");
    } else {
      // Configurations from the deprecated createConfig() may come without any credentials.
      Preconditions.checkArgument((!isSecure || (principal != null || (keytabFile == null && keytabBytes == null))),
          "Both Kerberos principal and keytab must be provided.");
    }

    // Resolved under libPath, e.g. "/opt/cdh5" with "mr1" gives "/opt/cdh5/mr1".
    final String mrPath =
        (mrSubPath == null) ? null : new File(libPath, mrSubPath).getPath();
    final String loaderKey = createLoaderKey(libPath, mrPath, config, principal,
        keytabFile, keytabBytes);
    // Runs only on a cache miss; Guava loads each key once even when several threads ask at the
    // same time.
    Callable<CDHUrlClassLoader> factory = new Callable<CDHUrlClassLoader>() {
      @Override
      public CDHUrlClassLoader call() {
        LOG.info(String.format(
            "Instantiating CDH classloader: version %s, key %s, path %s, mrPath %s",
            cdhVersion, loaderKey, libPath, mrPath));

        ImmutableList.Builder<String> builder = ImmutableList.builder();
        builder.add(libPath);
        if (mrPath != null) {
          builder.add(mrPath);
        }

        return new CDHUrlClassLoader(cdhVersion, builder.build(), loaderKey);
      }
    };

    CDHUrlClassLoader classLoader = null;
    // The reference is taken before the state check; a loader found DISPOSED gets that reference
    // released and the lookup repeats.
    while (classLoader == null) {
      try {
        classLoader = classLoaders.get(loaderKey, factory);
      } catch (ExecutionException ee) {
        LOG.error("Error fetching class loader from cache.", ee);
        // Rethrows the loader's own failure rather than the ExecutionException wrapper.
        throw Throwables.propagate(ee.getCause());
      }

      classLoader.ref();
      if (classLoader.getState() == CDHUrlClassLoader.State.DISPOSED) {
        LOG.info("Class loader {} not alive, discarding.", loaderKey);
        classLoader.unref();
        classLoader = null;
      }
    }

    // The executor exists before initialization because the login task must run on its threads;
    // with no principal, tasks skip the SecurityWrapper, so no relogin or doAs happens.
    CdhExecutor executor = new CdhExecutor(cdhVersion, classLoader, isSecure && (principal != null),
        threadPoolSize);
    // Double-checked: the state is tested again under INIT_LOCK so only one caller initializes a
    // shared loader.
    if (classLoader.getState() == CDHUrlClassLoader.State.UNINITIALIZED) {
      synchronized (INIT_LOCK) {
        if (classLoader.getState() == CDHUrlClassLoader.State.UNINITIALIZED) {
          try {
            if (isSecure) {
              final File ktDir;
              // Keytab bytes have no path, so they are written to a temp file inside a new
              // directory.
              if (keytabBytes != null)
              {
                ktDir = createKeytabDir(config);
                try {
                  setOwnerOnlyReadWrite(ktDir);
                  File ktFile = File.createTempFile("hadoop", ".keytab", ktDir);
                  FileUtils.writeByteArrayToFile(ktFile, keytabBytes);
                  // The login needs a keytab path, so the bytes are written to a private
                  // temp dir that is deleted when the class loader is disposed.
                  keytabFile = ktFile.getAbsolutePath();
                  // The directory and the keytab written into it are deleted when the class loader
                  // is disposed.
                  classLoader.setDisposeAction(new Runnable() {
                    @Override
                    public void run() {
                      deleteDirQuietly(ktDir);
                    }
                  });
                } catch (Exception e) {
                  // If writing fails, the directory is removed right away, since no dispose action
                  // was registered yet.
                  deleteDirQuietly(ktDir);
                  throw Throwables.propagate(e);
                }
              }

              SecureClassLoaderSetupTask setup = new SecureClassLoaderSetupTask(principal, keytabFile);
              // Bypasses the SecurityWrapper because no login has happened yet; get blocks until
              // the login finishes and rethrows its failure.
              executor.runTaskDirect(setup).get();
            }
          } catch (Exception e) {
            // ERROR stops other callers from reusing the loader; dispose releases this executor's
            // reference, and invalidate drops the cache entry so the next call builds a new
            // loader.
            classLoader.setState(CDHUrlClassLoader.State.ERROR);
            executor.dispose();
            classLoaders.invalidate(loaderKey);
            throw Throwables.propagate(e);
          }

          // Also reached for non-secure configs, where no setup task runs.
          classLoader.setState(CDHUrlClassLoader.State.READY);
        }
      }
    }

    // Catches a loader left in ERROR by another thread's failed setup; the executor made here is
    // disposed before throwing.
    if (classLoader.getState() != CDHUrlClassLoader.State.READY) {
      executor.dispose();
      throw new IllegalStateException("Class loader not successfully initialized.");
    }
    return executor;
  }

  @VisibleForTesting
  static File createKeytabDir(Configuration config) throws IllegalStateException, IOException {
    // A configured directory goes through SecurityUtil.createTempDir; otherwise Guava makes a
    // directory under the system temp dir.
    String keytabDir = config.getString(CLOUDERA_KEYTAB_DIR_LOCATION, null);
    if (keytabDir == null) {
      return Files.createTempDir();
    } else {
      return SecurityUtil.createTempDir(keytabDir);
    }
  }

  public CdhExecutor createExecutor(CdhVersion cdhVersion, Configuration config, String principal,
      String keytabFile, int threadPoolSize) {
    // These overloads pass null keytab bytes and default to mr1 when a subdirectory is needed.
    return createExecutor(cdhVersion, needMrSubPath(cdhVersion) ? "mr1" : null, config, principal,
        keytabFile, null, threadPoolSize);
  }

  /**
   * Creates an executor that runs tasks with the class loader for the given CDH version.
   *
   * @param cdhVersion The CDH major version to create the executor for.
   * @param isMR2 If true, use the MR2 subdirectory rather than the MR1 one, where a
   *        subdirectory is needed.
   * @param config Security configuration to be used.
   * @param principal The KRB principal used to authenticate, if required. Can be null.
   * @param keytabFile The file containing the KRB keytab for the principal, if required.
   * @param threadPoolSize Number of threads to allocate in the executor to handle the
   *        work items.
   * @return The new executor.
   */
  public CdhExecutor createExecutor(CdhVersion cdhVersion, boolean isMR2,
      Configuration config, String principal, String keytabFile, int threadPoolSize) {

    String mrSubPath = null;
    if (needMrSubPath(cdhVersion)) {
      // With isMR2 true a CDH5 loader uses "mr2"; otherwise "mr1".
      mrSubPath = isMR2 ? "mr2" : "mr1";
    }

    return createExecutor(cdhVersion, mrSubPath, config, principal,
        keytabFile, null, threadPoolSize);
  }

  public CdhExecutor createExecutor(CdhVersion cdhVersion, Configuration config, String principal,
      byte[] keytab, int threadPoolSize) {
    return createExecutor(cdhVersion, needMrSubPath(cdhVersion) ? "mr1" : null, config,
        principal, null, keytab, threadPoolSize);
  }

  @Deprecated
  public MapConfiguration createConfig(boolean isSecure) {
    // The marker value tags the config so createExecutor accepts it without credentials.
    Object authValue = isSecure ? "kerberos" : "simple";
    Map<String, Object> config = ImmutableMap.<String, Object>of(
        "hadoop.security.authentication", authValue,
        DEPRECATED_CONFIG_MARKER, DEPRECATED_CONFIG_MARKER);
    return new MapConfiguration(config);
  }

  @VisibleForTesting
  void clearCache() {
    classLoaders.invalidateAll();
  }

  @VisibleForTesting
  String createLoaderKey(String libPath, String mrPath, Configuration config, String principal,
      String keytabFile, byte[] keytab) {
    // Every input is hashed in a fixed order, so two calls give the same key only when all hashed
    // values match.
    final Hasher sha512 = Hashing.sha512().newHasher();
    sha512.putString(libPath, StandardCharsets.UTF_8);
    if (mrPath != null) {
      sha512.putString(mrPath, StandardCharsets.UTF_8);
    }
    for (String badOpt : KNOWN_BAD_OPTS) {
      sha512.putString(badOpt, StandardCharsets.UTF_8);
      // Both the option name and its value are hashed, with NULL_CFG_VALUE standing in when the
      // option is absent.
      sha512.putString(config.getString(badOpt, NULL_CFG_VALUE), StandardCharsets.UTF_8);
    }
    if (HadoopConfiguration.isSecure(config) && principal != null) {
      sha512.putString(principal, StandardCharsets.UTF_8);
      try {
        // Only the keytab contents are hashed, not its path, so the same keytab at two paths maps
        // to the same key.
        sha512.putBytes(keytabFile != null ? Files.toByteArray(new File(keytabFile)) : keytab);
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }
    // Handle HBase RPC engine-related configuration.
    String rpcEngine = config.getString("hbase.rpc.engine");
    if (HadoopConfiguration.isSecure(config)) {
      // Under security, SecureRpcEngine is left out of the hash, giving the same key as an unset
      // engine.
      if (rpcEngine != null && !"org.apache.hadoop.hbase.ipc.SecureRpcEngine".equals(rpcEngine)) {
        sha512.putString("hbase.rpc.engine", StandardCharsets.UTF_8);
        sha512.putString(rpcEngine, StandardCharsets.UTF_8);
      }
    } else {
      if (rpcEngine != null) {
        sha512.putString("hbase.rpc.engine", StandardCharsets.UTF_8);
        sha512.putString(rpcEngine, StandardCharsets.UTF_8);
      }
    }
    // A SHA-512 digest is 64 bytes, so the key is a 128-character hex string.
    return sha512.hash().toString();
  }

  private void deleteDirQuietly(File dir) {
    // Null is allowed, so a directory that was never created can be passed in.
    if (dir != null) {
      try {
        FileUtils.deleteDirectory(dir);
      } catch (Exception e) {
        LOG.warn("Failed to delete temp dir.", e);
      }
    }
  }

  /**
   * Sets keytab file and temp directory to be owner read/write-only
   */
  private void setOwnerOnlyReadWrite(File file) {
    // Clears each permission for everyone, then grants it back to the owner; execute is regranted
    // only for a directory so it stays traversable. The first failing call stops the chain and
    // throws.
    if (!file.setReadable(false, false) ||
        !file.setReadable(true) ||
        !file.setWritable(false, false) ||
        !file.setWritable(true) ||
        !file.setExecutable(false, false) ||
        (file.isDirectory() && !file.setExecutable(true))) {
      throw new IllegalArgumentException("Cannot change permissions for "
          + file.getAbsolutePath());
    }
  }

  private static class SecureClassLoaderSetupTask implements Runnable {

    /**
     * Map keys passed to login together with the key names it should read.
     */
    private static final String KEYTAB_KEY = "cloudera.cdhclient.kerberos.keytab";
    private static final String PRINCIPAL_KEY = "cloudera.cdhclient.kerberos.principal";

    private final String keytab;
    private final String principal;

    SecureClassLoaderSetupTask(String principal, String keytab) {
      this.keytab = keytab;
      this.principal = principal;
    }

    @Override
    public void run() {
      CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
      try {
        // The security config file is added before login in the loader's own Hadoop classes.
        factory.addDefaultResource(SECURITY_CONF_FILE);
        // only login if a principal is configured
        if (principal != null) {
          // Runs once per loader, on an executor thread so the login happens under that loader's
          // context.
          factory.login(ImmutableMap.of(
              KEYTAB_KEY, keytab,
              PRINCIPAL_KEY, principal),
              KEYTAB_KEY,
              PRINCIPAL_KEY);
        }
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }

  }

}
