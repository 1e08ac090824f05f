package com.wellerix.parcel.components;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.parcel.AgentParcelProvider;
import com.wellerix.parcel.ParcelHelpers;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.NoResultException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The AgentProviderImpl implementation of an AgentProvider. The class computes
 * the parcel URL for an Agent based on the state of the cluster.
 */
@Component
public class AgentParcelProviderImpl
    implements AgentParcelProvider, DatabaseInterceptor.Listener {

  private static final Logger LOG = LoggerFactory.getLogger(AgentParcelProvider.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private static final int ITEM_TTL_MINS = 20;

  /**
   * The dummy URL to send if we can't compute the CM url. This removes the
   * need to call an unimplemented method in unit tests.
   */
  @VisibleForTesting
  static final String DUMMY_URL = "http://CM_SERVER_FAILED_TO_GENERATE_URL";

  /**
   * The cache mapping hosts to their current set of parcels. This is cached
   * with an expiry time so it will get refreshed periodically in case of bugs
   * in the cache invalidation logic. Note that the cache doesn't cache the full
   * URLs themeselves since building those URLs requires extra computation
   * (generating the base CM URL).
   */
  private final Cache<DbHost, Set<ParcelInfo>> cachedAvailableParcels;

  /**
   * The heartbeat generation. This is a counter that is incremented any time
   * the database changes.
   */
  private final AtomicLong generation = new AtomicLong();

  public AgentParcelProviderImpl() {
    this(false);
  }

  /**
   * Version of the constructor that allows this class to be used in tests.
   */
  @VisibleForTesting
  public AgentParcelProviderImpl(Boolean disableCache) {
    // A maximum size of 0 makes the cache evict every entry as soon as it is stored, so each
    // heartbeat recomputes parcels from the database. Long.MAX_VALUE leaves the 20 minute expiry
    // as the only bound.
    long maxSize = disableCache ? 0 : Long.MAX_VALUE;
    this.cachedAvailableParcels = CacheBuilder.newBuilder().
        expireAfterWrite(ITEM_TTL_MINS, TimeUnit.MINUTES).
        maximumSize(maxSize).
        build();
    // Registering in the constructor means every instance, including test instances, receives
    // DbCluster and DbProcess change notifications for the rest of the process.
    DatabaseInterceptor.addListener(this);
  }

  @Override
  public boolean isInterestingEntity(Object entity,
                                     DatabaseInterceptor.Reason reason) {
    // Invalidate in all the cases - any deletion, insert or update
    // can impact the list of eligible parcels for a Url
    return entity instanceof DbCluster || entity instanceof DbProcess;
  }

  @Override
  public void interestingTransactionCompleted() {
    // Clear the cache
    clearAllCaches();
  }

  /**
   * Clear the cache of cached information. This will happen any time the
   * database changes and an agent heartbeats (in case its parcel URLs have
   * gone stale.
   */
  @VisibleForTesting
  void clearAllCaches() {
    // The bump and the invalidation happen under the same lock that guards the put in
    // getParcelDownloadUrls. This keeps a result computed before a change from being cached after
    // that change cleared the cache.
    synchronized(generation) {
      generation.incrementAndGet();
      cachedAvailableParcels.invalidateAll();
    }
  }

  /**
   * Compute the set of URLs that the agent can download parcels for. This
   * will cache the result so that it only has to be computed the first time
   * an agent calls (or occasionally if the cache expires). This is possible
   * because the state is regenerated from the DB on agents every so often
   * (or near enough for this purpose).
   */
  @Override
  public List<String> getParcelDownloadUrls(CmfEntityManager em, DbHost host,
                                            long oldGeneration) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(host);
    // A host with no cluster has no managed releases to look up, so it gets an empty list and
    // nothing is cached for it.
    if (host.getCluster() == null) {
      return ImmutableList.of();
    }
    String baseUrl;
    try {
      baseUrl = getBaseUrl(em);
    } catch (IOException e) {
      LOG.error("Unable to generate CM URL, parcel distribution will not work.",
          e);
      // The agent still receives well-formed URLs built on this placeholder base, so the parcel
      // list keeps its shape even when downloads from it cannot succeed.
      baseUrl = DUMMY_URL;
    }

    // See if we have a cache hit.
    Set<ParcelInfo> parcelsForHost = cachedAvailableParcels.getIfPresent(host);
    if (parcelsForHost == null) {
      // Nope - compute the set of available parcels.
      parcelsForHost = getAvailableParcelsForHost(em, host);
      // Get a token that will enable us to make sure that the cluster state
      // has not changed while the parcels were getting computed.
      synchronized (generation) {
        // The caller gets oldGeneration from getGeneration before the database read. If any
        // DbCluster or DbProcess transaction completed in between, the counter has moved. In that
        // case the possibly stale set is still returned for this call but not cached. For example,
        // if the caller read 7 and a commit moved the counter to 8, nothing is stored.
        if (oldGeneration == generation.get()) {
          // The cluster state has not changed, save the parcels. See
          // getGeneration for more details.
          cachedAvailableParcels.put(host, parcelsForHost);
        }
      }
    }
    // Prepare the resulting parcel list.
    ImmutableList.Builder<String> urls = ImmutableList.builder();
    // Only the filename goes into the URL. The base URL is rebuilt on every call because it is not
    // part of the cached value.
    for (ParcelInfo info : parcelsForHost) {
      urls.add(buildParcelDownloadUrl(baseUrl, info.filename));
    }
    return urls.build();
  }

  @VisibleForTesting
  String getBaseUrl(CmfEntityManager em) throws IOException {
    return CMURLEvaluator.getCmUrl(em).toString();
  }

  @Override
  public long getGeneration() {
    // The value returned here will be used to check if the cluster state has
    // changed between when this method is called and when the database query
    // is done (since there's no good way to make the entire method locked).
    return generation.get();
  }

  /**
   * Compute the list of available parcels for a host.
   */
  @VisibleForTesting Set<ParcelInfo> getAvailableParcelsForHost(
      CmfEntityManager em, DbHost host) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(em);
    CDHResources.Distro distro = ParcelHelpers.getHostDistro(host);
    ImmutableSet.Builder<ParcelInfo> builder = ImmutableSet.builder();

    // Get the parcel for each release that's potentially running on the host.
    for (DbRelease r : host.getCluster().getManagedReleases()) {
      try {
        // Throws NoResultException when no parcel matches the release and distro suffix. That
        // release is then skipped rather than failing the whole set.
        DbParcel parcel = em.findParcelByReleaseAndDistro(r, distro.getSuffix());
        builder.add(new ParcelInfo(parcel.getProduct(), parcel.getFilename()));
      } catch (NoResultException e) {
        // Oops, no parcel. There should be a DIFF parcel but we don't check for
        // that.
        THROTTLED_LOG.warn("No " + r + " parcel for " +
            host.getDisplayName() + " on " + distro);
      }
    }
    return builder.build();
  }

  private String buildParcelDownloadUrl(String baseUrl, String filename) {
    return new StringBuilder().append(baseUrl).append("/cmf/").append(
        "parcel/").append("download/").append(
        filename).toString();
  }

  /**
   * Stored in an ImmutableSet, so equals and hashCode on both fields collapse duplicate product
   * and filename pairs that come from different releases.
   */
  private static final class ParcelInfo {
    final String product;
    final String filename;

    private ParcelInfo(String product, String filename) {
      this.product = product;
      this.filename = filename;
    }

    public boolean equals(Object o) {
      if (!(o instanceof ParcelInfo)) {
        return false;
      }
      ParcelInfo other = (ParcelInfo)o;
      return Objects.equal(product, other.product) &&
          Objects.equal(filename, other.filename);
    }

    public int hashCode() {
      return Objects.hashCode(product, filename);
    }
  }
}
