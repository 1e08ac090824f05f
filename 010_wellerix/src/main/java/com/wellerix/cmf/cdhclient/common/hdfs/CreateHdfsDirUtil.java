/*
 * Command-line tool that makes sure one HDFS directory exists with the requested owner, group and
 * permission bits. main calls parseArgs to fill the instance fields from flags and four positional
 * arguments, then runCreateDirectory, which builds an executor for the chosen client version and
 * runs the work as a task on it. Inside the task, createDirectory loads core-site.xml and
 * hdfs-site.xml and opens the file system. It then either creates and chowns the directory or only
 * adjusts the permission of an existing one, retrying I/O failures once a second until the
 * timeout. The executor factory, Hadoop object factory and loaded configuration are cached in
 * fields after first use, and they read fields that parseArgs fills, so parseArgs must run first.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * An HDFS utility class to create an HDFS directory (IF it does not already exist).
 */
public class CreateHdfsDirUtil {

  private static final Logger LOG = Logger.getLogger(CreateHdfsDirUtil.class);

  /**
   * Integer keys shared by CDH_MAPPING and getCdhPathsBuilder; they are the only values
   * --cdh_version accepts.
   */
  private static final Integer CDH_5_JARS_KEY = new Integer(5);
  private static final Integer CDH_6_JARS_KEY = new Integer(6);
  private static final Integer CDH_7_JARS_KEY = new Integer(7);
  /**
   * Maps the --cdh_version number to the client version; parseArgs rejects any number that is not
   * a key here.
   */
  private static final Map<Integer, CdhVersion> CDH_MAPPING = ImmutableMap.of(CDH_5_JARS_KEY, CdhVersion.CDH5, CDH_6_JARS_KEY, CdhVersion.CDH6, CDH_7_JARS_KEY, CdhVersion.CDH7);

  /**
   * Seconds that createDirectory keeps retrying I/O failures before giving up.
   */
  private static int RETRY_TIMEOUT_DEFAULT = 120;
  private static final String SCM_KERBEROS_PRINCIPAL = "SCM_KERBEROS_PRINCIPAL";
  private static final String HDFS_KEYTAB = "hdfs.keytab";
  private static final String DEFAULT_PARENT_DIR_PERMISSION = "0771";
  private static final String TMP_DIR = "/tmp";
  private static final String TMP_DIR_PERMISSION = "1777";

  private String mgmtHome;
  private String confDir;
  private boolean useKerberos = false;
  private String directory;
  private String user;
  private String group;
  private String permission;
  private String principal;
  /**
   * The default is a bare file name, so --use_kerberos without an absolute --keytab needs
   * --conf_dir to resolve it.
   */
  private String keytabFilename = HDFS_KEYTAB;
  private int retryTimeout = RETRY_TIMEOUT_DEFAULT;

  private CdhExecutorFactory cdhExecutorFactory;
  private CdhHadoopObjectFactory cdhHadoopObjectFactory;
  /**
   * Stays null until --cdh_version is parsed; parseArgs fails if it is still null after the loop.
   */
  private Integer cdhVersion;
  private HadoopConfiguration hadoopConfiguration;

  /**
   * Flags may appear anywhere; every other argument fills directory, user, group and permission in
   * that order, and a fifth is rejected. For example, --mgmt_home M --cdh_version 6 /data/x hdfs
   * hadoop 755 sets all four, while leaving off 755 makes it return false. It logs the first
   * problem it finds and returns false.
   */
  boolean parseArgs(String [] args) {
    if (args == null) {
      return false;
    }

    for (int i=0; i<args.length; ++i) {
      if ("--mgmt_home".equals(args[i])) {
        // A flag that needs a value but is the last argument fails here.
        if ((i+1) >= args.length) {
          LOG.error("--mgmt_home requires 1 argument");
          return false;
        }
        mgmtHome = args[i+1];
        ++i;
      } else if ("--cdh_version".equals(args[i])) {
        if ((i+1) >= args.length) {
          LOG.error("--cdh_version requires 1 argument");
          return false;
        }
        try {
          // Any integer parses here, such as 4; the CDH_MAPPING check after the loop rejects the
          // unsupported ones.
          cdhVersion = Integer.valueOf(args[i + 1]);
        } catch (NumberFormatException e) {
          LOG.error("--cdh_version expects 1 integer argument, " + args[i+1]);
          return false;
        }
        ++i;
      } else if ("--conf_dir".equals(args[i])) {
          if ((i+1) >= args.length) {
            LOG.error("--conf_dir requires 1 argument");
            return false;
          }
          confDir = args[i+1];
          ++i;
      } else if ("--use_kerberos".equals(args[i])) {
          // This flag takes no value, so i is not advanced.
          useKerberos = true;
      } else if ("--retry_timeout".equals(args[i])) {
          if ((i+1) >= args.length) {
            LOG.error("--retry_timeout requires 1 argument");
            return false;
          }
          try {
            retryTimeout = Integer.parseInt(args[i+1]);
          } catch (NumberFormatException e) {
            LOG.error("--retry_timeout expects 1 integer argument, " + args[i+1]);
            return false;
          }
          ++i;
      } else if ("--keytab".equals(args[i])) {
          if ((i+1) >= args.length) {
            LOG.error("--keytab requires 1 argument");
            return false;
          }
          keytabFilename = args[i+1];
          ++i;
      } else if (directory == null) {
        directory = args[i];
      } else if (user == null) {
        user = args[i];
      } else if (group == null) {
        group = args[i];
      } else if (permission == null) {
        permission = args[i];
      } else {
        LOG.error("Unexpected parameter: " + args[i]);
        return false;
      }
    }
    if (mgmtHome == null) {
      LOG.error("--mgmt_home required");
      return false;
    }

    if (cdhVersion == null) {
      LOG.error("--cdh_version required");
      return false;
    }

    if (!CDH_MAPPING.containsKey(cdhVersion)) {
      LOG.error("CDH version not supported: " + cdhVersion);
      return false;
    }

    if (directory == null) {
      LOG.error("Command argument 'directory' required");
      return false;
    }

    if (user == null) {
      LOG.error("Command argument 'user' required");
      return false;
    }

    if (group == null) {
      LOG.error("Command argument 'group' required");
      return false;
    }

    if (permission == null) {
      LOG.error("Command argument 'permission' required");
      return false;
    }

    // The principal comes only from the environment; no flag sets it.
    if (useKerberos) {
      principal = System.getenv(SCM_KERBEROS_PRINCIPAL);
      if (principal == null) {
        LOG.error(SCM_KERBEROS_PRINCIPAL + " not defined");
        return false;
      }
      // A relative keytab path is resolved to the hdfs keytab in the conf dir.
      File keytabfile;
      // An absolute --keytab path is checked and used as given.
      if (keytabFilename.startsWith("/")) {
        keytabfile = new File(keytabFilename);
      } else {
        if (confDir == null) {
          LOG.error("--conf_dir required because path of keytab file is not absolute : " +
                    keytabFilename);
          return false;
        }
        // The file checked is hdfs.keytab inside confDir, and keytabFilename is replaced by its
        // absolute path, which runCreateDirectory later hands to the executor.
        keytabfile = new File(confDir, HDFS_KEYTAB);
        keytabFilename = keytabfile.getAbsolutePath();
      }
      // The keytab must exist at parse time; nothing checks it when Kerberos is off.
      if (!keytabfile.exists()) {
        LOG.error("Keytab file missing: " + keytabFilename);
        return false;
      }
    }

    return true;
  }

  /**
   * Resolves each client directory against mgmtHome. All three must be readable directories,
   * whichever version was requested, or IllegalArgumentException is thrown.
   */
  private ImmutableMap.Builder<CdhVersion, String> getCdhPathsBuilder() {
    Map<Integer, String> clientJarPlaces = ImmutableMap.of(
        CDH_5_JARS_KEY, CDHUrlClassLoader.getCdh5Directory(),
        CDH_6_JARS_KEY, CDHUrlClassLoader.getCdh6Directory(),
        CDH_7_JARS_KEY, CDHUrlClassLoader.getCdh7Directory()
    );

    ImmutableMap.Builder<CdhVersion, String> cdhPathsBuilder = ImmutableMap.builder();
    for (java.util.Map.Entry<Integer, String> item : clientJarPlaces.entrySet()) {
      File cdhVerPath = new File(mgmtHome, item.getValue());
      if (!cdhVerPath.isDirectory() || !cdhVerPath.canRead()) {
        throw new IllegalArgumentException(String.format("CDH client is not set up correctly. Path for CDH%d, %s is invalid: ", item.getKey(), cdhVerPath.getAbsolutePath()));
      }
      cdhPathsBuilder.put(CDH_MAPPING.get(item.getKey()), cdhVerPath.getAbsolutePath());
    }
    return cdhPathsBuilder;
  }

  @VisibleForTesting
  CdhExecutorFactory getCdhExecutorFactory() {
    // Built once per instance and then reused.
    if (cdhExecutorFactory != null) {
      return cdhExecutorFactory;
    }

    ImmutableMap.Builder<CdhVersion, String> cdhPathsBuilder = getCdhPathsBuilder();
    cdhExecutorFactory = new CdhExecutorFactory(cdhPathsBuilder.build(), null, null);
    return cdhExecutorFactory;
  }

  private CdhHadoopObjectFactory getCdhHadoopObjectFactory() {
    if (cdhHadoopObjectFactory != null) {
      return cdhHadoopObjectFactory;
    }
    // Fetched from the current CdhContext on first use, which here happens inside the executor
    // task, then cached.
    cdhHadoopObjectFactory = CdhContext.getCurrentContext().getHadoopFactory();
    return cdhHadoopObjectFactory;
  }

  @VisibleForTesting
  FsPermission getFsPermission(String permission) {
    if (permission.length() != 3 && permission.length() != 4) {
      throw new IllegalArgumentException("Length of permission must be 3 or 4: " + permission);
    }
    if (permission.length() == 4 &&
        !permission.startsWith("0") &&
        !permission.startsWith("1")) {
      throw new IllegalArgumentException("4 digit permissions must start with 0 or 1: " + permission);
    }
    try {
      // Parsed as octal. The largest accepted value is 1777 octal, which is 1023, so shortValue
      // loses nothing.
      Integer i = Integer.parseInt(permission, 8);
      return getCdhHadoopObjectFactory().getFsPermission(i.shortValue());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Can't parse octal number: " + permission);
    }
  }

  /**
   * Creates the path if absent, sets its owner when a user is given, then sets the permission. An
   * existing directory only has its permission changed, and its owner is left alone. Returns true
   * or throws; it never returns false.
   */
  private boolean createDirectory(String uriString, String permission, String user, String group) {
    Preconditions.checkNotNull(uriString);
    Preconditions.checkNotNull(permission);
    // user and group are given together or not at all; /tmp is handled with both null.
    Preconditions.checkArgument((user != null && group != null) || (user == null && group == null), "user and string must both be non-null, or both null");
    // Parsing before the loop means a bad permission fails at once instead of being retried.
    final FsPermission fsPermission = getFsPermission(permission);

    LOG.info("Begin create dir " + uriString + " with user: " + user + ", group: " + group + ", permissions: " + permission);

    ImmutableMap<String, String> confMap = null;
    try {
      // A failure to load the configuration is wrapped and not retried.
      confMap = getHadoopConfiguration();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    URI uri;
    try {
      uri = new URI(uriString);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
    String path;
    // A URI with a scheme keeps only its path part, so scheme hdfs with path /data/x gives
    // /data/x. A bare path is used as written.
    if (uri.isAbsolute()) {
      path = uri.getPath();
    } else {
      path = uriString;
    }

    long startTime = System.currentTimeMillis();
    int retryCount = 0;
    Exception lastException = null;
    while (true) {
      try {
        // The file system is obtained again on every attempt, so each retry starts from a fresh
        // connection.
        FileSystem fileSystem = getCdhHadoopObjectFactory().getFileSystem(uri, confMap);

        boolean pathExists = fileSystem.exists(path);
        if (!pathExists) {
          printInfo("Directory " + path + " does not currently exist.");

          // The parent check only prints a message; it does not change what happens next.
          String parentPath = new File(path).getParent();

          if (null != parentPath) {
            boolean parentExists = fileSystem.exists(parentPath);
            if (!parentExists) {
              printInfo("Parent directory " + parentPath + " does not currently exist.");
            }
          }
          fileSystem.mkdirs(path);
          printInfo("Created directory " + path);

          // Skipped for /tmp, which is passed a null user and so keeps its current owner.
          if (user != null) {
            fileSystem.setOwner(path, user, group);
            printInfo("Set ownership of " + path + " to " + user + ":" + group);
          }
          fileSystem.setPermission(path, fsPermission);
          printInfo("Set permission of " + path + " to " + permission);
        } else {
          printInfo("Directory " + path + " already exists.");

          // Only set the permission when it differs from the current one
          if (fsPermission.toShort() != fileSystem.getFileStatus(path).getPermission().toShort()) {
            fileSystem.setPermission(path, fsPermission);
            printInfo("Set permission of " + path + " to " + permission);
          }
        }

        return true;
      } catch (IOException e) {
        // Only IOException is retried; any other exception leaves the loop at once.
        lastException = e;

        // Tries repeat one second apart until retryTimeout seconds have passed since the first
        // try, so the default of 120 allows at most about 120 attempts.
        if (System.currentTimeMillis() >= startTime + (retryTimeout * 1000)) {
          LOG.error(String.format("Retry timeout exhausted, after %d seconds.", retryTimeout));
          throw new RuntimeException(lastException);
        }
        LOG.warn(String.format("Connection failed %d time(s). Trying again...", retryCount+1), lastException);
        try {
          Thread.sleep(1000);
          ++retryCount;
        } catch (InterruptedException e1) {
          // An interrupt during the pause ends the retries.
          throw new RuntimeException(e1);
        }
      }
    }

  }


  @VisibleForTesting
  boolean runCreateDirectory() throws IOException {
    // An empty configuration, unless Kerberos is on.
    Configuration config = getConfiguration();
    if (principal != null) {
      printInfo("Using " + principal + " as Kerberos principal");
    }
    // When --keytab was relative, keytabFilename here is the absolute path that parseArgs set.
    CdhExecutor executor = getCdhExecutorFactory().createExecutor(CDH_MAPPING.get(cdhVersion),
                                                                  config, principal, keytabFilename, 1);
    Future<Boolean> future = executor.runTask(new Callable<Boolean>() {
      @Override public Boolean call() {
        // For a directory under /tmp, /tmp itself is ensured first, with mode 1777 and no owner
        // change, before the requested directory is created.
        if (directory.startsWith(TMP_DIR + "/") && !TMP_DIR.equals(directory)) {
          if (!createDirectory(TMP_DIR, TMP_DIR_PERMISSION, null, null)) {
            return false;
          }
         }
        return createDirectory(directory, permission, user, group);
        }
      });
    Boolean result;
    try {
      // Blocks until the task finishes.
      result = future.get();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      // A failure inside the task, including the RuntimeException thrown when retries run out,
      // becomes a false result, so main exits with status 1.
      LOG.error(e.getCause().toString());
      e.getCause().printStackTrace();
      return false;
    }
    return result;
  }

  private Configuration getConfiguration(){

    Configuration conf = new MapConfiguration(ImmutableMap.of());

    if (useKerberos) {
        // Kerberos mode only adds the hadoop.security.authentication property for the executor.
        conf = new MapConfiguration(ImmutableMap.of("hadoop.security.authentication", "kerberos"));
    }
    return conf;
  }

  @VisibleForTesting
  List<File> getConfigFiles() {
    return ImmutableList.of(
            new File(confDir, "core-site.xml"),
            new File(confDir, "hdfs-site.xml"));
  }

  /**
   * Loads core-site.xml and then hdfs-site.xml once, and later calls reuse the cached result.
   */
  private ImmutableMap<String, String> getHadoopConfiguration() throws IOException {
    if (hadoopConfiguration != null) {
      return hadoopConfiguration.asStringMap();
    }
    InputStream is = null;
    try {
      hadoopConfiguration = new HadoopConfiguration();
      for (File file : getConfigFiles()) {
        // Only a missing hdfs-site.xml is skipped. A missing core-site.xml makes FileInputStream
        // throw, and the error is printed and rethrown.
        if (! file.exists()) {
          if (file.getName().equals("hdfs-site.xml")) {
            continue;
          }
        }
        is = new FileInputStream(file);
        hadoopConfiguration.load(is);
        // Each stream is closed and nulled per file, so closeQuietly in finally only acts on a
        // stream left open by an exception.
        is.close();
        is = null;
      }
    } catch (IOException e) {
      printError("Exception: " + e.toString());
      throw(e);
    } finally {
      IOUtils.closeQuietly(is);
    }
    return hadoopConfiguration.asStringMap();
  }


  /**
   * Log the message at info level, or print it to stdout if info
   * logging is disabled.
   * @param msg
   */
  public void printInfo(String msg) {
    if (LOG.isInfoEnabled()) {
      LOG.info(msg);
    } else {
      System.out.println(msg);
    }
  }

  /**
   * Log the message at error level, or print it to stdout and stderr if
   * error logging is disabled.
   * @param msg
   */
  public void printError(String msg) {
    if (LOG.isEnabledFor(Priority.ERROR)) {
      LOG.error(msg);
    } else {
      System.out.println(msg);
      System.err.println(msg);
    }
  }


  /**
   * Create a directory and chown it if it doesn't already exist, and chmod it.
   */
  public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {
    CreateHdfsDirUtil createDir = new CreateHdfsDirUtil();
    if (! createDir.parseArgs(args)) {
      createDir.printError("Error parsing commmand line arguments");
      System.exit(1);
    }
    // Both failure paths exit with status 1; exceptions thrown out of runCreateDirectory propagate
    // from main instead.
    if (! createDir.runCreateDirectory()) {
      createDir.printError("Could not create directory");
      System.exit(1);
    }
  }

  @VisibleForTesting
  static Set<CdhVersion> getSupportedVersions() {
    // Returns the set of CDH5, CDH6 and CDH7.
    return ImmutableSet.copyOf(CDH_MAPPING.values());
  }
}
