package com.wellerix.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named part of a server program that is started and stopped. A service
 * may depend on other services: they start, in the order they were added,
 * before it, and stop, in the reverse order, after it.
 */
public abstract class EnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(EnterpriseService.class);

  private final String name;
  private final List<EnterpriseService> dependencies = Lists.newArrayList();
  private volatile boolean running = false;

  public EnterpriseService(String name) {
    this.name = Preconditions.checkNotNull(name);
  }

  public String getName() {
    return name;
  }

  /** Adds a service that has to run while this one does. */
  public synchronized void addDependency(EnterpriseService dependency) {
    dependencies.add(Preconditions.checkNotNull(dependency));
  }

  public synchronized List<EnterpriseService> getDependencies() {
    return Lists.newArrayList(dependencies);
  }

  public boolean isRunning() {
    return running;
  }

  /** Starts the dependencies, then this service. */
  public void start() throws EnterpriseServiceException {
    if (running) {
      return;
    }
    for (EnterpriseService dependency : getDependencies()) {
      LOG.info("{}: starting dependency {}", name, dependency.getName());
      dependency.start();
    }
    LOG.info("Starting {}", name);
    running = true;
    try {
      startService();
    } catch (EnterpriseServiceException | RuntimeException e) {
      running = false;
      throw e;
    }
  }

  /**
   * Stops this service, then its dependencies in reverse order. Every
   * dependency is stopped even if one fails; the first failure is thrown
   * after all of them. A service that is not running is left as it is.
   */
  public void stop() throws EnterpriseServiceException {
    if (!running) {
      return;
    }
    LOG.info("Stopping {}", name);
    EnterpriseServiceException failure = null;
    try {
      stopService();
    } catch (EnterpriseServiceException e) {
      failure = e;
    } finally {
      running = false;
    }
    for (EnterpriseService dependency : Lists.reverse(getDependencies())) {
      try {
        dependency.stop();
      } catch (EnterpriseServiceException e) {
        LOG.warn("{}: could not stop dependency {}", new Object[] {name,
            dependency.getName(), e});
        if (failure == null) {
          failure = e;
        }
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  /** Does the work of starting this service (its dependencies are running). */
  protected abstract void startService() throws EnterpriseServiceException;

  /** Does the work of stopping this service (its dependencies still run). */
  protected abstract void stopService() throws EnterpriseServiceException;

  /** Writes the state of the service, as HTML, for the debug pages. */
  public abstract void reportState(PrintWriter writer);

  /** Writes the state of this service and of its dependencies. */
  public void reportStateWithDependencies(PrintWriter writer) {
    writer.println("<h2>" + name + "</h2>");
    reportState(writer);
    for (EnterpriseService dependency : getDependencies()) {
      dependency.reportStateWithDependencies(writer);
    }
  }
}
