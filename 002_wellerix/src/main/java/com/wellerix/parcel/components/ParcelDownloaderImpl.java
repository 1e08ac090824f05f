/*
 * Keeps the database's list of remotely available parcels in step with the configured
 * repositories, and runs parcel downloads on an asynchronous HTTP client. syncRemoteRepos reads
 * each manifest, adds rows for new names and deletes remote-only rows that no manifest it read
 * still lists. download puts a progress record into downloadingParcels and starts a GET whose
 * ParcelDownloadAsyncHandler writes the body, verifies it, triggers a local scan and notifies
 * listeners. The handler, stopDownload and getDownloadingParcels share that map under its own
 * lock. A record stays in the map until its download completes or is stopped, or until a failed
 * download is started again.
 */
package com.wellerix.parcel.components;

import com.wellerix.cmf.Tuples;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.parcel.DownloadDetail;
import com.wellerix.parcel.LocalParcelManager;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelRepositoryStatus;
import com.wellerix.parcel.ParcelRepositoryStatus.RepositoryAccessMessageI18nKeys;
import com.wellerix.parcel.ParcelRepositoryStatus.RepositoryRemediationI18nKeys;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.SystemEventPublisher;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Realm;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads parcels from the remote repositories named in the server settings. A repository is a
 * URL under which {@code manifest.json} lists its parcels; a sync turns them into parcels that
 * are available remotely, and a download fetches the parcel file next to a {@code .part} file,
 * checks its SHA-1 against the manifest's hash and moves it into the local parcel repository.
 */
@Component
public class ParcelDownloaderImpl implements ParcelDownloader {
  private static final Logger LOG = LoggerFactory.getLogger(ParcelDownloaderImpl.class);
  /**
   * One shared mapper parses every manifest; RepositoryInfo and ManifestParcel ignore unknown JSON
   * fields, so extra manifest keys don't make parsing fail.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  static final String MANIFEST = "manifest.json";
  /**
   * The handler only creates a file under the parcel's plain name by renaming the part file, after
   * the hash check has passed.
   */
  static final String PART_SUFFIX = ".part";
  /**
   * The SHA-1 hex of a downloaded parcel, followed by a newline, is written next to it in a file
   * with this suffix.
   */
  static final String SHA_SUFFIX = ".sha";
  /** How long a manifest request or a local scan may take. */
  private static final long REQUEST_TIMEOUT_SECONDS = 60;

  private final ParcelUpdateService pus;
  private final LocalParcelManager lpm;
  private final EventPublishClientFactory eventClientFactory;
  private final ScmDbValueStore scmDbValueStore;
  /**
   * Copy-on-write, so onCompleted can iterate the listeners on a client thread while addListener
   * adds more, without any locking.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  /**
   * Created lazily by getClient and then reused for every manifest and parcel request.
   */
  private AsyncHttpClient client;

  /** The downloads in progress by parcel file name; guarded by itself. */
  protected final Map<String, MutableParcelDownloadInfo> downloadingParcels = Maps.newHashMap();

  /**
   * The entity manager is the caller's; it is not kept (each sync and download is handed its
   * own).
   */
  @Autowired
  public ParcelDownloaderImpl(OperationsManager om, ParcelUpdateService pus,
      LocalParcelManager lpm, EventPublishClientFactory eventClientFactory,
      SupportedLocale serverLocale, ScmDbValueStore scmDbValueStore, CmfEntityManager cmfEM) {
    this.pus = pus;
    this.lpm = lpm;
    this.eventClientFactory = eventClientFactory;
    this.scmDbValueStore = scmDbValueStore;
  }

  /**
   * Synchronized so that concurrent first calls build only one client. Its 60-second request and
   * read timeouts apply to manifest requests; download sets a different request timeout on each
   * parcel request.
   */
  private synchronized AsyncHttpClient getClient() {
    if (client == null) {
      // Redirects are followed, so a repository URL that redirects still serves its manifest and
      // parcels.
      client = Dsl.asyncHttpClient(Dsl.config()
          .setFollowRedirect(true)
          .setRequestTimeout((int) TimeUnit.SECONDS.toMillis(REQUEST_TIMEOUT_SECONDS))
          .setReadTimeout((int) TimeUnit.SECONDS.toMillis(REQUEST_TIMEOUT_SECONDS)));
    }
    return client;
  }

  /** A parcel that a download fetches. */
  public static class ParcelInfo {
    private final String parcelName;
    /**
     * The expected SHA-1 hex of the parcel; when it is null, onCompleted skips the hash
     * comparison.
     */
    private final String hash;
    private final String product;
    private final String version;

    public ParcelInfo(String parcelName, String hash, String product, String version) {
      this.parcelName = parcelName;
      this.hash = hash;
      this.product = product;
      this.version = version;
    }

    public String getParcelName() {
      return parcelName;
    }

    public String getHash() {
      return hash;
    }

    public String getProduct() {
      return product;
    }

    public String getVersion() {
      return version;
    }
  }

  /** One parcel of a repository's manifest. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ManifestParcel {
    /**
     * Jackson fills these public fields from the manifest keys of the same names; an entry whose
     * parcelName is null is skipped by the sync.
     */
    public String parcelName;
    public String hash;
    public String releaseNotes;
    public String depends;
    public String conflicts;
    public String replaces;
  }

  /** A repository's manifest. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class RepositoryInfo {
    public long lastUpdated;
    /**
     * Starts as an empty list, so a manifest without a parcels key yields no parcels.
     */
    public List<ManifestParcel> parcels = Lists.newArrayList();
  }

  /** The progress of one download. */
  public static class MutableParcelDownloadInfo implements ParcelDownloadInfo {
    private final String parcelName;
    /**
     * Holds the start and end times and the total and downloaded bytes; the handler updates it as
     * headers and body parts arrive.
     */
    private final DownloadDetail detail = new DownloadDetail();
    /**
     * Volatile, so client threads and request threads see the latest future, error and stop flag
     * without holding the map's lock.
     */
    private volatile Future<?> future;
    private volatile Throwable error;
    private volatile boolean stopped;

    /**
     * getParcelDownloadInfo passes a size of 0; onHeadersReceived replaces it once Content-Length
     * is known.
     */
    public MutableParcelDownloadInfo(String parcelName, long size, long bytesDownloaded,
        @Nullable Future<?> future) {
      this.parcelName = parcelName;
      this.future = future;
      detail.setStartTime(DateTime.now());
      detail.setTotalBytes(size);
      detail.setDownloadedBytes(bytesDownloaded);
    }

    @Override
    public long getSize() {
      return detail.getTotalBytes();
    }

    @Override
    public long getBytesDownloaded() {
      return detail.getDownloadedBytes();
    }

    @Override
    public DownloadDetail getDetail() {
      return detail;
    }

    @Override
    public String getParcelName() {
      return parcelName;
    }

    @Override
    public Throwable getError() {
      return error;
    }

    @Override
    public boolean isStopped() {
      return stopped;
    }

    void setFuture(Future<?> future) {
      this.future = future;
    }

    /** Marks the download stopped and cancels its request. */
    void stop() {
      // The flag is set before cancelling, so an onThrowable that the cancellation may trigger
      // sees the download as stopped and removes it instead of recording an error.
      stopped = true;
      if (future != null) {
        // When no future has been set, only the flag takes effect, and the handler aborts at the
        // next headers or body part.
        future.cancel(true);
      }
    }
  }

  /**
   * Writes a parcel's body into its {@code .part} file, appending to what an earlier attempt
   * left, and finishes the download when the body is complete.
   */
  public class ParcelDownloadAsyncHandler implements AsyncHandler<Response> {
    private final File partFile;
    private final File parcelFile;
    private final ParcelInfo pi;
    private final String url;
    private final long offset;
    private OutputStream out;
    private volatile boolean aborted;

    public ParcelDownloadAsyncHandler(File parcelRepo, ParcelInfo pi, String url) {
      this.pi = pi;
      this.url = url;
      this.parcelFile = new File(parcelRepo, pi.getParcelName());
      this.partFile = new File(parcelRepo, pi.getParcelName() + PART_SUFFIX);
      // The part file's length at construction is the resume offset. A 200 answer while this
      // offset is above zero means the server sent the whole file.
      this.offset = partFile.length();
    }

    /**
     * Looks the record up under the map's lock on every call, because a stop, a failure or
     * completion can remove it at any time.
     */
    private MutableParcelDownloadInfo info() {
      synchronized (downloadingParcels) {
        return downloadingParcels.get(pi.getParcelName());
      }
    }

    @Override
    public State onStatusReceived(HttpResponseStatus status) {
      int code = status.getStatusCode();
      // Only 200 (the full body) and 206 (partial content for a Range request) are accepted. Any
      // other code is recorded as a failure through onThrowable, and the request is aborted.
      if (code != 200 && code != 206) {
        // aborted tells onCompleted to skip hashing and renaming.
        aborted = true;
        onThrowable(new IOException("Download of " + url + " failed: HTTP " + code));
        return State.ABORT;
      }
      // With an offset of 1000 and a 200, the part file is deleted, so the append in
      // onBodyPartReceived starts an empty file instead of putting the full body after the old
      // 1000 bytes.
      if (code == 200 && offset > 0) {
        // The server ignored the range: start over.
        FileUtils.deleteQuietly(partFile);
      }
      return State.CONTINUE;
    }

    @Override
    public State onHeadersReceived(HttpHeaders headers) {
      String length = headers.get("Content-Length");
      MutableParcelDownloadInfo pdi = info();
      if (pdi != null && length != null) {
        // Content-Length counts only the bytes still to come, so the part file's size is added. A
        // 206 with length 4000 on a 1000-byte part file gives a total of 5000 and 1000 downloaded.
        pdi.getDetail().setTotalBytes(Long.parseLong(length.trim()) + partFile.length());
        pdi.getDetail().setDownloadedBytes(partFile.length());
      }
      // Checked here so that a stop which came before the body ends the request without writing
      // anything.
      if (pdi != null && pdi.isStopped()) {
        aborted = true;
        return State.ABORT;
      }
      return State.CONTINUE;
    }

    @Override
    public State onBodyPartReceived(HttpResponseBodyPart bodyPart) throws IOException {
      MutableParcelDownloadInfo pdi = info();
      // A missing record means the download was removed from the map, so the rest of the body is
      // dropped.
      if (pdi == null || pdi.isStopped()) {
        aborted = true;
        return State.ABORT;
      }
      byte[] bytes = bodyPart.getBodyPartBytes();
      // The stream is opened on the first body part in append mode. Resumed bytes follow what the
      // part file holds, and after the deletion at status time it creates a new file.
      if (out == null) {
        out = new FileOutputStream(partFile, true);
      }
      out.write(bytes);
      // Adds each part's length to the count, which onHeadersReceived started at the part file's
      // size.
      pdi.getDetail().setDownloadedBytes(pdi.getBytesDownloaded() + bytes.length);
      return State.CONTINUE;
    }

    @Override
    public void onThrowable(Throwable t) {
      // Closes the stream before the part file may be deleted; closeQuietly accepts the null
      // stream of a request that failed before any body arrived.
      IOUtils.closeQuietly(out);
      MutableParcelDownloadInfo pdi = info();
      // A cancellation or the stop flag counts as a user stop: the record is removed and the
      // partial file deleted, so a later download starts from zero.
      if (t instanceof CancellationException || (pdi != null && pdi.isStopped())) {
        LOG.info("Download of parcel {} stopped", pi.getParcelName());
        synchronized (downloadingParcels) {
          downloadingParcels.remove(pi.getParcelName());
        }
        FileUtils.deleteQuietly(partFile);
        return;
      }
      // A failed download stays listed with its error until it is started again.
      LOG.warn("Download of parcel " + pi.getParcelName() + " from " + url + " failed", t);
      // The record stays in the map with its error set; download treats a record with an error as
      // not running and replaces it.
      if (pdi != null) {
        pdi.error = t;
        pdi.getDetail().setEndTime(DateTime.now());
      }
    }

    @Override
    public Response onCompleted() throws IOException {
      IOUtils.closeQuietly(out);
      // If the client calls onCompleted after an ABORT, this flag keeps stopped or failed
      // downloads from being hashed and moved.
      if (aborted) {
        return null;
      }
      String hash;
      // The hash covers the whole part file, including bytes written by earlier attempts, so a
      // resumed download is checked as one file.
      InputStream in = new FileInputStream(partFile);
      try {
        hash = DigestUtils.sha1Hex(in);
      } finally {
        IOUtils.closeQuietly(in);
      }
      // The comparison ignores case, so an upper-case hex hash in the manifest matches sha1Hex's
      // lower-case output. A mismatch deletes the part file, so the next attempt starts over
      // instead of resuming bad bytes.
      if (pi.getHash() != null && !pi.getHash().equalsIgnoreCase(hash)) {
        FileUtils.deleteQuietly(partFile);
        onThrowable(new IOException("Parcel " + pi.getParcelName()
            + " does not match its hash " + pi.getHash()));
        return null;
      }
      // The .sha file is written before the rename, so it already exists when the parcel appears
      // under its final name.
      FileUtils.writeStringToFile(new File(parcelFile.getPath() + SHA_SUFFIX), hash + "\n",
          "UTF-8");
      // renameTo reports failure by returning false rather than throwing; the part file then stays
      // and the failure is recorded on the record.
      if (!partFile.renameTo(parcelFile)) {
        onThrowable(new IOException("Cannot move " + partFile + " to " + parcelFile));
        return null;
      }
      LOG.info("Downloaded parcel {}", pi.getParcelName());
      // Waits up to 60 seconds for the scan queued on the update service; a scan that fails or
      // takes longer is only logged, and the download still completes.
      try {
        // The scan finds the new file and makes the parcel available.
        pus.offerTask(lpm.scanRepoTask()).get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      } catch (Exception e) {
        LOG.warn("Scan of the local parcel repository failed", e);
      }
      // The record is removed only after the scan has ended or timed out, so callers polling
      // getDownloadingParcels see it until then.
      synchronized (downloadingParcels) {
        downloadingParcels.remove(pi.getParcelName());
      }
      for (Listener listener : listeners) {
        listener.downloaded(pi.getParcelName());
      }
      return null;
    }
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public Map<String, ParcelDownloadInfo> getDownloadingParcels() {
    synchronized (downloadingParcels) {
      // A snapshot copy that callers can iterate without the lock while downloads change the map;
      // the records inside it are the live objects.
      return ImmutableMap.<String, ParcelDownloadInfo>copyOf(downloadingParcels);
    }
  }

  @Override
  public void download(CmfEntityManager em, DbParcel parcel) throws ParcelException {
    // Only a parcel with a source URL can be downloaded; a sync sets that source when a repository
    // lists the parcel.
    if (parcel.getSource() == null) {
      throw new ParcelException("Parcel " + parcel.getFilename() + " has no remote repository");
    }
    download(em, parcel.getSource(), getProxy(em), lpm.getParcelRepo(),
        new ParcelInfo(parcel.getFilename(), parcel.getHash(), parcel.getProduct(),
            parcel.getVersion()));
  }

  /**
   * Starts the download of a parcel from a repository, resuming what an earlier attempt left;
   * nothing happens if it is being downloaded already.
   */
  public void download(final CmfEntityManager em, String remoteParcelRepoUrl,
      ProxyServer p, File localParcelRepo, ParcelInfo pi) {
    // repoUrl adds a trailing slash, so a repository URL given as repo or as repo/ both give repo/
    // followed by the parcel's file name.
    String url = repoUrl(remoteParcelRepoUrl) + pi.getParcelName();
    synchronized (downloadingParcels) {
      MutableParcelDownloadInfo running = downloadingParcels.get(pi.getParcelName());
      // A running download without an error makes this call a no-op; a failed one is replaced by a
      // new record and a new request.
      if (running != null && running.getError() == null) {
        return;
      }
      File partFile = new File(localParcelRepo, pi.getParcelName() + PART_SUFFIX);
      MutableParcelDownloadInfo pdi;
      try {
        // Counts the bytes already in the part file; an IOException while reading its size is
        // rethrown unchecked, because this method declares none.
        pdi = getParcelDownloadInfo(pi.getParcelName(), partFile);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      downloadingParcels.put(pi.getParcelName(), pdi);
      // The request timeout is replaced with -1 for parcel files. The lock is held until
      // setFuture, so stopDownload, which takes the same lock, never sees this record without its
      // future.
      BoundRequestBuilder request = getClient().prepareGet(url).setProxyServer(p)
          .setRequestTimeout(-1);
      if (pdi.getBytesDownloaded() > 0) {
        // An open-ended range resumes after the bytes on disk: a 1000-byte part file asks for
        // bytes=1000-.
        request.setHeader("Range", "bytes=" + pdi.getBytesDownloaded() + "-");
      }
      LOG.info("Downloading parcel {} from {}", pi.getParcelName(), url);
      pdi.setFuture(request.execute(new ParcelDownloadAsyncHandler(localParcelRepo, pi, url)));
    }
  }

  /** The progress of a download that starts now, counting what its part file holds. */
  MutableParcelDownloadInfo getParcelDownloadInfo(String parcelName, @Nullable File partFile)
      throws IOException {
    // A null or missing part file gives 0 bytes downloaded; the total stays 0 until the response
    // headers arrive.
    long done = partFile != null && partFile.isFile()
        ? java.nio.file.Files.size(partFile.toPath()) : 0L;
    return new MutableParcelDownloadInfo(parcelName, 0L, done, null);
  }

  @Override
  public void stopDownload(CmfEntityManager em, String parcelName) throws ParcelException {
    synchronized (downloadingParcels) {
      MutableParcelDownloadInfo pdi = downloadingParcels.get(parcelName);
      // A download that never started, has completed or was stopped is no longer in the map, so
      // stopping it raises a ParcelException.
      if (pdi == null) {
        throw new ParcelException("No download of parcel " + parcelName + " is running");
      }
      pdi.stop();
    }
  }

  @Override
  public List<DbParcel> syncRemoteRepos(File localParcelRepo, CmfEntityManager em) {
    ProxyServer proxy = getProxy(em);
    // Indexes the database's parcels by file name, so manifest entries can be matched to existing
    // rows.
    Map<String, DbParcel> known = Maps.newHashMap();
    for (DbParcel parcel : em.findAllParcels()) {
      known.put(parcel.getFilename(), parcel);
    }
    List<DbParcel> synced = Lists.newArrayList();
    // Holds every file name seen in any manifest during this sync. The first repository to list a
    // name wins, and later entries with the same name are skipped.
    Set<String> listed = Sets.newHashSet();
    // Holds the repositories whose manifest was read and parsed during this sync.
    Set<String> reached = Sets.newHashSet();
    for (String url : getRepoUrls(em)) {
      Tuples.BiTuple<Integer, RepositoryInfo> info = getRepositoryInfo(url, proxy, em);
      // info is null when the request failed; info.second is null for a non-200 code or a manifest
      // that does not parse.
      if (info == null || info.second == null) {
        LOG.warn("Parcel repository {} can't be read", url);
        continue;
      }
      reached.add(url);
      for (ManifestParcel mp : info.second.parcels) {
        // Set.add returns false for a name already seen, so a parcel listed by two repositories
        // keeps the first repository's URL as its source.
        if (mp.parcelName == null || !listed.add(mp.parcelName)) {
          continue;
        }
        DbParcel parcel = known.get(mp.parcelName);
        // A new name becomes a row with status AVAILABLE_REMOTELY and publishes a discovered
        // event. A name that ParcelHelpers can't turn into a parcel is logged and left out of the
        // result.
        if (parcel == null) {
          try {
            parcel = ParcelHelpers.generateDbParcelFromName(em, mp.parcelName, mp.hash,
                ParcelStatus.AVAILABLE_REMOTELY, mp.releaseNotes, mp.depends, mp.conflicts,
                mp.replaces, null);
          } catch (ParcelException e) {
            LOG.warn("Parcel " + mp.parcelName + " of " + url + " skipped", e);
            continue;
          }
          parcel.setSource(url);
          em.persistParcel(parcel);
          new SystemEventPublisher(eventClientFactory.getPublishAPI()).publishParcelEvent(
              parcel.getProduct(), parcel.getVersion(), EventCode.EV_PARCEL_DISCOVERED_REMOTELY);
        } else if (parcel.getStatus() == ParcelStatus.AVAILABLE_REMOTELY) {
          parcel.setSource(url);
          parcel.setHash(mp.hash);
        }
        synced.add(parcel);
      }
    }
    // A remote parcel that no reachable repository lists any more is gone.
    for (DbParcel parcel : known.values()) {
      // Deletes a row only when it is still only remote, no manifest read in this sync listed it,
      // and its source is unset, no longer configured, or was reached. A parcel whose configured
      // repository could not be read keeps its row.
      if (parcel.getStatus() == ParcelStatus.AVAILABLE_REMOTELY
          && !listed.contains(parcel.getFilename())
          && (parcel.getSource() == null || !getRepoUrls(em).contains(parcel.getSource())
              || reached.contains(parcel.getSource()))) {
        ParcelHelpers.safeDeleteParcel(em, parcel);
      }
    }
    // Holds one parcel per listed name, new rows and known rows alike, in the order of the
    // repositories and their manifests.
    return synced;
  }

  @Override
  public DatabaseTask<List<DbParcel>> syncRemoteReposTask() {
    // Wraps the sync as a database task that gets its own entity manager and uses lpm's local
    // parcel repository.
    return new DatabaseTask<List<DbParcel>>() {
      @Override
      public List<DbParcel> run(CmfEntityManager cmfEM) throws ParcelException {
        return syncRemoteRepos(lpm.getParcelRepo(), cmfEM);
      }
    };
  }

  @Override
  public List<ParcelRepositoryStatus> checkRemoteParcelRepositories(CmfEntityManager em) {
    ProxyServer proxy = getProxy(em);
    ImmutableList.Builder<ParcelRepositoryStatus> result = ImmutableList.builder();
    for (String url : getRepoUrls(em)) {
      Response response = null;
      try {
        // Waits up to 60 seconds per repository. A timeout, a connection error or a failure while
        // sending becomes a status with code 0 and the bad-URL remediation, and the loop goes on
        // to the next URL.
        response = getRepositoryInfoFuture(url, proxy, em)
            .get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      } catch (Exception e) {
        LOG.warn("Parcel repository " + url + " can't be reached", e);
        result.add(new ParcelRepositoryStatus(url, false, DateTime.now(), 0,
            I18n.t(RepositoryAccessMessageI18nKeys.CONNECTION_FAILED, String.valueOf(e.getMessage())),
            I18n.t(RepositoryRemediationI18nKeys.BAD_URL),
            RepositoryRemediationI18nKeys.BAD_URL.name()));
        continue;
      }
      // Pairs the repository URL with the URL of its manifest.
      result.add(generateParcelRepositoryStatus(
          Tuples.BiTuple.of(url, repoUrl(url) + MANIFEST), response, em));
    }
    return result.build();
  }

  /**
   * The status of a repository from the answer to its manifest request; the repository is a pair
   * of its URL and its manifest's URL.
   */
  protected ParcelRepositoryStatus generateParcelRepositoryStatus(
      Tuples.BiTuple<String, String> repo, Response response, CmfEntityManager em) {
    int code = response.getStatusCode();
    // 401 and 403 are checked before the general non-200 case, so they get the authentication
    // remediation instead of the bad-URL one.
    if (code == 401 || code == 403) {
      return new ParcelRepositoryStatus(repo.first, false, DateTime.now(), code,
          I18n.t(RepositoryAccessMessageI18nKeys.MANIFEST_DOWNLOAD_ERROR),
          I18n.t(RepositoryRemediationI18nKeys.NEED_AUTH),
          RepositoryRemediationI18nKeys.NEED_AUTH.name());
    }
    if (code != 200) {
      return new ParcelRepositoryStatus(repo.first, false, DateTime.now(), code,
          I18n.t(RepositoryAccessMessageI18nKeys.MANIFEST_DOWNLOAD_ERROR),
          I18n.t(RepositoryRemediationI18nKeys.BAD_URL),
          RepositoryRemediationI18nKeys.BAD_URL.name());
    }
    // A 200 whose body does not parse as a manifest still fails, with the manifest remediation;
    // only a parsed manifest counts as accessible.
    if (parseManifest(response.getResponseBody()) == null) {
      return new ParcelRepositoryStatus(repo.first, false, DateTime.now(), code,
          I18n.t(RepositoryAccessMessageI18nKeys.MANIFEST_PARSE_ERROR),
          I18n.t(RepositoryRemediationI18nKeys.BAD_REPOSITORY_MANIFEST),
          RepositoryRemediationI18nKeys.BAD_REPOSITORY_MANIFEST.name());
    }
    return new ParcelRepositoryStatus(repo.first, true, DateTime.now(), code,
        I18n.t(RepositoryAccessMessageI18nKeys.SUCCESS), null, null);
  }

  /** The status code and manifest of a repository, or null if it can't be reached. */
  protected Tuples.BiTuple<Integer, RepositoryInfo> getRepositoryInfo(String remoteParcelRepoUrl,
      ProxyServer proxy, CmfEntityManager em) {
    try {
      // Only an IOException from sending the request is handled here; timeouts and failures while
      // waiting come back as null from getRepoInfoFromFuture.
      return getRepoInfoFromFuture(getRepositoryInfoFuture(remoteParcelRepoUrl, proxy, em));
    } catch (IOException e) {
      LOG.warn("Parcel repository " + remoteParcelRepoUrl + " can't be reached", e);
      return null;
    }
  }

  /** Requests a repository's manifest. */
  protected ListenableFuture<Response> getRepositoryInfoFuture(String remoteParcelRepoUrl,
      ProxyServer proxy, CmfEntityManager em) throws IOException {
    BoundRequestBuilder request = getClient().prepareGet(repoUrl(remoteParcelRepoUrl) + MANIFEST)
        .setProxyServer(proxy);
    String guid = scmDbValueStore.getCMGUID();
    // The header is sent only when the store holds a GUID.
    if (guid != null) {
      request.setHeader("X-CM-GUID", guid);
    }
    return request.execute();
  }

  /**
   * The status code and manifest (null unless the code is 200 and the manifest reads) of a
   * manifest request, or null if it failed.
   */
  protected Tuples.BiTuple<Integer, RepositoryInfo> getRepoInfoFromFuture(
      ListenableFuture<Response> repoInfoFuture) {
    Response response;
    try {
      response = repoInfoFuture.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (Exception e) {
      LOG.warn("Parcel repository request failed", e);
      return null;
    }
    int code = response.getStatusCode();
    // A 404, for example, gives the pair (404, null), which syncRemoteRepos treats as a repository
    // it can't read.
    return Tuples.BiTuple.of(code, code == 200 ? parseManifest(response.getResponseBody()) : null);
  }

  @VisibleForTesting
  static RepositoryInfo parseManifest(String json) {
    try {
      // Malformed or mismatched JSON gives null instead of an exception, because Jackson's parse
      // and mapping errors are IOExceptions.
      return MAPPER.readValue(json, RepositoryInfo.class);
    } catch (IOException e) {
      LOG.warn("Parcel manifest can't be read: " + e.getMessage());
      return null;
    }
  }

  private static String repoUrl(String url) {
    // For example, repo becomes repo/, while repo/ stays as it is.
    return url.endsWith("/") ? url : url + "/";
  }

  private List<String> getRepoUrls(CmfEntityManager em) {
    List<String> urls = ScmHandler.getScmConfigValue(ScmParams.PARCEL_REMOTE_REPO_URLS,
        em.getScmConfigProvider());
    // An unset setting gives an empty list, so the loops over repositories simply don't run.
    return urls == null ? ImmutableList.<String>of() : urls;
  }

  /** The proxy of the server settings, or null if none is set. */
  @Nullable
  private ProxyServer getProxy(CmfEntityManager em) {
    String host = ScmHandler.getScmConfigValue(ScmParams.PROXY_SERVER, em.getScmConfigProvider());
    // An unset or empty host means requests go without a proxy; the port falls back to 80 when it
    // is unset.
    if (Strings.isNullOrEmpty(host)) {
      return null;
    }
    Long port = ScmHandler.getScmConfigValue(ScmParams.PROXY_PORT, em.getScmConfigProvider());
    ProxyServer.Builder builder = new ProxyServer.Builder(host, port == null ? 80 : port.intValue());
    String user = ScmHandler.getScmConfigValue(ScmParams.PROXY_USER, em.getScmConfigProvider());
    // Credentials are added only when a user name is set; a missing password becomes empty, and
    // Basic authentication is used.
    if (!Strings.isNullOrEmpty(user)) {
      String password =
          ScmHandler.getScmConfigValue(ScmParams.PROXY_PASSWORD, em.getScmConfigProvider());
      builder.setRealm(new Realm.Builder(user, Strings.nullToEmpty(password))
          .setScheme(Realm.AuthScheme.BASIC));
    }
    return builder.build();
  }
}
