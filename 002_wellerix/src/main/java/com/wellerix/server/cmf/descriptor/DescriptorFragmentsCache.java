package com.wellerix.server.cmf.descriptor;

import static com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS;
import static com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR;

import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseInterceptor.Listener;
import com.wellerix.cmf.persist.DatabaseInterceptor.Reason;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple thread safe fragment generations cache.
 *
 * Each fragment is regenerated at most once per generation. The generation is bumped by
 * transactions that touch interesting entities or by explicit calls.
 * This means that in many cases we might be bumping the generation number when we don't need to but
 * at least we won't miss anything.
 */
public class DescriptorFragmentsCache implements Listener {

  private static Logger LOG = LoggerFactory.getLogger(DescriptorFragmentsCache.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Holds an entry for every FragmentName, built in the constructor, so lookups by any enum value
   * find a cache.
   */
  private final ImmutableMap<FragmentName, FragmentCache> fragmentsCache;

  /**
   * Generation bump maybe initiated by a database transaction or by explicit calls
   * configs and state fragment is the only one that bumps the fragment on transactions.
   * (reasons for DB transaction is also displayed a two distinct counter metrics for
   * visibility's sake)
   */
  private enum GenerationBumpReason {
    TRANSACTION, // Database transaction
    EXPLICIT_CALL // Explicit call to one of the increment methods
  }

  /**
   * Cache of a single descriptor fragment, with its generation counters and metrics.
   */
  private static class FragmentCache {
    private final Counter generationBumpsByTransactions;
    private final Counter generationBumpsByExplicitCalls;
    private final Counter generationTimeout;
    private final Histogram generationDurationHistogram;

    @VisibleForTesting
    Long cachedFragmentGeneration = -1L;
    /**
     * Atomic because bumps come from transaction callbacks and explicit calls while other threads
     * read.
     */
    private final AtomicLong currentFragmentsGeneration = new AtomicLong(0);
    private FragmentAndHash nonPrettyFragment;
    private final ReentrantLock fragmentLock = new ReentrantLock();
    final private FragmentName name;

    public FragmentCache(FragmentName name) {
      Preconditions.checkNotNull(name);
      this.name = name;
      generationBumpsByTransactions = Metrics.newCounter(DescriptorFragmentsCache.class, String.format("%sGenerationBumpsByTransactions", name.fragmentName));
      generationBumpsByExplicitCalls = Metrics.newCounter(DescriptorFragmentsCache.class, String.format("%sGenerationBumpsByExplicitCalls", name.fragmentName));
      generationTimeout = Metrics.newCounter(DescriptorFragmentsCache.class, String.format("%sFragmentsGenerationTimeout", name.fragmentName));
      generationDurationHistogram = Metrics.newHistogram(DescriptorFragmentsCache.class, String.format("%sGenerationDurationMs", name.fragmentName), true);
    }

    private String getFragmentHash() {
      // If not initialized yet
      FragmentAndHash currentFragment = nonPrettyFragment;
      if (null == currentFragment) {
        return null;
      }

      // If current values were outdated
      if (cachedFragmentGeneration != currentFragmentsGeneration.get()) {
        return null;
      }
      return currentFragment.getFragmentHash();
    }

    public boolean hashMatches(@Nullable String fragmentHash) {
      // If current values were outdated
      if (cachedFragmentGeneration != currentFragmentsGeneration.get()) {
        return false;
      }
      FragmentAndHash currentFragment = nonPrettyFragment;
      // A null hash never matches, even when the cached one is current.
      if (null == fragmentHash || null == currentFragment) {
        return false;
      }
      return fragmentHash.equals(currentFragment.getFragmentHash());
    }


    public String getFragmentJson(CmfEntityManager cmfEM, DescriptorFactory descriptorFactory, long timeoutInMillis) throws InterruptedException, IOException, NoSuchAlgorithmException {
      Preconditions.checkNotNull(cmfEM);
      Preconditions.checkNotNull(descriptorFactory);
      Preconditions.checkState(timeoutInMillis >= 0l);

      // Attempts to acquire the lock.
      if (!fragmentLock.tryLock(timeoutInMillis, TimeUnit.MILLISECONDS)) {
        THROTTLED_LOG.info(String.format(
            "Not able to acquire lock for %s milliseconds when getting fragment %s.", timeoutInMillis, name.fragmentName));
        generationTimeout.inc();
        return null;
      }

      try {
        // If current values are outdated, regenerate the fragment.
        if (cachedFragmentGeneration != currentFragmentsGeneration.get()) {
          generateFragment(cmfEM, descriptorFactory);
        }
        FragmentAndHash fragmentAndHash = nonPrettyFragment;
        return JsonUtil2.valueAsString(fragmentAndHash);
      } finally {
        fragmentLock.unlock();
      }

    }

    private void generateFragment(CmfEntityManager cmfEM, DescriptorFactory descriptorFactory) throws IOException, NoSuchAlgorithmException {
      Preconditions.checkNotNull(cmfEM);
      Preconditions.checkNotNull(descriptorFactory);

      Instant start = Instant.now();

      // A transaction is opened and closed here only when the caller had none open, and it is
      // read-only and rolled back.
      boolean wasOpened = cmfEM.isOpen();
      try {
        if (!wasOpened) {
          cmfEM.beginForRollbackAndReadonly();
        }
        // The generation is read before building. If a bump lands during the build, the fragment
        // is tagged with the older number. Example: current is 5, 5 is read, a bump makes it 6,
        // cached becomes 5, so the next call regenerates.
        long currentFragmentsGenerationSaw = currentFragmentsGeneration.get();
        AbstractDescriptorFragment fragment = descriptorFactory.getDescriptorFragment(cmfEM, name);
        nonPrettyFragment = fragment.getFragmentAndHash();
        // Set only after the fragment is built, so a failed build leaves the old tag and the next
        // call retries.
        cachedFragmentGeneration = currentFragmentsGenerationSaw;
        generationDurationHistogram.update(new Duration(start, null).getMillis());
      } finally {
        if (!wasOpened) {
          cmfEM.close();
        }
      }
    }

    public void bumpCurrentFragmentGeneration(GenerationBumpReason generationBumpReason) {
      Preconditions.checkNotNull(generationBumpReason);
      switch(generationBumpReason) {
        case TRANSACTION: generationBumpsByTransactions.inc(); break;
        case EXPLICIT_CALL: generationBumpsByExplicitCalls.inc(); break;
        default: throw new UnsupportedOperationException("%s is unknown reason" + generationBumpReason.name());
      }
      // Metrics are counted before the increment; any bump makes every cached hash for this
      // fragment stale.
      currentFragmentsGeneration.incrementAndGet();
    }

  } // end of class FragmentCache

  public DescriptorFragmentsCache() {
    ImmutableMap.Builder<FragmentName, FragmentCache> builder = ImmutableMap.builder();
    for (FragmentName fragmentName : FragmentName.values()) {
      builder.put(fragmentName, new FragmentCache(fragmentName));
    }
    fragmentsCache = builder.build();
  }

  /**
   * Returns the current hash of every fragment, or an empty string for fragments that are
   * not generated yet or are outdated. This does not bump up any fragment generation.
   *
   * @return Map<String, String> <fragmentName, fragment hash>
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  public Map<String, String> getCurrentFragmentHashes() throws IOException, NoSuchAlgorithmException {
    Map<String, String> fragmentsHashes = Maps.newHashMap();
    for (Map.Entry<FragmentName, FragmentCache> entry : fragmentsCache.entrySet()) {
      String hash = entry.getValue().getFragmentHash();
      if (hash != null) {
        fragmentsHashes.put(entry.getKey().fragmentName, hash);
      } else {
        // An empty string stands for a fragment that is not generated yet or is outdated.
        fragmentsHashes.put(entry.getKey().fragmentName, "");
      }
    }
    return fragmentsHashes;
  }

  /**
   * Returns true if the fragment's hash matches provided hash's input.
   *
   * @return true if fingerprints match.
   */
  public boolean fragmentMatches(FragmentName fragmentName, @Nullable String fragmentHash) throws IOException, NoSuchAlgorithmException {
    Preconditions.checkNotNull(fragmentName);
    if (null == fragmentHash) {
      return false;
    }
    // Fails fast if the name has no cache entry rather than returning false.
    FragmentCache cache = Preconditions.checkNotNull(fragmentsCache.get(fragmentName));
    return cache.hashMatches(fragmentHash);
  }

  /**
   * @param timeoutInMillis how long to wait for the lock to generate the fragment.
   * @return the fragment as JSON, or null if the lock could not be acquired in time.
   */
  public String getFragmentJson(CmfEntityManager cmfEM, FragmentName fragmentName, DescriptorFactory descriptorFactory, long timeoutInMillis) throws InterruptedException, IOException, NoSuchAlgorithmException {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(fragmentName);
    Preconditions.checkNotNull(descriptorFactory);
    Preconditions.checkState(timeoutInMillis >= 0l);
    FragmentCache cache = Preconditions.checkNotNull(fragmentsCache.get(fragmentName));
    return cache.getFragmentJson(cmfEM, descriptorFactory, timeoutInMillis);
  }

  /**
   * Returns if the DatabaseInterceptor should spy on the modifications on this entity in order to
   * bump up the config generation whenever new changes to DB happen.
   */
  @Override
  public boolean isInterestingEntity(Object entity, Reason reason) {
    // Configs, processes, roles, hosts, services and clusters are interesting
    return (entity instanceof DbConfig) || (entity instanceof DbProcess)
        || (entity instanceof DbRole) || (entity instanceof DbHost)
        || (entity instanceof DbService) || (entity instanceof DbCluster);
  }

  /**
   * @see Listener
   */
  @Override
  public void interestingTransactionCompleted() {
    // Transactions only ever bump SCM_DESCRIPTOR; CONFIG_DEFAULTS changes only through
    // incrementDefaultConfigsGeneration.
    FragmentCache scmFragment = fragmentsCache.get(SCM_DESCRIPTOR);
    scmFragment.bumpCurrentFragmentGeneration(GenerationBumpReason.TRANSACTION);
  }

  public void incrementCurrentConfigsAndStateGeneration() {
    FragmentCache scmFragment = fragmentsCache.get(SCM_DESCRIPTOR);
    scmFragment.bumpCurrentFragmentGeneration(GenerationBumpReason.EXPLICIT_CALL);
  }

  public void incrementDefaultConfigsGeneration() {
    FragmentCache defaultsFragment = fragmentsCache.get(CONFIG_DEFAULTS);
    defaultsFragment.bumpCurrentFragmentGeneration(GenerationBumpReason.EXPLICIT_CALL);
  }

  @VisibleForTesting
  public Long getCurrentFragmentGeneration(FragmentName fragmentName) {
    Preconditions.checkNotNull(fragmentName);
    // Returns the generation the cached fragment was built from, not the current generation
    // counter.
    return fragmentsCache.get(fragmentName).cachedFragmentGeneration;
  }

  @VisibleForTesting
  public String getCurrentFragmentHash(FragmentName fragmentName) {
    Preconditions.checkNotNull(fragmentName);
    return fragmentsCache.get(fragmentName).getFragmentHash();
  }
}
