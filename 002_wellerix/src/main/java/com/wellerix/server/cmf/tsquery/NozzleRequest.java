package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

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
 * A helper to inherit from if you want to serve a request using a
 * nozzle.
 *
 * @param <T> The Avro response returned by this nozzle request.
 */
public abstract class NozzleRequest<T> implements Callable<T> {
  protected static final Logger LOG =
    LoggerFactory.getLogger(NozzleRequest.class);
  public static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30L));

  protected final NozzleType nozzleType;
  protected final NozzleIPC nozzleClient;
  private Future<T> future = null;

  public NozzleRequest(NozzleType nozzleType,
                       MgmtServiceLocator mgmtServiceLocator) throws
      MgmtServiceLocatorException {
    Preconditions.checkNotNull(nozzleType);
    Preconditions.checkNotNull(mgmtServiceLocator);

    this.nozzleType = nozzleType;
    // The locator call can throw MgmtServiceLocatorException, so a request that cannot find its
    // nozzle is never constructed.
    this.nozzleClient = mgmtServiceLocator.getNozzleIPC(nozzleType, true);
  }

  public NozzleType getNozzleType() {
    return nozzleType;
  }

  /**
   * Submits the request to the provided executor service. This
   * can only be called once.
   *
   * @param executorService The executor service to submit to.
   */
  public void submit(ExecutorService executorService) {
    Preconditions.checkNotNull(executorService);
    // The executor runs call() on its own thread; any exception it throws comes back from
    // getResponse wrapped in an ExecutionException.
    future = executorService.submit(this);
  }

  /**
   * Prints a representation of this nozzle request.
   *
   * @return Text representing this nozzle request.
   */
  @Override
  abstract public String toString();

  /**
   * For use by clients only. This call blocks until the request has completed.
   *
   * @param timeoutSeconds The maximum time to wait until timing out the request and throwing a
   *                       {@link TimeoutException}.
   * @throws TimeoutException if the computation did not finish within timeoutSeconds.
   */
  public T getResponse(long timeoutSeconds)
      throws InterruptedException, ExecutionException, TimeoutException {
    // Without a future there is nothing to wait on, so calling this before submit is a caller
    // error.
    if (future == null) {
      throw new IllegalStateException("Must call submit before getResponse");
    }

    // On timeout the task is not cancelled and may go on running in the executor.
    return future.get(timeoutSeconds, TimeUnit.SECONDS);
  }
}
