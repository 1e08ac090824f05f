/*
 * Serves parcel files and their torrent files over HTTP and exposes JSON endpoints to list,
 * validate, install, download, delete and synchronize parcels. Downloads go from a read-only
 * database lookup of the parcel's local file and hash, through a shared semaphore that caps
 * concurrent transfers, to a copy loop throttled by a shared rate limiter. Both the limiter and
 * the semaphore are created in initialize from parameter defaults and then resized by parameter
 * trackers, so initialize must run before any download. Management endpoints open an entity
 * manager, check the caller's parcel-operator authority, delegate to the parcel services and close
 * the manager in a finally block.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTracker;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.parcel.LocalParcelManager;
import com.wellerix.parcel.ParcelAvailStatus;
import com.wellerix.parcel.ParcelDependencyManager;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelInstaller;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelRelationsException;
import com.wellerix.parcel.ParcelRepositoryStatus;
import com.wellerix.parcel.ParcelUsageStatus;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.parcel.ProductVersionDetails;
import com.wellerix.parcel.components.ParcelUpdateService;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.RateLimiter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.jetty.server.InclusiveByteRange;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/*")
public class ParcelController extends WebController {

  private static final Logger LOG = LoggerFactory.getLogger(ParcelController.class);
  /**
   * Download requests can be frequent, so their per-request messages go through this logger, which
   * wraps LOG with a twenty-minute throttle.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(20));

  @VisibleForTesting
  static final String PARCEL_CHECKSUM_HEADER = "CM-Parcel-Checksum:";

  @Autowired
  private ParcelDownloader downloader;

  @Autowired
  private LocalParcelManager lpm;

  @Autowired
  private ParcelManager parcelManager;
  
  @Autowired
  private ParcelUpdateService parcelUpdateService;

  @Autowired
  private ParcelInstaller installer;

  @Autowired
  private ParcelDependencyManager parcelDependencyManager;
  
  @Autowired
  private CurrentUserManager currentUserMgr;
  
  /**
   * Shared by every transfer; each permit stands for one kilobyte. It stays null until initialize
   * runs.
   */
  private RateLimiter rateLimiterKilosPerSecond = null;
  /**
   * Caps how many transfers run at once; null until initialize runs.
   */
  private ShrinkableSemaphore availableConnections = null;

  /**
   * Semaphore whose size can shrink as well as grow, so the upload cap can follow parameter
   * changes while transfers hold permits.
   */
  private class ShrinkableSemaphore extends Semaphore {
    public ShrinkableSemaphore(int permits){
      super(permits);
    }

    @Override
    public void reducePermits(int permits){
      // Exposes the protected Semaphore method; the available count may drop below zero while
      // permits are held, and new acquires then fail until enough releases bring it back above
      // zero.
      super.reducePermits(permits);
    }

    public void increasePermits(int permits){
      release(permits);
    }

    /**
     * Applies only the difference between the two limits: for example, going from 50 to 30 removes
     * 20 permits, and going from 30 to 50 releases 20.
     */
    void updatePermits(int oldPermits, int newPermits) {
      Preconditions.checkArgument(oldPermits >= 0);
      Preconditions.checkArgument(newPermits >= 0);
      if (newPermits > oldPermits) {
        increasePermits(newPermits - oldPermits);
      } else if (newPermits < oldPermits) {
        reducePermits(oldPermits - newPermits);
      }
    }
  }

  public ParcelController() {
  }

  /**
   * Test constructor that injects only four collaborators; the rate limiter and semaphore are
   * still created only by initialize.
   */
  @VisibleForTesting
  ParcelController(ParcelDownloader downloader, ParcelManager parcelManager,
      ParcelInstaller installer, LocalParcelManager lpm) {
    this.downloader = downloader;
    this.parcelManager = parcelManager;
    this.installer = installer;
    this.lpm = lpm;
  }

  /**
   * Initializes the controller.
   *
   * @param emf The entity manager factory.
   * @param sdp The service data provider.
   * @param cp The client protocol.
   */
  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp,
      ClientProtocol cp) {
    // The base class must run first, since it sets up the scmParamTrackerStore used below.
    super.initialize(emf, sdp, cp);
    // Initialize the rate limiter to the default rate
    rateLimiterKilosPerSecond = RateLimiter.create(
            ScmParams.PARCEL_DISTRIBUTE_RATE_LIMIT_KILOBYTES_PER_SECOND.getDefaultValueNoVersion());

    // When the parameter changes, the tracker updates the rate on the existing limiter, so
    // transfers already running pick up the new rate on their next acquire.
    scmParamTrackerStore.track(ScmParams.PARCEL_DISTRIBUTE_RATE_LIMIT_KILOBYTES_PER_SECOND,
                               new ScmParamTracker.TrackerRunnable<Long>() {
      @Override
      public void run(ParamSpec<Long> param, Long oldValue, Long newValue) {
        Preconditions.checkNotNull(newValue);
        rateLimiterKilosPerSecond.setRate(newValue);
      }
    });

    // Initialize permits to concurrent transactions we can handle
    int availableConnectionsDefault =
            ScmParams.PARCEL_MAX_UPLOAD.getDefaultValueNoVersion().intValue();
    // The semaphore starts at the parameter's default; the tracker below then moves it by the
    // old-to-new difference, so later changes are applied relative to that default.
    availableConnections = new ShrinkableSemaphore(availableConnectionsDefault);

    scmParamTrackerStore.track(ScmParams.PARCEL_MAX_UPLOAD,
      new ScmParamTracker.TrackerRunnable<Long>() {
        @Override
        public void run(final ParamSpec<Long> param, final Long oldValue, final Long newValue) {
          Preconditions.checkNotNull(oldValue);
          Preconditions.checkNotNull(newValue);
          updateConnectionLimit(oldValue.intValue(), newValue.intValue());
        }
      });

  }

  @VisibleForTesting
  void updateConnectionLimit(int oldLimit, int newLimit) {
    // Passes both values on because the semaphore resizes by their difference, not to an absolute
    // size.
    availableConnections.updatePermits(oldLimit, newLimit);
  }

  @VisibleForTesting
  int getAvailableConnections() {
    // May be negative just after the limit has been lowered while transfers are running.
    return availableConnections.availablePermits();
  }

  /**
   * Pairs a parcel file with the hash to advertise; the fields are public and mutable so the
   * torrent handler can swap both before transmitting.
   */
  static class FileInfo {
    public File file;
    public String hash;

    public FileInfo(File file, String hash) {
      this.file = file;
      this.hash = hash;
    }
  }

  /**
   * Looks up the parcel row by file name inside a read-only transaction and resolves its local
   * file. Throws ParcelException both when no row exists and when the local manager returns no
   * file. Because a null row leaves parcelFile null, reaching getHash means the row was found.
   */
  FileInfo getParcelInfo(String parcelName) throws ParcelException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      File parcelFile = null;
      String parcelHash = null;
      cmfEM.beginForRollbackAndReadonly();
      DbParcel parcel = cmfEM.findParcelByFileName(parcelName);
      if (parcel != null) {
        parcelFile = lpm.getParcelFile(parcel);
      }
      if (parcelFile == null) {
        throw new ParcelException("Parcel not present: " + parcelName);
      }

      parcelHash = parcel.getHash();
      return new FileInfo(parcelFile, parcelHash);
    } finally {
      // Closes the entity manager on every path, including the exception thrown above.
      cmfEM.close();
    }
  }

  /**
   * The path pattern matches names ending in ".parcel.torrent"; the regex in the braces keeps
   * Spring from cutting the name at its last dot.
   */
  @RequestMapping("parcel/download/{name:.+\\.parcel.torrent}")
  public void downloadParcelTorrent(@PathVariable String name,
                                    HttpServletRequest request,
                                    HttpServletResponse response)
      throws IOException {

    // strip the torrent suffix to look up the parcel itself
    name = name.replace(".torrent", "");

    FileInfo pi = null;
    try {
      pi = getParcelInfo(name);
    } catch (ParcelException e) {
      addExceptionHeader(response);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Serves the torrent file stored next to the parcel, at the parcel's path with ".torrent"
    // appended.
    pi.file = new File(pi.file.getAbsolutePath() + ".torrent");
    // Clearing the hash means no checksum header is sent, since the parcel's hash does not
    // describe the torrent file; transmitFile logs a warning for it.
    pi.hash = null;
    if (!pi.file.exists()) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    transmitFile(pi, request, response);
  }

  @RequestMapping("parcel/download/{name:.+\\.parcel}")
  public void downloadParcel(@PathVariable String name,
                             HttpServletRequest request,
                             HttpServletResponse response)
      throws IOException {

    // Throttled, so repeated requests from many agents do not flood the log.
    THROTTLED_LOG.info("Parcel download request: {} from : {}", name,
        request.getRemoteAddr());

    FileInfo pi = null;
    try {
      pi = getParcelInfo(name);
    } catch (ParcelException e) {
      addExceptionHeader(response);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    transmitFile(pi, request, response);
  }

  /**
   * Streams the file with optional single-range support and rate limiting. Answers 503 without
   * touching the file when no transfer permit is free, 404 for a null or unopenable file and 403
   * on a SecurityException; the permit and stream are released in the finally block.
   */
  private void transmitFile(FileInfo fileInfo,
                            HttpServletRequest request,
                            HttpServletResponse response)
      throws IOException {

    FileInputStream fis = null;

    // tryAcquire does not block, so callers past the cap are turned away at once rather than
    // queued.
    if (! availableConnections.tryAcquire()) {
      THROTTLED_LOG.warn("Maximum parcel upload connections reached, sending 503 to agent");
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }

    // The try starts only after the permit is taken, so the finally block releases exactly the one
    // permit acquired.
    try {
      if (fileInfo.file == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      fis = new FileInputStream(fileInfo.file);
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/x-download");
      // Full length is set first; a satisfiable Range below replaces it with the range size
      // through setHeader.
      response.addHeader("Content-Length",
          Long.toString(fileInfo.file.length()));
      response.addHeader("Content-disposition", "attachment; filename=\"" + fileInfo.file.getName() + "\"");
      if (fileInfo.hash != null) {
        response.addHeader(PARCEL_CHECKSUM_HEADER, fileInfo.hash);
      } else {
        LOG.warn("No hash for parcel {}", fileInfo.file.getName());
      }

      long content_length = fis.getChannel().size();
      long startPosition = 0;
      long maxBytes = content_length;

      // Range
      Enumeration reqRanges = request.getHeaders("Range");
      // Only the first satisfiable range is honored even if several are requested. For a 1000-byte
      // file and "bytes=100-199", Jetty yields first 100 and size 100, so the response carries
      // Content-Range "bytes 100-199/1000", Content-Length 100 and status 206.
      if (reqRanges != null && reqRanges.hasMoreElements()) {
        List ranges = InclusiveByteRange.satisfiableRanges(reqRanges, content_length);

        if (ranges != null && ranges.size() != 0) {
          InclusiveByteRange singleSatisfiableRange = (InclusiveByteRange) ranges.get(0);

          response.setHeader("Content-Range", singleSatisfiableRange.toHeaderRangeString(content_length));
          startPosition = singleSatisfiableRange.getFirst();
          maxBytes = singleSatisfiableRange.getSize();
          response.setHeader("Content-Length", Long.toString(maxBytes));
        }
      }

      // Any range other than the whole file turns the status from 200 into 206.
      if (maxBytes < content_length || startPosition != 0) {
        // partial content
        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
      }

      Instant start = new Instant();
      long total =
          copyByteStreamWithRateLimiter(fis, response.getOutputStream(),
                                        startPosition, maxBytes,
                                        rateLimiterKilosPerSecond);

      Instant end = new Instant();
      Duration duration = new Duration(start, end);

      // Partial pieces are logged through the throttled logger, because clients fetching ranges
      // make many such requests; whole-file transfers are always logged.
      if (maxBytes != content_length) {
        THROTTLED_LOG.info("Served parcel piece {} ({} bytes) to {} over {}.  Rate: {} MB/s",
            fileInfo.file.getName(), total, request.getRemoteAddr().toString(),
            duration.toString(), String.format("%.3f", (total / (1024 * 1024.0)) / (duration.getMillis() / 1000.0)));
      } else {
        LOG.info("Served parcel {} ({} bytes) to {} over {}.  Rate: {} MB/s",
            fileInfo.file.getName(), total, request.getRemoteAddr().toString(),
            duration.toString(), String.format("%.3f", (total / (1024 * 1024.0)) / (duration.getMillis() / 1000.0)));
      }
    } catch (FileNotFoundException e) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    } catch (SecurityException e) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    } finally {
      availableConnections.release();
      IOUtils.closeQuietly(fis);
    }
  }

  /**
   * Copies up to maxBytes from the stream starting at offset start and returns the number of bytes
   * written. It stops early if the input ends, so the return value can be smaller than maxBytes.
   */
  private static long copyByteStreamWithRateLimiter(InputStream from, OutputStream to, long start,
                                                     long maxBytes,
                                                     RateLimiter rateLimiterKilosPerSecond)
      throws IOException {
    byte[] buf = new byte[4096];
    long total = 0;
    long remaining = maxBytes;
    // Skipping positions the stream at the range start; the copy loop then counts bytes only from
    // there.
    from.skip(start);
    while (remaining > 0) {
      try {
        int r;

        // Rate is expressed in terms of kilobytes, but our reads
        // are 4096 bytes, and we can assume that we're not going to exceed
        // maxBytes
        rateLimiterKilosPerSecond.acquire(4);
        // Shrinks the final read so no more than maxBytes are written: with 1000 bytes left, only
        // 1000 are read.
        if (remaining < buf.length) {
          r = from.read(buf, 0, ((int) remaining));
        } else {
          r = from.read(buf);
        }
        if (r == -1) {
          break;
        }
        to.write(buf, 0, r);
        total += r;
        remaining -= r;

      } catch (IOException e) {
        // Logs how many bytes were copied before the failure, then rethrows so the caller's
        // finally block still releases the permit and the stream.
        LOG.error("Failed byte stream copy: {}", total, e);
        throw e;
      }
    }
    return total;
  }


  /**
   * Starts an upstream download of the named product and version inside a write transaction, so
   * the manager's database changes are committed only on success.
   */
  @RequestMapping("parcel/downloadUpstream")
  public ResponseEntity<JsonResponse<?>> downloadFromUpstream(@RequestParam(value = "product", required = true) String product,
                                            @RequestParam(value = "version", required = true) String version) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The authority check runs after the transaction begins, so a failed check is caught below
      // and rolled back.
      cmfEM.begin();
      verifyUserAnyGlobalAuth("AUTH_PARCEL_OPERATOR");
      parcelManager.downloadParcel(cmfEM, product, version);
      cmfEM.commit();
      return ResponseEntity.ok(new JsonResponse<>("OK"));
    } catch (RuntimeException e) {
      cmfEM.rollback();
      // Runtime failures, including authorization failures, are returned as an error response
      // instead of being propagated.
      return buildResponseEntityWithException(new JsonResponse<>(e));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Deletes the local copy of a parcel in a write transaction. Unlike the download endpoint,
   * failures roll back and propagate, with ParcelException wrapped in a RuntimeException.
   */
  @RequestMapping("parcel/deleteLocal")
  public ResponseEntity<JsonResponse<?>> delete(@RequestParam(value = "product", required = true) String product,
                             @RequestParam(value = "version", required = true) String version) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      verifyUserAnyGlobalAuth("AUTH_PARCEL_OPERATOR");
      parcelManager.deleteParcel(cmfEM, product, version);
      cmfEM.commit();
      return ResponseEntity.ok(new JsonResponse<>("OK"));
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } catch (ParcelException e) {
      cmfEM.rollback();
      throw new RuntimeException(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Writes the remote repository status as JSON straight to the servlet response rather than
   * returning a body.
   */
  @RequestMapping("parcel/repoStatus")
  @ResponseBody
  public void getParcelRepositoryStatus(HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      verifyUserAnyGlobalAuth("AUTH_PARCEL_OPERATOR");
      List<ParcelRepositoryStatus> repoStatus = downloader
        .checkRemoteParcelRepositories(cmfEM);
      writeJackson2JsonToHttpResponse(repoStatus, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Collects parcels that may be offered for install. Status is computed from all stored parcels
   * plus those currently downloading, with an empty third set. Parcels with UNAVAILABLE status or
   * any validation errors are skipped and logged.
   */
  private List<ProductVersionDetails> getInstallableParcels(CmfEntityManager cmfEM) {
    ParcelAvailStatus avail =
            ParcelAvailStatus.of(cmfEM.findAllParcels(),
                    downloader.getDownloadingParcels(), ImmutableSet.of());
    List<ProductVersionDetails> installables = Lists.newArrayList();
    for (ParcelAvailStatus.Info info : avail.getInfos()) {
      if (info.getStatus() == ParcelAvailStatus.Status.UNAVAILABLE) {
        LOG.info("Excluding unavailable parcel '{}' from installable candidates.", info.getParcel().toString());
        continue;
      }
      if (!info.getErrors().isEmpty()) {
        // Parcels that fail validation are not installable.
        LOG.info("Excluding parcel with errors '{}' from installable candidates.", info.getParcel().toString());
        continue;
      }
      installables.add(info.getParcel());
    }
    return installables;
  }

  /**
   * Parcel controller call that returns the list of installable parcels.
   */
  @RequestMapping("parcel/list")
  public ResponseEntity<JsonResponse<?>> list(
      @RequestParam(value="clusterName", required=false) String clusterName,
      @RequestParam(value="clusterId", required=false) Long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // A clusterId makes the check cluster-scoped; with only clusterName, or neither, the caller
      // needs the global parcel-operator authority.
      if (clusterId != null) {
        DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
        verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
      } else {
        verifyUserAnyGlobalAuth("AUTH_PARCEL_OPERATOR");
      }
      return ResponseEntity.ok(new JsonResponse<>(
          "OK", getInstallableParcels(cmfEM)));
    } catch (RuntimeException e) {
      return buildResponseEntityWithException(new JsonResponse<Object>(e));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Parcel controller call that checks if a given set of parcels can coexist.
   */
  @RequestMapping("parcel/validate")
  public ResponseEntity<JsonResponse<?>> validate(
      @RequestParam(value="parcelsJson", required=true) String parcelsJson,
      @RequestParam(value="clusterName", required=false) String clusterName,
      @RequestParam(value="clusterId", required=false) Long clusterId) {
    // The parcel list is parsed before any database work, and an empty list is answered with an
    // error without opening an entity manager.
    List<ProductVersion> pvs = JsonUtil.valueFromString(
        new TypeReference<List<ProductVersion>>() { }, parcelsJson);
    if (pvs.isEmpty()) {
      return buildResponseEntityWithException(
          new JsonResponse<Object>("At least one parcel must be specified."));
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<ProductVersion> allPvs = Lists.newArrayList();
      DbCluster cluster = null;
      // With no cluster given, validation covers only the requested parcels, checked against a
      // null cluster. With a cluster, its activated parcels are added first so the whole
      // combination is validated.
      if ((clusterId == null) && (clusterName == null)) {
        verifyUserAnyGlobalAuth("AUTH_PARCEL_OPERATOR");
      } else {
        cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
        allPvs.addAll(getExistingActivatedParcels(cluster));
        verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
      }

      allPvs.addAll(pvs);
      validateParcelRelations(cmfEM, cluster, allPvs);
      return ResponseEntity.ok(new JsonResponse<>("OK"));
    } catch (ParcelException e) {
      return buildResponseEntityWithException(new JsonResponse<Object>(e));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Maps each activated release of the cluster to a product and version pair so it can be
   * validated alongside newly requested parcels.
   */
  private List<ProductVersion> getExistingActivatedParcels(DbCluster cluster) {
    List<ProductVersion> allExistingParcels = Lists.newArrayList();
    for (DbRelease activatedRelease : cluster.getActivatedReleases()) {
      String product = activatedRelease.getProduct();
      String version = activatedRelease.getVersion();
      allExistingParcels.add(new ProductVersion(product, version));
    }
    return allExistingParcels;
  }

  /**
   * Resolves every product and version to a release and fails on the first one with no release.
   * Dependency checks run only when the relation-validation parameter is on; otherwise only
   * existence is checked.
   */
  private void validateParcelRelations(CmfEntityManager cmfEM, DbCluster cluster, List<ProductVersion> pvs)
          throws ParcelException {
    Set<DbRelease> releases = Sets.newHashSet();
    for (ProductVersion pv : pvs) {
      DbRelease release = cmfEM.findReleaseByProductVersion(pv.product, pv.version);
      if (release == null) {
        throw new ParcelException("Unable to find parcel " + pv);
      }
      releases.add(release);
    }
    // Validate the dependencies using the configuration setting.
    if (scmParamTrackerStore.get(ScmParams.PARCEL_RELATION_VALIDATION)) {
      parcelDependencyManager.validateDependencies(cluster, releases);
    }
  }

  /**
   * Parcel controller call that installs on a cluster a set of parcels.
   */
  @RequestMapping("parcel/install")
  public ResponseEntity<JsonResponse<?>> install(
      @RequestParam(value="parcelsJson", required=true) String parcelsJson,
      @RequestParam(value="clusterName", required=false) String clusterName,
      @RequestParam(value="clusterId", required=false) Long clusterId,
      @RequestParam(value="activate", required=false, defaultValue="true")
      boolean activate) {
    List<ProductVersion> pvs = JsonUtil.valueFromString(
        new TypeReference<List<ProductVersion>>() { }, parcelsJson);
    // An empty list throws IllegalArgumentException before the try, so it is not turned into a
    // JSON error response.
    Preconditions.checkArgument(!pvs.isEmpty(), "At least one parcel must be specified.");
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = null;
      // clusterName takes precedence over clusterId when both are given; unlike validate, a
      // cluster is required here.
      if (clusterName != null) {
        cluster = cmfEM.findClusterByName(clusterName);
      } else if (clusterId != null) {
        cluster = cmfEM.findCluster(clusterId);
      }
      if (cluster == null) {
        return buildResponseEntityWithException(
            new JsonResponse<Object>(
                "No cluster found with id " + clusterId + " or name " + clusterName));
      }
      verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");

      List<ProductVersion> allPvs = Lists.newArrayList();
      allPvs.addAll(getExistingActivatedParcels(cluster));
      allPvs.addAll(pvs);
      try {
        validateParcelRelations(cmfEM, cluster, allPvs);
      } catch (ParcelRelationsException ex) {
        if (ex.isResolvable()) {
          // Resolvable relation problems do not block the install.
        } else {
          throw ex;
        }
      }

      // Jobs are queued only for the requested parcels; parcels already activated were included
      // only for validation.
      for (ProductVersion pv : pvs) {
        installer.addJob(pv, cluster, activate);
      }
      return ResponseEntity.ok(new JsonResponse<>("OK"));
    } catch (Exception e) {
      return buildResponseEntityWithException(new JsonResponse<Object>(e));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Manually trigger a repo sync
   */
  @RequestMapping("parcel/synchronizeRepos")
  @ResponseBody
  public JsonResponse<?> synchronizeRepos() {
    // The request is logged with the username before the authority check, so denied attempts are
    // logged too.
    LOG.info("Synchronizing repos based on user request {}",
             currentUserMgr.getUsername());
    verifyUserAnyGlobalAuth("AUTH_PARCEL_OPERATOR");
    // Queues a local repository scan, a remote repository sync and an automatic cleanup, offered
    // in that order; the endpoint returns without waiting for them.
    parcelUpdateService.offerTask(lpm.scanRepoTask());
    parcelUpdateService.offerTask(downloader.syncRemoteReposTask());
    parcelUpdateService.offerTask(parcelManager.autoCleanupTask());
    return new JsonResponse<>("OK");
  }

  /**
   * Checks the usage of parcels in a cluster.
   */
  @RequestMapping("parcel/usage")
  public ResponseEntity<JsonResponse<?>> parcelUsage(
      @RequestParam(value="clusterName", required=false) String clusterName,
      @RequestParam(value="clusterId", required=true) Long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName, clusterId);
      verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
      // Usage is computed from the cluster entity while the read-only transaction is still open.
      return ResponseEntity.ok(new JsonResponse<>(
          "OK", ParcelUsageStatus.of(cluster)));
    } catch (RuntimeException e) {
      return buildResponseEntityWithException(new JsonResponse<Object>(e));
    } finally {
      cmfEM.close();
    }
  }
}
