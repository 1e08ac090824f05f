/*
 * Lazily created single service that runs cloud configurators and terminators on one shared
 * fixed-size pool of daemon threads. Each launch method builds the task, stores it in a concurrent
 * map under an ID from its own atomic counter, submits it and returns the ID. Callers poll
 * progress later by passing that ID to getConfigurator or getTerminator. The two counters both
 * start at zero, so a configurator and a terminator can share the same number.
 */
package com.wellerix.server.cmf.cloud;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.jclouds.compute.ComputeService;

/**
 * A class to manage cloud operations from a central point.
 * Implemented as a singleton.
 */
public class CloudOperationService {

  private static final int DEFAULT_MAX_THREADS = 10;

  private final ExecutorService pool;
  private static CloudOperationService singleton;

  private final Map<Integer, CloudConfigurator> configsById =
    Maps.newConcurrentMap();
  private final AtomicInteger nextConfigId = new AtomicInteger();

  private final Map<Integer, CloudTerminator> terminatorsById =
      Maps.newConcurrentMap();
  private final AtomicInteger nextTerminatorId = new AtomicInteger();

  private CloudOperationService(int numThreads) {
    ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
    tfb.setNameFormat("CloudOperationThread-%d");
    tfb.setDaemon(true);
    // Daemon threads do not keep the JVM alive; the pool size comes from DEFAULT_MAX_THREADS, and
    // tasks beyond ten wait in the executor's queue.
    pool = Executors.newFixedThreadPool(DEFAULT_MAX_THREADS, tfb.build());
  }

  /**
   * Synchronized so that threads calling at the same moment still get a single instance and pool.
   */
  public static synchronized CloudOperationService getSingleton() {
    if (singleton == null) {
      singleton = new CloudOperationService(DEFAULT_MAX_THREADS);

    }
    return singleton;
  }

  public int launchConfigurator(String provider, String endpoint, String identity, String credential,
      String privateKey, String privateKeyPassphrase, String authPassword, String imageId, String user,
      String region, String hardwareId, int numInstances, String customGroup,
      long cdhVersion, String cdhRelease, String cdhCustomUrl, String cmCustomUrl,
      String impalaRelease, String impalaCustomUrl, String solrRelease, String solrCustomUrl,
      String gpgKeyCustomUrl, Long clusterId) {
    CloudConfigurator cc =
      new CloudConfigurator(provider, endpoint, identity, credential, privateKey, privateKeyPassphrase,
          authPassword, imageId, user, region, hardwareId, numInstances, customGroup, cdhVersion, cdhRelease, cdhCustomUrl, cmCustomUrl,
       impalaRelease, impalaCustomUrl, solrRelease, solrCustomUrl, gpgKeyCustomUrl, clusterId);
    int id = nextConfigId.getAndIncrement();
    // The task is registered before it is submitted, so a caller holding the returned ID can
    // always look it up.
    configsById.put(id, cc);
    pool.execute(cc);
    return id;
  }

  /**
   * Called from CloudConfigurator.terminateInstances with the configurator's compute service, so
   * termination uses the same provider context that started the nodes.
   */
  public int launchTerminator(List<String> idsToTerminate, ComputeService cs) {
    CloudTerminator ct = new CloudTerminator(idsToTerminate, cs);
    int id = nextTerminatorId.getAndIncrement();
    terminatorsById.put(id, ct);
    pool.execute(ct);
    return id;
  }

  public CloudConfigurator getConfigurator(int id) {
    return configsById.get(id);
  }

  public CloudTerminator getTerminator(int id) {
    return terminatorsById.get(id);
  }
}
