package com.wellerix.server.web.common;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A holder for script dependencies for the template based web pages in the
 * application.  Use this class to keep track of scripts and libraries that
 * have already been included by the templates rendering the current page.
 */
public class DependerScriptManager {
  // These keep track of the current dependencies for the currently executing
  // web page.  A thread performs the work to render a view, so the
  // dependencies are kept in thread local containers.  This way, the rest of
  // the application code can interact with the template system and still keep
  // track of the dependencies without explicitly passing that info across.
  //
  // Whenever a template renders a snippet of a different template, it can add
  // its immediate dependencies here, so the containers end up holding the
  // full collection for the page.
  private static final ThreadLocal<List<String>> threadExcludes =
      new ThreadLocal<List<String>>() {
        // Each thread gets a fresh empty list on first use, so getExcludes and addExclude never
        // see null even if initialize was not called.
        @Override protected List<String> initialValue() {
          return getInitialExcludes();
        }
      };

  /**
   * Kept apart from the script excludes because the library list starts non-empty and is joined
   * separately.
   */
  private static final ThreadLocal<List<String>> threadExcludeLibs =
      new ThreadLocal<List<String>>() {
        @Override protected List<String> initialValue() {
          return getInitialExcludeLibs();
        }
      };

  /**
   * Gets the currently marked excludes for Dependers.  Dependers add their names
   * to the container to indicate that client side javascript has already been
   * loaded (by templates).
   *
   * @return a comma-separated string of JS files (w/o extension)
   */
  public static final String getExcludes() {
    // Joined in insertion order with no removal of duplicates: adding "A" twice gives "A,A". An
    // empty list gives "".
    return Joiner.on(",").join(threadExcludes.get());
  }

  /**
   * Gets the currently marked libs excluded.
   *
   * @return a comma-separated string of lib names
   */
  public static final String getExcludedLibs() {
    // With only the default entry this returns "Dojo".
    return Joiner.on(",").join(threadExcludeLibs.get());
  }

  /**
   * Adds a script name to exclude for loading.
   *
   * @param script  the name of the script
   */
  public static final void addExclude(String script) {
    // Null and empty names are ignored so the joined string never has empty entries such as
    // "A,,B".
    if (script != null && script.length() > 0) {
      threadExcludes.get().add(script);
    }
  }

  /**
   * Adds a lib name to exclude for loading.
   *
   * @param script  the name of the lib
   */
  public static final void addExcludeLib(String script) {
    // Same rule as addExclude: null and empty names are dropped silently.
    if (script != null && script.length() > 0) {
      threadExcludeLibs.get().add(script);
    }
  }

  /**
   * Provides the initial, non-null container of script excludes.
   *
   * @return  a default, empty list of strings
   */
  private static final List<String> getInitialExcludes() {
    // A new list on every call, so a thread reset never shares a list with another thread or an
    // earlier request.
    List<String> libs = Lists.newArrayList();
    return libs;
  }

  /**
   * Dojo is always excluded from the start, including after initialize, so it never shows up as a
   * library still to load.
   */
  private static final List<String> getInitialExcludeLibs() {
    List<String> libs = Lists.newArrayList();
    libs.add("Dojo");
    return libs;
  }

  /**
   * Resets all the dependencies of the current thread to their initial values.
   *
   * Use this function when handling a web request at the server before the
   * view is rendered.  Dependencies should then be added as the view is
   * rendered.
   */
  public static final void initialize() {
    // Request threads are reused, so without this reset one page's excludes would carry into the
    // next request on the same thread.
    threadExcludeLibs.set(getInitialExcludeLibs());
    threadExcludes.set(getInitialExcludes());
  }

  /**
   * Given a path, derives the name of the script (without the extension)
   *
   * Example: "/static/cms/js/CmfSystem.js" = "CmfSystem"
   *
   * @param path  relative path of a script, with the extension
   * @return  the name of the script (without the extension)
   */
  public static String getScriptFromPath(String path) {
    // Throws NullPointerException when path is null.
    int lastSlashPos = path.lastIndexOf("/");
    int lastPeriodPos = path.lastIndexOf(".");

    // Substring the name from end of last path, only when the extension
    // follows the last slash.
    if (lastSlashPos != -1 && lastPeriodPos > lastSlashPos) {
      String filename = path.substring(lastSlashPos + 1, lastPeriodPos);
      return filename;
    }

    return path;
  }
}
