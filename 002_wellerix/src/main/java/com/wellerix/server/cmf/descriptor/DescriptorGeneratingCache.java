package com.wellerix.server.cmf.descriptor;

import com.wellerix.cmf.descriptors.DescriptorAndHash;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.HashUtil;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Used to store the last generated ScmDescriptor, and an associated generation
 * number.
 * 
 * A caller can use this class to see whether the descriptor hash they hold matches the
 * current generation of descriptor.
 * 
 * Using this class avoids the need to regenerate the descriptor for every descriptor
 * hash check received, i.e. this class caches the descriptor hash if the generation has
 * not changed.
 */
public class DescriptorGeneratingCache
    implements DatabaseInterceptor.Listener {

  /**
   * Starts at -1 while the current generation starts at 0, so the first request always generates.
   */
  private Long cachedDescriptorGeneration = -1L;

  /** Pretty print (indented) version of the descriptor SCM. */
  private String prettyDescriptorAndHashString;

  /**
   * The string version of {@link DescriptorAndHash} held in this cache. This string
   * is only generated when the descriptor is generated.
   */
  private String descriptorAndHashString;

  private String descriptorHash;

  private final AtomicLong currentDescriptorGeneration = new AtomicLong();
  private final AtomicLong totalDescriptorsGenerated = new AtomicLong();
  private final AtomicLong generationBumpsByTransactions = new AtomicLong();
  private final AtomicLong generationBumpsByExplicitCalls = new AtomicLong();

  /**
   * @param currentDescriptorHash the hash to compare with the cached one
   * @return true if the descriptor currently held by this object is at the current
   * generation and its hash equals the given one. Else false.
   */
  public boolean descriptorMatches(String currentDescriptorHash) {
    // Read without locking; the generation and the hash are read separately, so a concurrent
    // regeneration may pair a new generation with an old hash for one call.
    Long generationHeld = cachedDescriptorGeneration;

    // Unboxes the held Long to compare against the long value, not reference identity.
    if (generationHeld != currentDescriptorGeneration.get()) {
      return false;
    }

    // Access this just once so other threads don't stomp on it mid method.
    String currentHash = descriptorHash;

    // A null hash never matches, including before the first generation.
    if (currentDescriptorHash == null || currentHash == null) {
      return false;
    }

    return currentDescriptorHash.equals(currentHash);
  }

  /**
   * Gets the currently cached descriptor and hash. Generates descriptor if needed.
   * 
   * @param cmfEM An instance of the db that backs CMF.
   * @return current descriptor and hash
   */
  public synchronized String
      getDescriptorAndHashString(CmfEntityManager cmfEM,
          ServiceHandlerRegistry shr) throws IOException, NoSuchAlgorithmException {
    // Check the descriptor we have, if any, is still valid.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(shr);

    Long generationHeld = cachedDescriptorGeneration;

    if (generationHeld.longValue() == currentDescriptorGeneration.get()) {
      return descriptorAndHashString;
    }

    generateDescriptor(cmfEM, shr);
    return descriptorAndHashString;
  }

  /**
   * Gets the currently cached descriptor and hash. Generates descriptor if needed. The
   * descriptor is human friendly because it is indented.
   * 
   * @param cmfEM
   * @param shr
   * @return state
   * @throws IOException
   */
  public synchronized
      String
      getPrettyDescriptorAndHashString(CmfEntityManager cmfEM,
          ServiceHandlerRegistry shr) throws IOException, NoSuchAlgorithmException {
    // Check the descriptor we have, if any, is still valid.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(shr);

    Long generationHeld = cachedDescriptorGeneration;

    if (generationHeld.longValue() == currentDescriptorGeneration.get()) {
      return prettyDescriptorAndHashString;
    }

    generateDescriptor(cmfEM, shr);
    return prettyDescriptorAndHashString;
  }

  /**
   * Generates the descriptor using cmfEM and shr, and records the current generation
   * number as the cached generation.
   * 
   * @param cmfEM
   * @param shr
   */
  private synchronized
      void
      generateDescriptor(CmfEntityManager cmfEM, ServiceHandlerRegistry shr)
          throws IOException, NoSuchAlgorithmException {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(shr);

    try {
      totalDescriptorsGenerated.incrementAndGet();

      // Start a read only transaction meant to be rolled back; nothing is changed here.
      cmfEM.beginForRollbackAndReadonly();

      // The generation is captured before reading the database, so a transaction bumping the
      // counter during generation leaves the cache stale and forces the next call to regenerate
      // rather than hiding the change.
      long generation = currentDescriptorGeneration.get();

      // Get the descriptor.
      ScmDescriptor descriptor = DescriptorFactory.getScmDescriptor(cmfEM, shr);

      // Serialize the descriptor with sorted properties and hash it.
      ObjectMapper mapper = new ObjectMapper();
      // Sorted properties make the serialized text, and so the hash, stable for equal descriptors
      // regardless of field order.
      mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
      String descriptorString = mapper.writeValueAsString(descriptor);
      // The hash is taken over the descriptor alone, before it is wrapped with its own hash.
      descriptorHash = HashUtil.calculateHashAsURLSafeString(descriptorString);

      // Make a descriptor+hash string and cache it.
      DescriptorAndHash descriptorAndHash = new DescriptorAndHash();
      descriptorAndHash.setDescriptor(descriptor);
      descriptorAndHash.setDescriptorHash(descriptorHash);
      descriptorAndHashString = mapper.writeValueAsString(descriptorAndHash);

      // Also make and cache a pretty printed version.
      mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
      prettyDescriptorAndHashString = mapper.writeValueAsString(descriptorAndHash);

      cachedDescriptorGeneration = generation;

    } finally {
      // Closed even on failure; cachedDescriptorGeneration is only updated on success, so a failed
      // generation is retried on the next call.
      cmfEM.close();
    }
  }

  /**
   * Increments the descriptor generation number. For use when some external event
   * requires the descriptor to be bumped.
   */
  public void incrementCurrentDescriptorGeneration() {
    generationBumpsByExplicitCalls.incrementAndGet();
    // Bumping the counter invalidates the cache lazily; the next getter call regenerates.
    currentDescriptorGeneration.incrementAndGet();
  }

  @Override
  public void interestingTransactionCompleted() {
    generationBumpsByTransactions.incrementAndGet();
    currentDescriptorGeneration.incrementAndGet();
  }

  @Override
  public boolean isInterestingEntity(Object entity, DatabaseInterceptor.Reason reason) {
    // Only changes to these entity types affect the descriptor and bump the generation when their
    // transaction completes.
    if (entity instanceof DbConfig || entity instanceof DbProcess
        || entity instanceof DbRole || entity instanceof DbHost
        || entity instanceof DbService || entity instanceof DbCluster) {
      return true;
    }
    return false;
  }

  /**
   * @return current generation number ({@link #currentDescriptorGeneration})
   */
  public long getCurrentDescriptorGenerationNumber() {
    return currentDescriptorGeneration.get();
  }

  /**
   * @return total descriptors generated
   */
  public long getTotalDescriptorsGenerated() {
    return totalDescriptorsGenerated.get();
  }

  /**
   * @return descriptor generation bumps because {@link #incrementCurrentDescriptorGeneration()}
   * was called
   */
  public long getDescriptorGenerationBumpsByExplicitCalls() {
    return generationBumpsByExplicitCalls.get();
  }

  /**
   * @return {@link #generationBumpsByTransactions}
   */
  public long getDescriptorGenerationBumpsByTransactions() {
    return generationBumpsByTransactions.get();
  }
}
