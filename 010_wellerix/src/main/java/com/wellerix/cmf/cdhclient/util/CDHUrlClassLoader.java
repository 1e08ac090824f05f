package com.wellerix.cmf.cdhclient.util;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDH class loader. This class is shared by multiple clients.
 *
 * The owner of a client has the following responsibilities:
 *
 * - create the first instance of this class for that
 *   client and pass it to the client on creation. The owner should not create
 *   any additional instances of this class.
 *
 * - call "ref()" when "reusing" an instance. This is necessary to guarantee
 *   the shared class loader doesn't get disposed without reason.
 *
 * - call "unref()" when done with the class loader. In general this should
 *   never be called directly (with the exception of the "reuse" case above,
 *   to nullify an extra "ref()"); rather, if you're the client's owner, you
 *   should make the client this class belongs to implement Closeable, and
 *   simply close the client when done.
 */
public class CDHUrlClassLoader extends URLClassLoader {
  public enum State {
    UNINITIALIZED, READY, ERROR, DISPOSED
  }

  private static final Logger LOG = LoggerFactory.getLogger(CDHUrlClassLoader.class);

  private static final String CDH5_DIRECTORY = "lib/cdh5";
  private static final String CDH6_DIRECTORY = "lib/cdh6";
  private static final String CDH7_DIRECTORY = "lib/cdh7";
  public static final String MR1_SUBPATH = "mr1";
  public static final String MR2_SUBPATH = "mr2";

  public static String getCdh5Directory() {
    LOG.info("Detected that this program is running in a JAVA " + SystemUtils.JAVA_VERSION +
            " JVM. CDH 5 jars will be loaded from:" + CDH5_DIRECTORY);

    return CDH5_DIRECTORY;
  }

  public static String getCdh6Directory() {
    LOG.info("Detected that this program is running in a JAVA " + SystemUtils.JAVA_VERSION +
            " JVM. CDH 6 jars will be loaded from:" + CDH6_DIRECTORY);

    return CDH6_DIRECTORY;
  }

  public static String getCdh7Directory() {
    LOG.info("Detected that this program is running in a JAVA " + SystemUtils.JAVA_VERSION +
            " JVM. CDH 7 jars will be loaded from:" + CDH7_DIRECTORY);

    return CDH7_DIRECTORY;
  }

  private final String loaderKey;
  private final AtomicInteger refCount;

  private final CdhContext context;

  private volatile State state;
  private Runnable disposeAction;

  /**
   * @param version the target CDH version to execute the work.
   * @param libPathsList the paths to the CDH jar files
   * @param loaderKey the key for the classloader in the shared classloader map.
   */
  public CDHUrlClassLoader(CdhVersion version, List<String> libPathsList,String loaderKey) {

    // The loader starts with no URLs and delegates to the loader of this class first; jars are
    // added just below.
    super(new URL[] {}, CDHUrlClassLoader.class.getClassLoader());

    addJars(libPathsList);
    this.loaderKey = loaderKey;
    // The count starts at 1 for the creating owner, so the first unref disposes the loader unless
    // ref was called.
    this.refCount = new AtomicInteger(1);
    this.state = State.UNINITIALIZED;

    // A test context, when set, takes precedence over the version. When there is no version
    // either, getContext returns null.
    if (CdhContext.getTestContext() != null) {
      this.context = CdhContext.getTestContext();
    } else if (version != null) {
      try {
        // The context class is loaded through this loader, so it resolves against the CDH jars
        // added above.
        this.context = (CdhContext)loadClass(version.getContextClassName()).newInstance();
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    } else {
      this.context = null;
    }
  }

  public void ref() {
    refCount.incrementAndGet();
  }

  /**
   * Only in rare circumstances should you ever call "unref()" directly, i.e. in
   * the case of both reusing and closing your client. Disposes of the class
   * loader once the reference count drops to zero.
   */
  public void unref() {
    int refs = refCount.decrementAndGet();
    // This runs only when the count reaches exactly zero and the loader is not already disposed.
    // Further unref calls push the count negative and do nothing.
    if (refs == 0 && state != State.DISPOSED) {
      setState(State.DISPOSED);
      dispose(loaderKey);
      LOG.info("Disposed of class loader {}.", loaderKey);
    }
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public void setDisposeAction(Runnable r) {
    this.disposeAction = r;
  }

  public String getKey() {
    return loaderKey;
  }

  public CdhContext getContext() {
    return context;
  }

  /**
   * Unregisters and runs the shutdown hooks whose context class loader is
   * this class loader, then runs the dispose action, if any.
   */
  private void dispose(String loaderKey) {
    try {
      // This reads JDK-internal state by reflection. Any failure, such as denied access on newer
      // JVMs, is logged and skipped, and the dispose action still runs.
      Class<?> appHooks = Class.forName("java.lang.ApplicationShutdownHooks");
      Field hooksField = appHooks.getDeclaredField("hooks");
      hooksField.setAccessible(true);

      List<Thread> myHooks = Lists.newArrayList();
      // Hooks are removed while holding the same lock the JDK uses when it adds or removes hooks,
      // and they are run only after that lock is released.
      synchronized (appHooks) {
        @SuppressWarnings("unchecked")
        Map<Thread, Thread> hooks = (Map<Thread, Thread>)hooksField.get(null);
        Iterator<Map.Entry<Thread, Thread>> it = hooks.entrySet().iterator();
        while (it.hasNext()) {
          Thread t = it.next().getKey();
          // Identity comparison picks only the hooks whose context loader is this instance, for
          // example those made through CDHThreadFactory with this loader.
          if (t.getContextClassLoader() == this) {
            LOG.info("Found shutdown hook for loader {}, running and unregistering.",
              loaderKey);
            it.remove();
            myHooks.add(t);
          }
        }
      }

      for (Thread t : myHooks) {
        try {
          // Each hook runs to completion one at a time. A failing hook is logged and does not stop
          // the rest.
          t.start();
          t.join();
        } catch (Exception e) {
          LOG.warn("Failed to run shutdown hook.", e);
        }
      }
    } catch (Exception e) {
      LOG.warn("Failed to cleanup shutdown hooks.", e);
    }

    // The dispose action runs last, and its failure, even an Error, is only logged.
    if (disposeAction != null) {
      try {
        disposeAction.run();
      } catch (Throwable t) {
        LOG.warn("Dispose action failed.", t);
      }
    }
  }

  /**
   * Adds the jar files found in each of the given directories to the
   * search path of this class loader.
   *
   * @param jarDirs - the list of directories to search for jars.
   */
  private void addJars(List<String> jarDirs) {

    // An empty or null list leaves the loader with no jars. The loader is still built, and later
    // class loads fall back to the parent.
    if (null == jarDirs || jarDirs.isEmpty()) {
      LOG.error("null or empty list of jar dirs. Aborting search for jars.");
      return;
    }

    for (String jarDir : jarDirs) {
      addJars(jarDir);
    }
  }

  /**
   * Adds every ".jar" file in the given directory to the search path of
   * this class loader as a jar URL.
   *
   * @param jarDirectory - the directory of the jar files to search for jars.
   */
  private void addJars(String jarDirectory) {

    File directory = new File(jarDirectory);

    if (!directory.isDirectory()) {
      LOG.error("{} is not a directory. Aborting search for jars.", jarDirectory);
    return;
    }

    FilenameFilter jarOnly = new FilenameFilter() {
      public boolean accept(File directory, String fileName) {
        return fileName.endsWith(".jar");
      }
    };

    // listFiles may return null on an I/O error even for a directory, and the loop would then
    // throw. Jar order follows the listing, which is unspecified.
    File[] jarFiles = directory.listFiles(jarOnly);

    for (File aJarFile : jarFiles) {
      String jarFileName = "jar:file://" + aJarFile.getAbsolutePath() + "!/";

      try {
        URL url = new URL(jarFileName);
        addURL(url);
      } catch (IOException ex) {
        LOG.warn("Cannot open {}. Exception: {}. Ignoring file.", aJarFile.getName(), ex);
      }
    }
  }
}
