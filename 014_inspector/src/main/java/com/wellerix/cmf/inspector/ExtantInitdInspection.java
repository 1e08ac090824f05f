/*
 * Scans the SysV run-level directories for start links of known components and reports each one
 * found as enabled on this host. run visits run levels 2 to 5 in both the /etc/rcN.d and
 * /etc/init.d/rcN.d layouts. checkPath lists each directory, tryParse turns start-link names into
 * component names, and names found in any of the four component sets are collected in one ordered
 * set. gather appends every host's messages to the merge.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the rc run-level directories for enabled init scripts of CDH
 * components.
 */
public class ExtantInitdInspection implements Inspection {
  private static final Logger LOG = LoggerFactory.getLogger(ExtantInitdInspection.class);

  /**
   * The four sets are built once at class load from the per-version package lists and are only
   * read afterwards, through contains in checkPath.
   */
  public static final Set<String> CDH3_COMPONENTS =
      ImmutableSet.copyOf(CDHResources.packagesToBasicNames(
          CDHResources.INITD_CHECK_PACKAGE_BY_VERSION.get(3L)));
  public static final Set<String> CDH4_COMPONENTS =
      ImmutableSet.copyOf(CDHResources.packagesToBasicNames(
          CDHResources.INITD_CHECK_PACKAGE_BY_VERSION.get(4L)));
      public static final Set<String> CDH5_COMPONENTS =
      ImmutableSet.copyOf(CDHResources.packagesToBasicNames(
          CDHResources.INITD_CHECK_PACKAGE_BY_VERSION.get(5L)));
  public static final Set<String> CDH6_COMPONENTS =
      ImmutableSet.copyOf(CDHResources.packagesToBasicNames(
          CDHResources.INITD_CHECK_PACKAGE_BY_VERSION.get(6L)));

  public static enum I18nKeys implements I18nKey {
    ENABLED_COMPONENT("message.inspector.extantInitd.enabledComponent", 2),
    NO_ERRORS("message.inspector.extantInitd.noErrors", 0),
    FOLLOWING_ERRORS("message.inspector.extantInitd.followingErrors", 0);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }
  /**
   * Only these run levels are scanned; 0, 1 and 6 are not.
   */
  private static final int[] RUN_LEVELS = new int[] {2, 3, 4, 5};

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    // The set removes duplicates when the same component appears in several directories and keeps
    // first-seen order, so each component is reported once, in the order it was found.
    Set<String> enabledComponents = Sets.newLinkedHashSet();
    for (int runLevel : RUN_LEVELS) {
      String rcPath = "/etc/rc" + runLevel + ".d";
      checkPath(enabledComponents, rcPath);
      rcPath = "/etc/init.d/rc" + runLevel + ".d";
      checkPath(enabledComponents, rcPath);
    }
    for (String component : enabledComponents) {
      output.extantInitdErrors.add(MessageWithArgs.of(I18nKeys.ENABLED_COMPONENT,
          component,
          input.thisHost.hostname));
    }
  }

  private void checkPath(Set<String> enabledComponents, String rcPath) {
    for (String filename : listFiles(rcPath)) {
      String componentName = tryParse(filename);
      // A null name means the file was not a start link, so it is skipped.
      if (componentName != null &&
          (CDH3_COMPONENTS.contains(componentName) ||
          CDH4_COMPONENTS.contains(componentName) ||
          CDH5_COMPONENTS.contains(componentName) ||
          CDH6_COMPONENTS.contains(componentName))) {
        enabledComponents.add(componentName);
      }
    }
  }

  @VisibleForTesting
  String tryParse(String filename) {
    // Stop links beginning with K are ignored without logging; only start links count as enabled.
    if (filename.startsWith("K")) {
      return null;
    } else if (filename.length() >= 4 &&
        filename.startsWith("S") &&
        Character.isDigit(filename.charAt(1)) &&
        Character.isDigit(filename.charAt(2))) {
      // Drops the S and the two-digit priority, e.g. S20foo gives foo; the length check keeps the
      // remaining name at least one character long.
      return filename.substring(3);
    } else {
      // Any other entry, such as a short name or one without a two-digit priority, is logged and
      // skipped.
      LOG.warn("Skipping file {}.", filename);
      return null;
    }
  }

  @VisibleForTesting
  protected String[] listFiles(String rcPath) {
    // File.list returns null when the path is not a readable directory; returning an empty array
    // instead lets checkPath loop without a null check.
    String[] ret = new File(rcPath).list();
    if (ret == null) {
      LOG.info("Could not list directory {}", rcPath);
      return new String[] {};
    }
    return ret;
  }

  @Override
  public void gather(Collection<DbHost> ignored,
      Collection<InspectorOutput> outputs, InspectorMerge merge) {
    // Messages are concatenated per host without merging, so a component enabled on three hosts
    // yields three messages.
    for (InspectorOutput o : outputs) {
      merge.extantInitdErrors.addAll(o.extantInitdErrors);
    }
  }

}
