package com.wellerix.cmf.eventcatcher.upgrade;

import com.wellerix.cmf.FileUtils2;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.query.DocumentGenerationException;
import com.wellerix.cmf.event.query.LuceneUtil;
import com.wellerix.cmf.event.query.QueryAnalyzerSettings;
import com.wellerix.cmf.eventcatcher.server.EventCatcherService;
import com.wellerix.cmf.eventcatcher.server.SingleIndexManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexVersionManager {
  private static Logger LOG = LoggerFactory.getLogger(IndexVersionManager.class);

  private final String mainDirectory;
  private final String versionDirectory;
  private int currentVersion;

  private final ReadOnlyScmDescriptorPlus descriptor;
  private final boolean spaceCheckingEnabled;

  @VisibleForTesting
  static final String VERSION_DIR_NAME = "version";
  @VisibleForTesting
  static final String VERSION_FILE_NAME = "event_schema.version";

  /**
   * Add new versions here. They must be ordered: the ordinal of each entry
   * is its version number, so if the latest version is 1 then the next
   * version must be 2, and so-on.
   */
  private static enum Version {
    PRE_CM_45_BETA,
    CM_45_BETA,
    CM_45_GA,
    CM_51_GA
  }

  @VisibleForTesting
  static final int LATEST_VERSION = Version.CM_51_GA.ordinal();

  /**
   * The key is the version being upgraded to. The list holds the steps that turn an index of the
   * version before it into this one, run in list order.
   */
  @VisibleForTesting
  static final Map<Integer, List<EventUpgradeStep>> UPGRADERS =
    new ImmutableMap.Builder<Integer, List<EventUpgradeStep>>()
      .put(Version.CM_45_BETA.ordinal(),
          ImmutableList.of(
            EventUpgradeStep.ROLE_DISPLAY_NAME_STEP,
            EventUpgradeStep.MONITOR_STARTUP_STEP,
            EventUpgradeStep.ALERT_STEP
          ))
      .put(Version.CM_45_GA.ordinal(),
          ImmutableList.of(
            EventUpgradeStep.HOST_IDS_STEP,
            EventUpgradeStep.SERVICE_DISPLAY_NAME_STEP,
            EventUpgradeStep.CLUSTER_STEP,
            EventUpgradeStep.HEALTH_TEST_STEP,
            EventUpgradeStep.COMMAND_STATUS_STEP
          ))
      .put(Version.CM_51_GA.ordinal(),
          ImmutableList.of(
            EventUpgradeStep.USER_ROLE_STEP
            ))
      .build();

  /**
   * Creates only the last path element, so the main directory must already exist.
   */
  private File ensureVersionDirExists() {
    // get the version directory
    // If it doesn't exist, create the version directory inside
    // the main directory. If it can't be created, fail.
    File versionDir = new File(mainDirectory, VERSION_DIR_NAME);
    LOG.info("Checking for version directory at " +
        versionDir.getAbsolutePath());

    if (!versionDir.exists()) {
      LOG.info("No directory found at " + versionDir.getAbsolutePath());
      LOG.info("Trying to create " + versionDir.getAbsolutePath());
      if (!versionDir.mkdir()) {
        throw new RuntimeException("Could not create version directory at "
            + versionDir.getAbsolutePath());
      } else {
        LOG.info("Successfully created directory at "
            + versionDir.getAbsolutePath());
      }
    }
    return versionDir;
  }

  /**
   * Leaves an existing version file untouched, so its content is trusted as the recorded version.
   */
  private File ensureProperVersionFileExists(File mainDir) throws IOException {
    File versionFile = getVersionFile();
    LOG.info("Checking for version file at " + versionFile.getAbsolutePath());

    // If the version file doesn't exist, check if the
    // main directory holds an index.
    // If it does, this is version 0
    // If it doesn't, write LATEST_VERSION to the file
    if (!versionFile.exists()) {
      LOG.info("No file found at " + versionFile.getAbsolutePath());
      LOG.info("Checking if this is an upgrade from an older version of CM");
      // With no version file, an existing index can only predate versioning, so it is marked 0. An
      // empty directory starts fresh at the latest version.
      if(IndexReader.indexExists(FSDirectory.open(mainDir))) {
        LOG.info("An index exists at " + mainDirectory);
        LOG.info("This is version 0, writing that to " +
            versionFile.getAbsolutePath());
        FileUtils.writeStringToFile(versionFile, Integer.toString(0));
        LOG.info("Version value of 0 written to " +
            versionFile.getAbsolutePath());
      } else {
        LOG.info("No index exists at " + mainDirectory);
        LOG.info("Assuming latest version, writing that to " +
            versionFile.getAbsolutePath());
        FileUtils.writeStringToFile(versionFile,
            Integer.toString(LATEST_VERSION));
        LOG.info("Version value of " + LATEST_VERSION + " written to "
            + versionFile.getAbsolutePath());
      }
    }
    return versionFile;
  }

  /**
   *
   * This class encapsulates the work involved to see what version the index
   * happens to be and what version it needs to be. According to the version,
   * this class knows where to put new indices that are being upgraded to.
   *
   * @param mainDirectory directory holding the events index
   * @param descriptor descriptor used by the upgrade steps
   * @param spaceCheckingEnabled whether to check for free disk space before upgrading
   * @throws IOException
   */
  public IndexVersionManager(
      String mainDirectory,
      ReadOnlyScmDescriptorPlus descriptor,
      boolean spaceCheckingEnabled)
        throws IOException {
    Preconditions.checkNotNull(mainDirectory);
    Preconditions.checkNotNull(descriptor);

    this.descriptor = descriptor;
    this.spaceCheckingEnabled = spaceCheckingEnabled;

    // get the directory versions, instantiate the directories
    // and check validity
    File mainDir = new File(mainDirectory);
    this.mainDirectory = mainDir.getAbsolutePath();

    LOG.info("Creating IndexVersionManager for " + mainDirectory);

    // get the version directory
    // If it doesn't exist, create the version directory inside
    // the main directory. If it can't be created, fail.
    File versionDir = ensureVersionDirExists();
    this.versionDirectory = versionDir.getAbsolutePath();

    // If the version file doesn't exist, check if the
    // main directory holds an index.
    // If it does, this is version 0
    // If it doesn't, write the LATEST_VERSION to the version file
    File versionFile = ensureProperVersionFileExists(mainDir);

    // Get the currentVersion from the valid version file
    String versionStr = FileUtils.readFileToString(versionFile).trim();
    this.currentVersion = Integer.parseInt(versionStr);
    LOG.info("Version from file is " + currentVersion);
    // Anything outside 0..LATEST_VERSION is rejected, so an index from a newer schema is never
    // read as an older one. A non-numeric file fails earlier in parseInt.
    if (currentVersion < 0 || currentVersion > LATEST_VERSION) {
      throw new IllegalStateException("Event schema version file at " +
          versionFile.getAbsolutePath() + " has illegal version number: " +
          currentVersion);
    }
    // all is well
    return;
  }

  @VisibleForTesting
  int getCurrentVersion() {
    return this.currentVersion;
  }

  @VisibleForTesting
  int getLatestVersion() {
    return LATEST_VERSION;
  }

  @VisibleForTesting
  boolean requiresUpgrade() {
    return (currentVersion < LATEST_VERSION) ? true : false;
  }

  public String getCurrentIndexDirectory() {
    // Version 0 indexes sit directly in the main directory. Later versions live in a "v<n>"
    // subdirectory, for example "v3" for version 3.
    if (currentVersion == 0) {
      return mainDirectory;
    } else {
      return new File(mainDirectory,
          makeVersionDirName(currentVersion)).getAbsolutePath();
    }
  }

  public String getLatestVersionIndexDirectory() {
    return new File(mainDirectory,
        makeVersionDirName(LATEST_VERSION)).getAbsolutePath();
  }

  private static String makeVersionDirName(int version) {
    return "v" + version;
  }

  private File getVersionFile() {
    return new File(versionDirectory, VERSION_FILE_NAME);
  }

  /**
   * The target is always the latest version's directory. The source is the main directory for
   * version 0, otherwise its "v<n>" directory.
   */
  private void upgradeIndex() throws IOException {
    // Don't do anything if no upgrade is required
    if (!requiresUpgrade()) {
      return;
    }

    LOG.info("Starting Events Index Upgrade");
    LOG.info("Upgrading from version " + currentVersion +
        " to " + LATEST_VERSION);

    // Make a new directory for upgrade indexes, if one doesn't exist already
    File destDir = new File(mainDirectory, makeVersionDirName(LATEST_VERSION));
    if (!destDir.exists()) {
      destDir.mkdir();
    }

    // delete anything in that existing directory unless it's empty
    File[] files = destDir.listFiles();
    // A leftover non-empty target comes from an interrupted run, so it is emptied to keep
    // half-written documents out of the new index.
    if (files.length > 0) {
      LOG.info("Index Upgrade destination " + destDir.getAbsolutePath()
      + " is not an empty directory. This likely means that the Event Server "
      + "exited during a previous upgrade attempt. "
      + "Deleting all files in " + destDir.getAbsolutePath()
      + " and retrying the upgrade to version " + LATEST_VERSION);
      FileUtils.cleanDirectory(destDir);
    }

    String currentIndexDirName = getCurrentIndexDirectory();
    File currentIndexDir = new File(currentIndexDirName);

    // Do the upgrade to the latest version
    upgradeIndex(currentIndexDir, destDir);
  }

  @VisibleForTesting
  void upgradeIndex(File currentIndexDir, File destDir) throws IOException {

    // The size of the current index serves as an estimate of what the rewritten index needs. The
    // check is skipped entirely when disabled.
    if (spaceCheckingEnabled) {
      long currentIndexSize = FileUtils2.sizeOfDirectory(currentIndexDir);
      long availableSpace = destDir.getUsableSpace();
      if (availableSpace < currentIndexSize) {
        throw new RuntimeException("Destination "+ destDir.getAbsolutePath()
            + " has " + availableSpace + " bytes available. "
            + "Estimated number of bytes needed is " + currentIndexSize);
      }
    }

    String currentIndexDirName = currentIndexDir.getAbsolutePath();
    // Get a reader on the current directory
    LOG.info("Reading lucene index from " + currentIndexDirName);
    IndexReader reader = IndexReader.open(EventCatcherService.makeDirectory(currentIndexDirName));

    String newLuceneIndexDirectory = destDir.getAbsolutePath();
    // Get a writer on a new directory
    LOG.info("Writing new lucene index to " + newLuceneIndexDirectory);
    IndexWriter writer = SingleIndexManager.makeIndexWriter(EventCatcherService.makeDirectory(newLuceneIndexDirectory));

    // Make a compound upgrader based on the current version
    //
    // If you have a current version of 1 and a latest of 1, you get no
    // increment steps
    //
    // If you have a current version of 1 and a latest of 2, you add the
    // steps to upgrade version 1 to version 2
    //
    // If you have a version of 0 and a latest of 12, then you execute
    // steps to upgrade versions 1, 2, 3, 4, 5 ... 12 in order
    List<EventUpgradeStep> upgradeSteps = Lists.newArrayList();
    // Walks every version after the current one, in order, so steps run oldest first. For example,
    // from 1 to 3 it takes the steps for 2 and then 3. Every version from 1 to LATEST_VERSION
    // needs an entry in UPGRADERS, or addAll gets null.
    for (int version = currentVersion + 1; version <= LATEST_VERSION; version++) {
      upgradeSteps.addAll(UPGRADERS.get(version));
    }
    // This gets rid of a lot of unused attributes, which may or may not
    // have a significant savings in size
    upgradeSteps.add(EventUpgradeStep.DELETE_OLD_ATTRS_STEP);

    // Upgrade the index
    upgradeIndex(reader, writer, upgradeSteps);
  }

  @VisibleForTesting
  void upgradeIndex(
      IndexReader reader,
      IndexWriter writer,
      List<EventUpgradeStep> steps) throws IOException {
    LOG.info("Upgrading documents in index");
    int oldPercentComplete = 0;
    LOG.info("0% complete");
    // Goes up to maxDoc rather than numDocs because document numbers include deleted slots, which
    // are skipped below.
    for (int i = 0; i < reader.maxDoc(); i++) {
      // Integer truncation makes this climb from 0 to 99 and never reach 100 inside the loop. With
      // maxDoc 200, doc 21 gives 10, which is logged at info.
      int percentComplete = (int)(100.0 * i / reader.maxDoc());
      if (percentComplete != oldPercentComplete) {
        // Only log every 10 percent stage unless the log level is debug
        if (percentComplete % 10 == 0) {
          LOG.info(percentComplete + "% complete");
        } else if (LOG.isDebugEnabled()) {
          LOG.debug(percentComplete + "% complete");
        }
        oldPercentComplete = percentComplete;
      }

      // If the doc is deleted just skip it
      if (reader.isDeleted(i)) {
        continue;
      }

      Event original;
      try {
        original = LuceneUtil.eventFromDocument(reader.document(i));
      } catch (IOException e) {
        LOG.error("IOException fetching document " + i);
        throw e;
      }

      // Upgrade the event
      Event intermediate = original;
      for (EventUpgradeStep step : steps) {
        try {
          // Each step gets the output of the step before it, so the order within a list matters.
          intermediate = step.doUpgrade(intermediate, descriptor);
        } catch (Exception e) {
          // Record the failed step on the event and keep going
          List<String> previouslyFailedSteps =
              EventUtil.getFailedUpgradeSteps(intermediate);
          List<String> failedSteps = Lists.newArrayList();
          if (previouslyFailedSteps != null) {
            failedSteps.addAll(previouslyFailedSteps);
          }
          failedSteps.add(step.getName());
          intermediate =
            new SimpleEvent(
                intermediate,
                SystemTag.FAILED_UPGRADE_STEPS.getTagName(),
                failedSteps);
        }
      }

      try {
        writer.addDocument(
            LuceneUtil.eventToDocument(intermediate),
            new QueryAnalyzerSettings().getDefaultAnalyzer());
      } catch (IOException e) {
        LOG.error("IOException writing document " + i);
        throw e;
      } catch (DocumentGenerationException e) {
        LOG.error("Exception generating Document for " + intermediate, e);
      }
    }
    LOG.info("100% complete");

    LOG.info("Closing IndexReader");
    reader.close();
    LOG.info("IndexReader successfully closed");

    LOG.info("Closing IndexWriter");
    writer.close();
    LOG.info("IndexWriter successfully closed");

    // The version file is written only after both reader and writer close. If the process dies
    // earlier, the file still holds the old version and the next start retries the upgrade.
    File versionFile = getVersionFile();
    LOG.info("Writing version file to " + versionFile.getAbsolutePath());
    FileUtils.writeStringToFile(getVersionFile(),
        Integer.toString(LATEST_VERSION));
    LOG.info("Successfully upgraded from version " +
        currentVersion + " to " + LATEST_VERSION);

    // record the new upgrade version
    currentVersion = LATEST_VERSION;
  }

  /**
   * Upgrades the index if needed. It catches all exceptions from the
   * upgrade and returns a success/failure boolean.
   * @return upgradeSuccessful true if the index was upgraded OR if no upgrade
   * was required, false otherwise
   * @throws IOException
   */
  public boolean ensureIndexUpgraded() throws IOException {
    if (this.requiresUpgrade()) {
      LOG.info("Events index upgrade is required.");
      try {
        this.upgradeIndex();
      } catch(Exception e) {
        LOG.error("Failed to upgrade index.", e);
        return false;
      }
      LOG.info("Events index upgrade completed successfully");
      return true;
    } else {
      LOG.info("No events index upgrade is required.");
      return true;
    }
  }
}
