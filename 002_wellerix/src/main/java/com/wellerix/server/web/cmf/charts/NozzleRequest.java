package com.wellerix.server.web.cmf.charts;

import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.ThrottlingLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A callable that submits a request to a Nozzle and gives access to its corresponding response.
 *
 * @param <T> The return type of {@link #getResponse}
 */
public abstract class NozzleRequest<T> implements Callable<T> {
  protected static final Logger LOG = LoggerFactory.getLogger(NozzleRequest.class);

  /** We use this Logger for throttled logging. */
  public static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /** The timeout for the Nozzle to respond. */
  private static final int TIME_SERIES_TIMEOUT = 20; // in seconds

  // Subclasses use this nozzle type and IPC instance to make their calls.
  protected NozzleType nozzleType;
  protected NozzleIPC nozzleClient;

  /**
   * Stays null until submit runs, and getResponse relies on that to detect a request that was
   * never submitted. Each submit replaces it, so only the latest submission's result is read.
   */
  private Future<T> future = null;

  /**
   * Creates a request to a specific Nozzle.
   *
   * @param nozzleType The type of Nozzle
   * @param mgmtServiceLocator The MgmtServiceLocator instance to obtain the correct
   * client to the Nozzle.
   */
  public NozzleRequest(NozzleType nozzleType, MgmtServiceLocator mgmtServiceLocator)
    throws MgmtServiceLocatorException {
    this.nozzleType = nozzleType;

    // Fetched once at construction, so a locator failure shows up when the request is built rather
    // than when it runs on the executor.
    this.nozzleClient = mgmtServiceLocator.getNozzleIPC(nozzleType, true);
  }

  public NozzleType getNozzleType() {
    return nozzleType;
  }

  /**
   * Submits this nozzle request to the ExecutorService.
   */
  public void submit(ExecutorService executorService) {
    // Queues this request's call on the executor and keeps the Future that getResponse later
    // reads.
    future = executorService.submit(this);
  }

  /**
   * Returns a String representation of this request.
   */
  @Override
  public abstract String toString();

  /**
   * Returns the response instance to the call, waiting at most
   * {@link #TIME_SERIES_TIMEOUT} seconds.
   *
   * @return the response from the caller.
   * @throws IllegalStateException if {@link #submit} was not previously called
   */
  public T getResponse() throws InterruptedException, ExecutionException, TimeoutException {
    if (future == null) {
      throw new IllegalStateException("Must call submit before getResponse");
    }
    // The timeout bounds only this wait and does not cancel the task: after a TimeoutException the
    // call may keep running on the executor. A failure thrown inside call arrives here wrapped in
    // an ExecutionException.
    return future.get(TIME_SERIES_TIMEOUT, TimeUnit.SECONDS);
  }
}
