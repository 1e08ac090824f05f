package com.wellerix.cmf;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.DefaultsDescriptorFragment;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptorFragment;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricsAndHash;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Polls SCM at the specified interval for descriptor changes.
 * See {@link ReadOnlyScmDescriptorPlus}. The configDescriptor
 * is never cached, but always retrieved on demand using the common settings
 * in {@link #scmProxy}.
 */
public class PollingScmProxy extends PeriodicEnterpriseService {

  private static Logger LOG = LoggerFactory.getLogger(PollingScmProxy.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  final static Duration DEFAULT_POLL_INTERVAL = new Duration(TimeUnit.SECONDS.toMillis(1));
  final static Duration DEFAULT_IMPALA_AUTH_VALIDITY_WINDOW =
    new Duration(TimeUnit.MINUTES.toMillis(2));

  final static Duration DEFAULT_ZK_JMX_AUTH_VALIDITY_WINDOW =
      new Duration(TimeUnit.MINUTES.toMillis(2));

  /**
   * To be passed in as the fetchMetricSchema parameter in the constructor
   * if the client wants to periodically load the metric schema in addition
   * to the scm descriptor.
   */
  public final static boolean FETCH_METRIC_SCHEMA = true;
  /**
   * To be passed in as the fetchMetricSchema parameter in the constructor
   * if the client does not wants to periodically load the metric schema
   * in addition to the scm descriptor.
   */
  public final static boolean DO_NOT_FETCH_METRIC_SCHEMA = false;

  /**
   * Replaced whole with an immutable copy, so readers see either the old or the new map, never a
   * half-filled one.
   */
  private volatile ImmutableMap<String, Map<String, String>> impalaAuthInfoCache;

  @VisibleForTesting
  protected volatile Instant impalaAuthInfoCacheLastUpdateTime;

  private volatile ImmutableMap<String, Map<String, String>> zkJmxAuthInfoCache;

  protected volatile Instant zkJmxAuthInfoCacheLastUpdateTime;

  private final BasicScmProxy scmProxy;
  private final boolean fetchMetricSchema;

  /**
   * Guarded by this object's monitor: written by buildDescriptor under setFragment and read only
   * by synchronized getters.
   */
  private DescriptorAndFragmentHashes descriptorAndFragmentHashes;

  /**
   * Container for an immutable {@link ReadOnlyScmDescriptorPlus} and the fragment hashes
   * from which it was built.
   */
  public static class DescriptorAndFragmentHashes {

    /**
     * The final, immutable scm descriptor.
     */
    public final ReadOnlyScmDescriptorPlus descriptorPlus;

    /**
     * Immutable map of fragment name to hash corresponding to the fragments from which
     * {@link #descriptorPlus}
     * was built.
     * @see ScmDescriptor
     */
    public final ImmutableMap<AbstractDescriptorFragment.FragmentName, String> fragmentHashes;

    public DescriptorAndFragmentHashes(ReadOnlyScmDescriptorPlus descriptorPlus,
      Map<AbstractDescriptorFragment.FragmentName, String> fragmentHashes) {
      Preconditions.checkNotNull(descriptorPlus);
      Preconditions.checkNotNull(fragmentHashes);
      this.descriptorPlus = descriptorPlus;
      this.fragmentHashes = ImmutableMap.copyOf(fragmentHashes);
    }

  }

  // used for run overruns. anything over 5 seconds is an overrun
  private final long slowRunTolerance = Duration.standardSeconds(5).getMillis();

  private final Duration impalaAuthCacheValidityWindow;

  private final Duration zkJmxAuthCacheValidityWindow;

  /**
   * mapping from fragment name to {@link FragmentCacheEntry}
   */
  private final ImmutableMap<AbstractDescriptorFragment.FragmentName, FragmentCacheEntry> fragments;

  /**
   * Holds the last deserialized fragment and its hash; hash and fragment are only written together
   * in setFragment.
   */
  private static class FragmentCacheEntry {


    /**
     * The fragment name
     */
    public final AbstractDescriptorFragment.FragmentName name;

    /**
     * The cached hash
     */
    private String hash;

    /**
     * The cached descriptor fragment
     */
    private AbstractDescriptorFragment fragment;

    public FragmentCacheEntry(AbstractDescriptorFragment.FragmentAndHash fragmentAndHash) {
      Preconditions.checkNotNull(fragmentAndHash);
      AbstractDescriptorFragment.FragmentName name = AbstractDescriptorFragment.FragmentName.fromString(fragmentAndHash.getFragmentName());
      this.name = name;
      setFragment(fragmentAndHash);
    }

    /**
     * Set the fragment and hash for this fragment.
     */
    public void setFragment(AbstractDescriptorFragment.FragmentAndHash fragmentAndHash) {
      Preconditions.checkNotNull(fragmentAndHash);
      AbstractDescriptorFragment.FragmentName name = AbstractDescriptorFragment.FragmentName.fromString(fragmentAndHash.getFragmentName());
      // An entry never changes which fragment it holds; a FragmentAndHash for another name is
      // rejected.
      Preconditions.checkArgument(this.name.equals(name));
      final Histogram deserializationHistogram = Metrics.newHistogram(PollingScmProxy.class,
        String.format("%sFragmentDeserializationDurationMs", name.fragmentName), true);
      // The timer starts before parsing, so the histogram records deserialization time in
      // milliseconds, e.g. a 40 ms parse records 40.
      Instant now = Instant.now();
      final AbstractDescriptorFragment fragment = JsonUtil.valueFromString(name.deserializedClass,
        fragmentAndHash.getFragment());
      // Duration with a null end measures up to now.
      deserializationHistogram.update(new Duration(now, null).getMillis());
      // Both fields are assigned only after parsing succeeds, so a bad payload leaves the previous
      // fragment and hash in place.
      this.fragment = fragment;
      this.hash = fragmentAndHash.getFragmentHash();
    }

    public boolean hashMatches(String hash) {
      Preconditions.checkNotNull(hash);
      // An empty hash never matches, even if the cached hash is also empty, so an empty hash
      // always forces a refetch.
      return !hash.isEmpty() && Objects.equal(this.hash, hash);
    }

    /**
     * Returns the cached fragment
     */
    public AbstractDescriptorFragment getFragment() {
      return fragment;
    }
  }

  private static final Histogram descriptorNotificationDurationMsHistogram = Metrics.newHistogram(PollingScmProxy.class,
    "descriptorNotificationDurationMs", true);
  private final Histogram updateSchemaDurationMsHistogram = Metrics.newHistogram(PollingScmProxy.class,
    "updateSchemaDurationMs", true);
  private static final Gauge descriptorAgeGauge = Metrics.newGauge(PollingScmProxy.class,
    "descriptorAge", new Gauge<Long>() {
      @Override
      public Long value() {
        return BasicScmProxy.descriptorAge.elapsed(TimeUnit.MILLISECONDS);
      }
    });
  private static final Gauge metricSchemaGauge = Metrics.newGauge(PollingScmProxy.class,
    "metricSchemaGauge", new Gauge<Long>() {
      @Override
      public Long value() {
        return BasicScmProxy.metricSchemaAge.elapsed(TimeUnit.MILLISECONDS);
      }
    });

  /**
   * Use the default settings for the authentication cache validity windows and the fragment caches,
   * and poll SCM at the given interval for descriptor changes. The metric schema is periodically fetched.
   */
  @VisibleForTesting
  public PollingScmProxy(BasicScmProxy scmProxy, Duration pollInterval) throws Exception {
   // The defaults come from freshly constructed fragments, so the first descriptor exists before
   // any poll, and the first poll replaces it once hashes differ.
   this (scmProxy, pollInterval, DEFAULT_IMPALA_AUTH_VALIDITY_WINDOW,
     DEFAULT_ZK_JMX_AUTH_VALIDITY_WINDOW,
     ImmutableMap.of(
       AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS, new DefaultsDescriptorFragment().getFragmentAndHash(),
       AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR, new ScmDescriptorFragment().getFragmentAndHash()
     ), FETCH_METRIC_SCHEMA);
  }

  /**
   * Create an instance from the specified parameters. Specify true for fetchMetricSchema to periodically load the
   * metric schema in addition to to the scm descriptor.
   */
  public PollingScmProxy(BasicScmProxy scmProxy, Duration pollInterval,
                         Duration impalaAuthCacheValidityWindow,
                         Duration zkJmxAuthCacheValidityWindow,
                         Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> initialFragments,
                         boolean fetchMetricSchema) {
    super(pollInterval, PollingScmProxy.class.getName());
    Preconditions.checkNotNull(scmProxy);
    // The poll interval must be strictly positive; a zero interval is rejected.
    Preconditions.checkArgument(pollInterval.getMillis() > 0);
    Preconditions.checkNotNull(impalaAuthCacheValidityWindow);
    // A zero window is allowed and makes every credential lookup refetch; the ZooKeeper window has
    // no such range check.
    Preconditions.checkArgument(impalaAuthCacheValidityWindow.getMillis() >= 0);
    Preconditions.checkNotNull(initialFragments);

    this.scmProxy = scmProxy;
    this.impalaAuthCacheValidityWindow = impalaAuthCacheValidityWindow;
    this.zkJmxAuthCacheValidityWindow = zkJmxAuthCacheValidityWindow;
    this.fetchMetricSchema = fetchMetricSchema;

    LOG.info("Polling interval is " + pollInterval.getMillis() + " ms." +
      " Impala authentication cache validity is " + impalaAuthCacheValidityWindow.getMillis() + " ms." +
      " Zookeeper authentication cache validity is " + zkJmxAuthCacheValidityWindow.getMillis() + "ms." +
      " Fetching metric schema is: " + Boolean.toString(fetchMetricSchema));

    ImmutableMap.Builder<AbstractDescriptorFragment.FragmentName, FragmentCacheEntry> builder = ImmutableMap.builder();
    // Every FragmentName must have an initial fragment, so buildDescriptor can always find both
    // entries.
    for (AbstractDescriptorFragment.FragmentName name : AbstractDescriptorFragment.FragmentName.values()) {
      if (!initialFragments.containsKey(name)) {
        throw new IllegalArgumentException("Initial fragments missing " + name.fragmentName + " fragment.");
      }
      builder.put(name, new FragmentCacheEntry(initialFragments.get(name)));
    }
    this.fragments = builder.build();
    // Called last, after all cache entries exist, so getScmDescriptor works right after
    // construction.
    buildDescriptor();
  }

  /**
   * Create an instance with the reasonable defaults for the authentication cache
   * validity windows.
   */
  public PollingScmProxy(String cmfBaseUrl, String username, String password,
                         Duration deploymentInfoTimeout,
                         Duration pollInterval,
                         Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> initialFragments,
                         HttpConnectionConfigurator sslConfigurator, boolean fetchMetricSchema) {
    this(cmfBaseUrl, username, password, deploymentInfoTimeout, pollInterval,
      DEFAULT_IMPALA_AUTH_VALIDITY_WINDOW, DEFAULT_ZK_JMX_AUTH_VALIDITY_WINDOW, initialFragments,
      sslConfigurator, fetchMetricSchema);
  }

  /**
   *
   * @param cmfBaseUrl the base SCM URL
   * @param username the SCM username
   * @param password the SCM password
   * @param deploymentInfoTimeout see {@link BasicScmProxy#BasicScmProxy(String, String, String, Duration, HttpConnectionConfigurator)}
   * @param pollInterval the time between polls for descriptor changes
   * @param impalaAuthCacheValidityWindow how long to cache Impala authentication information
   * @param zkAuthAuthCacheValidityWindow how long to cache Zookeeper authentication information
   * @param sslConfigurator see {@link BasicScmProxy#BasicScmProxy(String, String, String, Duration, HttpConnectionConfigurator)}
   * @param fetchMetricSchema true to periodically load the metric schema in addition to the scm descriptor
   */
  public PollingScmProxy(String cmfBaseUrl, String username, String password,
                         Duration deploymentInfoTimeout,
                         Duration pollInterval,
                         Duration impalaAuthCacheValidityWindow,
                         Duration zkAuthAuthCacheValidityWindow,
                         Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> initialFragments,
                         HttpConnectionConfigurator sslConfigurator, boolean fetchMetricSchema) {
    // Both auth windows are passed through unchanged.
    this (new BasicScmProxy(cmfBaseUrl, username, password, deploymentInfoTimeout, sslConfigurator),
      pollInterval, impalaAuthCacheValidityWindow, zkAuthAuthCacheValidityWindow, initialFragments,
      fetchMetricSchema);
  }

  /**
   * Set the fragment in this proxy in a thread-safe manner. Updates
   * the scm descriptor.
   * @see FragmentCacheEntry#setFragment(AbstractDescriptorFragment.FragmentAndHash)
   */
  @VisibleForTesting
  synchronized void setFragment(AbstractDescriptorFragment.FragmentAndHash fragmentAndHash) {
    Preconditions.checkNotNull(fragmentAndHash);
    AbstractDescriptorFragment.FragmentName fragmentName = AbstractDescriptorFragment.FragmentName.fromString(fragmentAndHash.getFragmentName());
    // FragmentName.fromString determines which entry is updated; the entry always exists because
    // the constructor filled every name.
    FragmentCacheEntry cacheEntry = fragments.get(fragmentName);
    cacheEntry.setFragment(fragmentAndHash);
    buildDescriptor();
  }

  /**
   * Construct (or re-construct) the scm descriptor from the
   * {@link AbstractDescriptorFragment.FragmentName#CONFIG_DEFAULTS} and
   * {@link AbstractDescriptorFragment.FragmentName#SCM_DESCRIPTOR}
   * in {@link #fragments}.
   */
  private void buildDescriptor() {
    FragmentCacheEntry defaultsCacheEntry = fragments.get(AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS);
    DefaultsDescriptorFragment defaultsFragment = (DefaultsDescriptorFragment) defaultsCacheEntry.getFragment();
    FragmentCacheEntry scmCacheEntry = fragments.get(AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR);
    ScmDescriptorFragment scmFragment = (ScmDescriptorFragment) scmCacheEntry.getFragment();

    Map<AbstractDescriptorFragment.FragmentName, String> fragmentHashes = Maps.newHashMap();
    // Hashes are read directly from the entries so the recorded hashes match the fragments just
    // used.
    fragmentHashes.put(AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS, defaultsCacheEntry.hash);
    fragmentHashes.put(AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR, scmCacheEntry.hash);

    // The descriptor and its hashes are replaced together as one immutable object.
    descriptorAndFragmentHashes = new DescriptorAndFragmentHashes(new ReadOnlyScmDescriptorPlus(new ScmDescriptor(defaultsFragment, scmFragment)),
      fragmentHashes);
  }

  /**
   * Converts a {@link BasicScmProxy} to a {@link PollingScmProxy} with the default
   * poll interval via {@link #PollingScmProxy(BasicScmProxy, Duration)} and immediately
   * synchronously calls {@link #poll()}
   * @param basicScmProxy the basic scm proxy to use for the PollingScmProxy.
   * @return a fully initialized polling scm proxy.
   */
  @VisibleForTesting
  public static PollingScmProxy createAndPopulate(BasicScmProxy basicScmProxy) throws Exception {
    Preconditions.checkNotNull(basicScmProxy);
    PollingScmProxy result = new PollingScmProxy(basicScmProxy, DEFAULT_POLL_INTERVAL);
    // Runs one poll on the caller's thread so the result reflects the server before it is
    // returned.
    result.poll();
    return result;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("scmProxy", scmProxy)
      .add("pollInterval", period)
      .toString();
  }

  public synchronized ReadOnlyScmDescriptorPlus getScmDescriptor() {
    Preconditions.checkNotNull(descriptorAndFragmentHashes);
    return descriptorAndFragmentHashes.descriptorPlus;
  }

  /**
   * Gets an immutable {@link DescriptorAndFragmentHashes} instance.
   * @see #getScmDescriptor()
   */
  public synchronized DescriptorAndFragmentHashes getDescriptorAndFragmentHashes() {
    return descriptorAndFragmentHashes;
  }

  public ReadOnlyConfigDescriptor getConfigDescriptor(Instant descriptorTimestamp) {
    return scmProxy.getConfigDescriptor(descriptorTimestamp);
  }

  public Map<String, Map<String, String>> getZkJmxAuthCredentials() {
    return scmProxy.getZkJmxAuthCredentials();
  }

  private boolean hasSufficientTimeElapsed(Instant lastUpdate, Duration validityWindow) {
    Preconditions.checkNotNull(validityWindow);
    // A null last-update time means the cache was never filled, so it counts as expired.
    return null == lastUpdate || lastUpdate.plus(validityWindow).isBeforeNow();
  }

  public Map<String, String> getZkJmxAuthCredentials(String zookeeprServerName) {
    Preconditions.checkNotNull(zookeeprServerName);
    // Unsynchronized: concurrent callers may both refetch after expiry; each write replaces the
    // whole map, so results stay consistent.
    if (hasSufficientTimeElapsed(zkJmxAuthInfoCacheLastUpdateTime, zkJmxAuthCacheValidityWindow)) {
      Map<String, Map<String, String>> newAuthInfo = scmProxy.getZkJmxAuthCredentials();
      // A null response keeps the old cache and its timestamp, so the next call retries.
      if (null != newAuthInfo) {
        zkJmxAuthInfoCache = ImmutableMap.copyOf(newAuthInfo);
        zkJmxAuthInfoCacheLastUpdateTime = Instant.now();
      }
    }

    Map<String, String> ret = null;
    if (null != zkJmxAuthInfoCache) {
      ret = zkJmxAuthInfoCache.get(zookeeprServerName);
    }
    // Null when the server has no entry or no cache has ever loaded.
    return null == ret ? null : Collections.unmodifiableMap(ret);
  }

  public Map<String, Map<String, String>> getImpalaAuthCredentials() {
    return scmProxy.getImpalaAuthCredentials();
  }

  public Map<String, String> getImpalaAuthCredentials(String statestoreName) {
    Preconditions.checkNotNull(statestoreName);
    // Same caching rules as the ZooKeeper lookup: refetch on expiry, keep the old map on a null
    // response.
    if (hasSufficientTimeElapsed(impalaAuthInfoCacheLastUpdateTime, impalaAuthCacheValidityWindow)) {
      Map<String, Map<String, String>> newAuthInfo = scmProxy.getImpalaAuthCredentials();
      if (null != newAuthInfo) {
        impalaAuthInfoCache = ImmutableMap.copyOf(newAuthInfo);
        impalaAuthInfoCacheLastUpdateTime = Instant.now();
      }
    }

    Map<String, String> ret = null;
    if (null != impalaAuthInfoCache) {
      ret = impalaAuthInfoCache.get(statestoreName);
    }
    return null == ret ? null : Collections.unmodifiableMap(ret);
  }

  /**
   * Can be overridden by subclasses.
   */
  protected void notifyDescriptorChanged() {
    // no-op in base class.
  }

  /**
   * Synchronously poll SCM for descriptor updates and notify if
   * a change occurs. Exceptions are logged and captured. This method can be
   * used in place of {@link #run()} if the polling operation
   * needs to be initiated by the user.
   */
  @VisibleForTesting
  protected void poll() {
    Map<String, String> fetchedFragmentHashes = null;
    // The hashes are recorded before any update so isUpToDate can tell which entries this poll
    // changed.
    final Map<AbstractDescriptorFragment.FragmentName, String> preRunHashes = Maps.newHashMap();

    for (Map.Entry<AbstractDescriptorFragment.FragmentName, FragmentCacheEntry> entry : fragments.entrySet()) {
      preRunHashes.put(entry.getKey(), entry.getValue().hash);
    }
    // Starts true so a failed or empty hash fetch does not trigger a schema update.
    boolean schemaUpToDate = true;
    try {
      fetchedFragmentHashes = scmProxy.fetchFragmentHashes();
      // A null hash response skips the poll entirely; neither age timer is reset, so the age
      // gauges keep growing.
      if (fetchedFragmentHashes != null) {
        for (AbstractDescriptorFragment.FragmentName name : AbstractDescriptorFragment.FragmentName.values()) {
          FragmentCacheEntry cacheEntry = fragments.get(name);
          String currentHash = fetchedFragmentHashes.get(name.fragmentName);
          // A fragment missing from the response is left as cached here; isUpToDate then reports
          // the descriptor as stale.
          if (null == currentHash) {
            THROTTLED_LOG.warn("Fragment " + name + " missing from scm fragment hashes response.");
          } else {
            if (!cacheEntry.hashMatches(currentHash)) {
              // fragment has changed
              boolean updated = updateFragment(name);
              // Only a successful change to the scm descriptor marks the metric schema as needing
              // a refresh.
              if (updated && AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR.equals(name)) {
                schemaUpToDate = false;
              }
            }
          }
        }
        // True only when nothing changed this poll and every hash matches, so the age counters
        // reset only when nothing changed.
        boolean upToDate = isUpToDate(preRunHashes, fetchedFragmentHashes);
        if (upToDate) {
          // descriptor is up to date. reset and restart the descriptor age counter
          BasicScmProxy.descriptorAge.reset();
          BasicScmProxy.descriptorAge.start();
          if (schemaUpToDate) {
            BasicScmProxy.metricSchemaAge.reset();
            BasicScmProxy.metricSchemaAge.start();
          }
        } else {
          Instant now = Instant.now();
          // Any change, including a missing fragment, triggers a notification; the histogram times
          // the subscriber callback.
          notifyDescriptorChanged();
          descriptorNotificationDurationMsHistogram.update(
            new Duration(now, null).getMillis());
        }
      }
    } catch (Exception e) {
      THROTTLED_LOG.error("Failed to process fragments.", e);
      captureException(e);
    }
    // Runs outside the first try, so the schema still refreshes if the fragment update succeeded
    // but later notification failed.
    if (!schemaUpToDate) {
      try {
        updateMetricSchemaIfNeeded();
      } catch (Exception e) {
        THROTTLED_LOG.error("Failed to handle descriptor change event.", e);
        captureException(e);
      }
    }
  }

  /**
   * Determine if the descriptor is up to date with SCM. The argument {@code preRunHashes}
   * contains the hash values of all fragments before the poll operation was called.
   * Every cache entry must still have its pre-run hash and must match the most recently
   * fetched hash. A fragment missing from the fetched hashes also means the descriptor is
   * not up to date.
   * @param preRunHashes hashes of the cached fragments before the poll operation
   * @param latestHashes the most recently fetched hashes from SCM
   * @return true if the descriptor is up to date (e.g. #notifyDescriptorChanged need not be called.
   */
  @VisibleForTesting
  boolean isUpToDate(Map<AbstractDescriptorFragment.FragmentName, String> preRunHashes,
                     Map<String, String> latestHashes) {
    Preconditions.checkNotNull(preRunHashes);
    Preconditions.checkNotNull(latestHashes);
    for (Map.Entry<AbstractDescriptorFragment.FragmentName, FragmentCacheEntry> entry : fragments.entrySet()) {
      String fetchedFragmentHash = latestHashes.get(entry.getKey().fragmentName);
      if (null == fetchedFragmentHash) {
        THROTTLED_LOG.error("Fragment " + entry.getKey().fragmentName + " no longer exists");
        return false;
      }
      FragmentCacheEntry cacheEntry = entry.getValue();
      // An entry updated during this poll means the descriptor changed. An entry whose refetch
      // failed still mismatches and returns false.
      if (!cacheEntry.hash.equals(preRunHashes.get(entry.getKey())) || !cacheEntry.hashMatches(fetchedFragmentHash)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Update the given fragment in {@link #fragments}.
   * @param fragmentName the name of the fragment
   * @return true if the fragment was actually updated
   */
  private boolean updateFragment(AbstractDescriptorFragment.FragmentName fragmentName) {
    Preconditions.checkNotNull(fragmentName);

    AbstractDescriptorFragment.FragmentAndHash fragmentAndHash = scmProxy.getFragmentAndHash(fragmentName, null);
    // A null fetch leaves the entry unchanged and returns false, so the next poll sees the
    // mismatch again.
    if (null != fragmentAndHash) {
      setFragment(fragmentAndHash);
      if (AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR.equals(fragmentName)) {
        THROTTLED_LOG.info("Updated scm descriptor fragment with fragment with hash: " + fragmentAndHash.getFragmentHash());
      } else if (AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS.equals(fragmentName)) {
        LOG.info("Updated config defaults fragment with fragment with hash: " + fragmentAndHash.getFragmentHash());
      }
      return true;
    }
    return false;
  }

  @VisibleForTesting
  protected void updateMetricSchemaIfNeeded() throws IOException {
    // With metric schema fetching off, this always returns without contacting the server.
    if (!fetchMetricSchema) {
      return;
    }
    // The current schema hash is sent so the server can return null when nothing changed; only
    // then are the schema and its age left untouched.
    MetricsAndHash metrics = scmProxy.getMetricsSchema(MetricSchema.getCurrentMetricsHash());
    if (null != metrics) {
      Instant now = Instant.now();
      MetricSchema.updateSchema(metrics);
      updateSchemaDurationMsHistogram.update(
        new Duration(now, null).getMillis());
      BasicScmProxy.metricSchemaAge.reset();
      BasicScmProxy.metricSchemaAge.start();
    }
  }

  public void run() {
    poll();
  }

  protected long getSlowRunTolerance() {
    return slowRunTolerance;
  }

}
