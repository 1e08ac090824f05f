package com.wellerix.parcel.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.parcel.LocalParcelManager;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelIdentity;
import com.wellerix.server.cmf.AuditEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.SystemEventPublisher;
import com.wellerix.server.cmf.components.CmServerStateSynchronizer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.turn.ttorrent.common.Torrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks for and maintains parcels on the CM server's filesystem.
 */
@Component
public class LocalParcelManagerImpl implements LocalParcelManager {

  private static final String PARCEL_FILE_EXTENSION = "parcel";
  private static final String DIFF_FILE_EXTENSION = "diff";

  @VisibleForTesting
  static final String DOT_SHA = ".sha";

  @VisibleForTesting
  static final int SHA_LENGTH = 40;

  @VisibleForTesting
  static final String DOT_TORRENT = ".torrent";

  @VisibleForTesting
  static final String DOT_SKIPHASH = ".skiphash";

  private static final long CACHE_EXPIRATION_HOURS = 6;

  private static Logger LOG = LoggerFactory.getLogger(LocalParcelManagerImpl.class);

  public static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final OperationsManager om;

  private final ScmParamTrackerStore scmParams;

  private final EventPublishClientFactory eventClientFactory;

  private final SupportedLocale serverLocale;

  private final CmServerStateSynchronizer sss;

  /**
   * The last modification time of a parcel or hash file. The key for this cache is
   * the name of the parcel file (e.g. foo.parcel).
   */
  private final Cache<String, Long> lastModifiedCache = CacheBuilder.newBuilder()
      .expireAfterWrite(CACHE_EXPIRATION_HOURS, TimeUnit.HOURS).build();

  @Autowired
  public LocalParcelManagerImpl(OperationsManager om,
      ScmParamTrackerStore pts,
      EventPublishClientFactory eventClientFactory,
      SupportedLocale serverLocale,
      CmServerStateSynchronizer sss) {
    this.om = om;
    this.scmParams = pts;
    this.eventClientFactory = eventClientFactory;
    this.serverLocale = serverLocale;
    this.sss = sss;
  }

  @VisibleForTesting
  void invalidateLastModifiedCache() {
    lastModifiedCache.invalidateAll();
  }

  @Override
  public List<DbParcel> scanRepo(CmfEntityManager em) throws ParcelException {
    // In HA mode only the leader scans. Other servers return an empty list so that the same files
    // are not persisted twice.
    if (Constants.SCM_HA_MODE) {
      String leaderId = this.sss.getLeaderServer(em).getCmServerId();
      if (!this.sss.isThatMyId(leaderId)) {
        LOG.debug("Only leader runs scanRepo() :" + leaderId);
        return Collections.emptyList();
      }
    }
    // Scan the local machine for parcel artifacts. For each parcel, check to
    // make sure it is AVAILABLE and still exists in the database. Finally, for
    // any parcel files which don't exist in the database, generate a stub
    // and return it.

    File parcelRepo = getParcelRepo();
    // Read the list of all parcel files on disk.
    Set<String> parcels = readParcelFiles(parcelRepo);
    // Throttled because the scan runs repeatedly and the file list is usually unchanged.
    THROTTLED_LOG.info("Found files {} under {}", Joiner.on(',').join(parcels),
        parcelRepo);

    // For each parcel.
    for (DbParcel parcel : em.findAllParcels()) {
      String filename = parcel.getFilename();
      if (parcel.getStatus() == ParcelStatus.AVAILABLE) {
        // If the file exists in the filesystem, check it.
        boolean fileExists = parcels.contains(filename);
        if (!fileExists) {
          // A parcel with no source was discovered on disk rather than downloaded, so its row can
          // go away with the file. A downloaded parcel is kept and marked MISSING instead.
          if (parcel.getSource() == null) {
            // Not downloaded, safe to delete.
            boolean deleted = ParcelHelpers.safeDeleteParcel(em, parcel);
            if (deleted) {
              LOG.info("Local parcel {} no longer exists therefore deleted.",
                  parcel);
            } else {
              THROTTLED_LOG.info("Local parcel {} no longer exists but still in use.",
                  parcel);
            }
          } else {
            // Parcel file is Missing.
            LOG.info("Parcel {} is missing from {}", parcel, parcelRepo);
            // Only the in-memory entity changes here. The status reaches the database when the
            // caller's transaction commits.
            parcel.setStatus(ParcelStatus.MISSING);
          }
        } else { // File exists, but for-sure not invalidated since set to AVAILABLE.
          // Generate torrent file for the parcel file if needed
          generateParcelTorrentIfNeeded(parcelRepo, filename);
        }
      } else {
        boolean fileExists = parcels.contains(filename);
        if (fileExists) {
          // Recheck the parcel file, it might trigger a status change from MISSING to AVAILABLE.
          // It might also be INVALID and need to generate the hash again.
          processParcel(em, parcel, parcelRepo, filename);
        }
        // Else The file is missing and we know that already so just keep
        // singing.
      }

      // Every filename known to the database is removed here, whatever its status. What remains
      // afterwards is only the files that have no row yet.
      parcels.remove(filename);
    }

    // For any remaining files (which should be all bonafide parcel that are
    // unknown and thus discovered), try to create a parcel.
    List<String> sortedParcels = Lists.newArrayList(parcels);
    // The sort makes the discovery order and the order of the returned list deterministic, instead
    // of following HashSet iteration order.
    Collections.sort(sortedParcels, ParcelIdentity.FILENAMES_CMP);
    ImmutableList.Builder<DbParcel> discoveredParcels = ImmutableList.builder();
    for (String parcel : sortedParcels) {
      DbParcel discovered = processParcel(em, null, parcelRepo, parcel);
      // Processing a parcel can potentially return null if the parcel file
      // could not be read or contains an malformed file name.
      if (discovered != null) {
        discoveredParcels.add(discovered);
      }
    }
    return discoveredParcels.build();
  }

  @Override
  public DatabaseTask<List<DbParcel>> scanRepoTask() {
    return new DatabaseTask<List<DbParcel>>() {
      @Override
      public List<DbParcel> run(CmfEntityManager cmfEM) throws ParcelException {
        return LocalParcelManagerImpl.this.scanRepo(cmfEM);
      }
    };
  }

  /**
   * Processes a parcel discovered on the file system. If the dbParcel argument is
   * not specified, a new DbParcel structure is created and returned. If an existing
   * parcel is passed into this method, it is considered to be invalidated on disk and
   * this method will re-generate the hash check for the parcel.
   */
  private DbParcel processParcel(CmfEntityManager em, DbParcel dbParcel,
      File parcelRepo, String parcel) {
    File parcelFile = new File(parcelRepo, parcel);
    File parcelHashFile = new File(parcelFile.getPath() + DOT_SHA);

    // Check to see if we can avoid reading and hashing the parcel file by checking
    // if the file hasn't been modified since the last time we checked.
    if (skipUnmodifiedFiles(parcelFile, parcelHashFile)) {
      // Null here also means nothing was discovered, so a known parcel whose file is unchanged
      // keeps its current status.
      return null;
    }

    // Get the hash from the hash file.
    String hash = getParcelHash(parcelHashFile);
    ParcelStatus status;
    String calculatedHash = null;

    // Read the parcel file itself, if invalidation check is reqd.
    if (hash == null) {
      status = ParcelStatus.HASH_FILE_NOT_FOUND;
    } else if (checkIfParcelValidationReqd(parcelRepo, parcel)) {
      try {
        calculatedHash = generateHashForFile(parcelFile);
      } catch (IOException e) {
        LOG.warn("Unable to read parcel: " + parcel, e);
        return null;
      }
      // The hash read from the file is compared untrimmed, although its length was checked after
      // trimming. A line with surrounding whitespace therefore never matches and ends up as
      // INVALID_HASH.
      if (!hash.equals(calculatedHash)) {
        // This indicates the parcel has been tampered with or is damaged.
        // Reset the hash value so it's not logged as be-all correct.
        status = ParcelStatus.INVALID_HASH;
        // Clearing the hash means an INVALID_HASH parcel is stored with a null hash rather than
        // the value from the .sha file.
        hash = null;
      } else {
        status = ParcelStatus.AVAILABLE;
      }
    } else {
      status = ParcelStatus.AVAILABLE;
    }

    DbParcel discovered = null;
    // If the DbParcel structure passed to this method is null, then the file for this
    // parcel was discovered. Else we are dealing with a DbParcel that was created from
    // its distribution. However, it might be invalid.
    if (dbParcel == null) {
      // Create parcel entry for the parcel.
      try {
        // Throws ParcelException for a malformed name or an unknown release. The file is then
        // skipped, and it will be retried on a later scan only if the file changes.
        dbParcel = ParcelHelpers.generateDbParcelFromName(em, parcel, hash, status, null,
        null, null, null, null);
        em.persistParcel(dbParcel);
        discovered = dbParcel;
      } catch (ParcelException e) {
        // Couldn't convert the parcel into a DB entry, either because
        // the filename is whack, or because it's referring to a
        // non-existing release.
        LOG.warn("parcel name malformed: " + parcel, e);
        return null;
      }
    } else {
      // An existing parcel is reported as null to the caller, so the scan returns only newly
      // created parcels.
      dbParcel.setStatus(status);
      dbParcel.setHash(hash);
    }

    if (status == ParcelStatus.AVAILABLE) {
      LOG.info("Discovered parcel on CM server: " + parcel);

      // Generate torrent file for every parcel that is discovered.
      generateParcelTorrentIfNeeded(parcelRepo, parcel);

       // Publish an EV_PARCEL_DISCOVERED_LOCALLY event to the event server.
       SystemEventPublisher sep = new SystemEventPublisher(eventClientFactory.getPublishAPI());
       sep.publishParcelEvent(dbParcel.getProduct(), dbParcel.getVersion(),
           EventCode.EV_PARCEL_DISCOVERED_LOCALLY);
    }
    return discovered;
  }

  private boolean skipUnmodifiedFiles(File parcelFile, File hashFile) {
    if (!parcelFile.exists()) {
      // Returning true for a missing file means processParcel does nothing and returns null.
      return true;
    }

    if (!hashFile.exists()) {
      // A missing hash file always triggers processing, which records HASH_FILE_NOT_FOUND. Because
      // no timestamp is cached in this case, that happens on every scan until the .sha file
      // appears.
      return false;
    }

    // Skip files which haven't been modified since we last read them.
    // We can only rely on the elapsed time for modification and hash files
    // since file transfers could change a file's creation/modification date.
    Long prevLastModified = lastModifiedCache.getIfPresent(parcelFile.getName());
    // The newer of the two timestamps is used, so replacing either the parcel or the .sha file
    // forces a recheck. Entries expire after 6 hours, which forces a recheck even when neither
    // file changed.
    long curLastModified = Math.max(parcelFile.lastModified(),
      hashFile.lastModified());
    if (prevLastModified != null && curLastModified <= prevLastModified) {
      return true;
    }
    // The timestamp is cached before hashing. A file that fails to read, or has a bad name, is
    // therefore not retried until it or its hash file changes, or the entry expires.
    lastModifiedCache.put(parcelFile.getName(), curLastModified);
    return false;
  }

  /** @see LocalParcelManager#deleteParcel */
  @Override
  public void deleteParcel(final CmfEntityManager em,
      DbParcel parcel) throws ParcelException {
    Preconditions.checkNotNull(parcel);
    // A non-deletable status only produces a warning. The deletion still goes ahead.
    if (!DELETABLE_PARCEL_STATUSES.contains(parcel.getStatus())) {
      LOG.warn("Trying to delete parcel with status: " + parcel.getStatus());
    }

    final File parcelRepo = getParcelRepo();
    final File parcelHashFile = new File(parcelRepo, parcel.getFilename() + DOT_SHA);
    final File parcelTorrentFile = new File(parcelRepo, parcel.getFilename() + DOT_TORRENT);
    final File parcelFile = new File(parcelRepo, parcel.getFilename());
    boolean deleted = true;
    // setting the status in the database only matters if the parcel was distributed
    // from or to the CM server. Otherwise, we can reliably delete it on disk.
    if (parcel.getSource() == null) {
      deleted = ParcelHelpers.safeDeleteParcel(em, parcel);
      if (!deleted) {
        throw new ParcelException("Cannot delete parcel because still in use : " + parcel);
      }
    } else {
      parcel.setStatus(ParcelStatus.DELETED);
    }

    // Get rid of all the local artifacts.
    em.addPostCommitHandler(new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager cmfEM) {
        if (!deleteFile(parcelHashFile)) {
          LOG.warn("Failed to delete parcel hash file {}", parcelHashFile.getAbsolutePath());
        }

        if (!deleteFile(parcelTorrentFile)) {
          LOG.warn("Failed to delete parcel torrent file {}", parcelTorrentFile.getAbsolutePath());
        }

        if (!deleteFile(parcelFile)) {
          LOG.warn("Failed to delete parcel file {}", parcelFile.getAbsolutePath());
        }
      }
    });

    DbUser user = om.getLoggedInUser(em);
        AuditEventPublisher aep =
            new AuditEventPublisher(eventClientFactory.getPublishAPI(),
                serverLocale);
        // Assumes a logged-in user exists. Otherwise getName is called on null.
        aep.publishAuditParcelEvent(user.getName(), null,
            parcel.getProduct(), parcel.getVersion(), EventCode.EV_PARCEL_DELETE);
  }

  /**
   * Delete a file from the filesystem.  This is just a tiny wrapper around
   * File#delete to do some logging and exception catching.
   *
   *
   * @param f the file to delete
   * @return true if the file does not exist (as far as we can tell) after
   * deletion, false otherwise
   */
  private boolean deleteFile(File f) {
    if (f.exists()) {
      try {
        return f.delete();
      } catch (SecurityException e) {
        // Can't actually delete.  Just log a warning and move on.
        LOG.warn("Unable to delete file: " + f.getName(), e);
        return false;
      }
    } else {
      LOG.warn("Unable to delete file, file not found: " + f.getName());
      // An already absent file counts as successfully deleted.
      return true;
    }
  }

  /**
   * Get the name of each .parcel and .diff file under the given directory.
   *
   * @param parcelDirectory
   * @return a Set of unique file names found
   */
  private Set<String> readParcelFiles(File parcelDirectory) {
    Set<String> parcels = Sets.newHashSet();
    // The search is not recursive, and only the .parcel and .diff extensions are listed.
    for (File f : FileUtils.listFiles(parcelDirectory, new String[] {PARCEL_FILE_EXTENSION, DIFF_FILE_EXTENSION}, false)) {
      parcels.add(f.getName());
    }
    return parcels;
  }

  /**
   * Fetches the hash value from the .sha file. Validates the hash value and returns it,
   * if it is valid. Returns null otherwise.
   *
   */
  private String getParcelHash(File hashFile) {
    if (!hashFile.exists()) {
      LOG.error("Parcel hash file missing: " + hashFile.getName());
      return null;
    }
    String hash = readFirstLineFromFile(hashFile);
    // SHA_LENGTH 40 is the hex length of a SHA-1 digest, which matches the shaHex output used for
    // validation.
    if (hash == null || hash.trim().length() != SHA_LENGTH) {
      LOG.warn("Invalid hash format found in " + hashFile.getName());
      return null;
    }
    return hash;
  }

  /** @see LocalParcelManager#getParcelFile(DbParcel) */
  @Override
  public File getParcelFile(DbParcel parcel) throws ParcelException {
    Preconditions.checkNotNull(parcel);
    File parcelRepo = getParcelRepo();
    File parcelFile = new File(parcelRepo, parcel.getFilename());
    if (!parcelFile.exists()) {
      LOG.warn("Parcel does not exist in local repo: " + parcel.getFilename());
      return null;
    }
    return parcelFile;
  }

  /** @see LocalParcelManager#getParcelRepo() */
  @Override
  public File getParcelRepo() throws ParcelException {
    String parcelRepoPath = scmParams.get(ScmParams.PARCEL_REPO_PATH);
    File parcelDirectory = new File(parcelRepoPath);
    if (!parcelDirectory.isDirectory()) {
      throw new ParcelException("Invalid local parcel repository path configured: " +
        parcelRepoPath);
    }
    return parcelDirectory;
  }

  /**
   * Read and return the first line of a file.
   *
   * @param f
   * @return the first line of the file
   */
  private String readFirstLineFromFile(File f) {
    try {
      return Files.readFirstLine(f, Charset.forName("UTF-8"));
    } catch (IOException e) {
      LOG.warn("Error reading hash file: " + f.getName(), e);
      return null;
    }
  }

  /**
   * Reads file to generate hash value.
   */
  private String generateHashForFile(File f) throws IOException {
    FileInputStream parcelIS = null;
    try {
      parcelIS = new FileInputStream(f);
      // Produces lowercase hex SHA-1. A .sha file written in uppercase would therefore not match.
      return DigestUtils.shaHex(parcelIS);
    } finally {
      IOUtils.closeQuietly(parcelIS);
    }
  }

  /**
   * Generates torrent file for the given parcel file
   */
  private void generateParcelTorrentIfNeeded(File parcelRepo, String parcelFileName) {
      File parcelFile = new File(parcelRepo, parcelFileName);
      File torrentFile = new File(parcelRepo, parcelFileName + DOT_TORRENT);
      Torrent t = null;
      FileOutputStream fos = null;

      // If torrent file already exists, we do not want to do anything.
      if (torrentFile.exists()) {
        // An existing torrent, even a stale or partial one, is never regenerated.
        return;
      }

      try {
        // This message is logged before creation is attempted, so it also appears when creation
        // then fails.
        LOG.info("Created torrent file: {}", torrentFile);
        // CM does not need to announce itself to the tracker to distribute parcels.
        t = Torrent.create(parcelFile, (URI) null, "cm-server");
        // When t.save fails, a partial torrent file can be left on disk, and the exists check
        // above will keep it from then on.
        fos = new FileOutputStream(torrentFile);
        t.save(fos);
      } catch(Exception e) {
        LOG.warn("Failed to create torrent file " + parcelFile.toString(), e);
      } finally {
        IOUtils.closeQuietly(fos);
      }
  }

  /**
   * Checks if the parcel must be validated with its hash file, to ensure that it is not
   * damaged.
   *
   * This step is currently done for use in tests that create parcels on the fly, to
   * skip the check if they so desire.
   */
  @VisibleForTesting
  protected boolean checkIfParcelValidationReqd(File parcelRepo, String parcelFileName) {
    File skipFile = new File(parcelRepo, parcelFileName + DOT_SKIPHASH);
    // The presence of a .skiphash file next to the parcel turns off hash verification. The .sha
    // file must still exist and hold a well-formed hash.
    return !skipFile.exists();
  }
}
