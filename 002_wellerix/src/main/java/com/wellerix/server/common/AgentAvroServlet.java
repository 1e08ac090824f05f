/*
 * Serves Avro POST requests by decoding the body with the supplied Functions, running only the
 * invoke step on a fixed pool of daemon worker threads, and waiting a bounded time for its result
 * before writing the encoded reply. doPost reads on the container thread, getResponse submits a
 * ProcessHBRequestTask and blocks on its Future, and the task exposes the caller's client
 * certificate to invoke through REQUEST_CLIENT_CERT on the worker thread. Timings for all tasks of
 * one servlet instance are gathered under a per-instance key and logged through a throttled
 * logger. Any failure along the way ends in a logged 500 response.
 */
package com.wellerix.server.common;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAvroServlet<INPUT, OUTPUT> extends HttpServlet {

  /**
   * A ThreadLocal holding the client certificate of the heartbeat request
   * currently being processed.
   */
  public static final ThreadLocal<X509Certificate> REQUEST_CLIENT_CERT =
      new ThreadLocal<X509Certificate>();

  /**
   * Read from a system property, falling back to 180 seconds when it is unset or not an integer;
   * only the two-argument constructor uses it.
   */
  private static final int TIME_OUT_SECONDS = Integer.getInteger(
      "com.wellerix.server.common.AgentAvroServlet.HEARTBEAT_TIMEOUT_SECONDS", 3 * 60);

  /**
   * The random UUID gives each servlet instance its own MovingStats key, so call() measures and
   * reads back only this instance's timings.
   */
  private String heartbeatMethod = "AvroServlet-hb-processing-" + UUID.randomUUID().toString();
  private static final int WINDOW_SIZE = 1000;
  public static final Logger LOG = LoggerFactory.getLogger(AgentAvroServlet.class);

  // Throttle the HB processing timing stats messages to avoid flooding the logs.
  private static final ThrottlingLogger STATS_THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(1));

  /**
   * A wrapper for the functions used to parse input, generate a response,
   * compute its length and write to output in the Avro servlet. Each function
   * could throw an IOException which will be handled in {@link #doPost}.
   */
  public static interface Functions<INPUT, OUTPUT> {
    INPUT read(InputStream in) throws IOException;
    void write(OUTPUT out, OutputStream os) throws IOException;
    OUTPUT invoke(INPUT input) throws IOException;
    int getLength(OUTPUT out) throws IOException;
  }

  private final Functions<INPUT, OUTPUT> functions;
  private final ExecutorService executorService;

  private final long timeOutSeconds;

  public AgentAvroServlet(Functions<INPUT, OUTPUT> function, int maxThreads) throws IOException {
    this(function, maxThreads, TIME_OUT_SECONDS);
  }

  /**
   * Constructor.
   *
   * @param functions Functions to compute output as a function of input.
   * @param maxThreads Maximum number of worker threads.
   * @param timeOutSeconds Timeout to process heartbeat request.
   */
  @VisibleForTesting
  public AgentAvroServlet(Functions<INPUT, OUTPUT> functions, int maxThreads, long timeOutSeconds)
      throws IOException {
    this.functions = functions;
    this.timeOutSeconds = timeOutSeconds;

    // Daemon threads do not keep the JVM alive. At most maxThreads invoke calls run at once, and
    // further tasks wait in the pool's unbounded queue.
    executorService = Executors.newFixedThreadPool(maxThreads,
            new ThreadFactoryBuilder()
              .setDaemon(true).setNameFormat("avro-servlet-hb-processor-%s")
              .build());
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    response.setContentType("avro/binary");
    try {
      INPUT input = functions.read(request.getInputStream());
      OUTPUT output = getResponse(request, input);
      // Must come before write, since headers cannot change once body bytes commit the response.
      response.setContentLength(functions.getLength(output));
      functions.write(output, response.getOutputStream());
    } catch (Exception e) {
      // Every Exception, including the ServletException from getResponse, is logged and answered
      // with a 500.
      logAndSuppressException(e, response);
    }
  }

  /**
   * Extract the client certificate from the request.
   * Uses a servlet request attribute to get it.
   *
   * @param req The servlet request.
   * @return The client's certificate, if found.
   */
  private X509Certificate getCertificate(HttpServletRequest req) {
    // The container puts the TLS client chain here with the client's own certificate first;
    // without a client certificate the attribute is absent and null is returned.
    X509Certificate certs[] = (X509Certificate[])
        req.getAttribute("javax.servlet.request.X509Certificate");
    if (certs != null && certs.length > 0) {
      return certs[0];
    }
    return null;
  }

  protected void logAndSuppressException(Exception e, HttpServletResponse response)
      throws IOException {
    LOG.error("Error processing Avro request", e);
    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        "Error processing POST request. Check the system logs for more information.");
  }

  private OUTPUT getResponse(HttpServletRequest request, INPUT input) throws ServletException {

    X509Certificate cert = getCertificate(request);
    // The certificate is captured on this request thread because REQUEST_CLIENT_CERT is
    // thread-local and invoke runs on a pool thread.
    Future<OUTPUT> future = executorService.submit(new ProcessHBRequestTask(input,
            cert));

    try {
      // The wait begins after submit, so time spent queued behind busy workers counts too: with
      // the default 180 seconds, a task still queued at 180 seconds yields a TimeoutException.
      return future.get(timeOutSeconds, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      LOG.warn(String.format("Error occured processing heartbeat from agent %s",
              request.getRemoteAddr()), e.getCause() == null ? e : e.getCause());
      throw new ServletException("Error occured processing heartbeat from agent", e.getCause());

    } catch (InterruptedException e) {
      throw new ServletException("Thread interrupted while waiting for heartbeat to be processed", e);

    } catch (TimeoutException e) {
      throw new ServletException("Timedout waiting for heartbeat to be processed", e);

    }
  }

  private class ProcessHBRequestTask implements Callable<OUTPUT> {

    final INPUT input;
    final X509Certificate cert;

    public ProcessHBRequestTask(INPUT input, X509Certificate cert) {
      this.input = input;
      this.cert = cert;
    }

    @Override
    public OUTPUT call() throws Exception {
      try {
        // Supplier.get cannot throw checked exceptions, so an IOException from invoke is rethrown
        // wrapped in a RuntimeException.
        return MovingStats.measure(heartbeatMethod, WINDOW_SIZE,
            new Supplier<OUTPUT>() {
              @Override
              public OUTPUT get() {
                try {
                  REQUEST_CLIENT_CERT.set(cert);
                  return functions.invoke(input);

                } catch (IOException e) {
                  throw new RuntimeException("Error occured processing hb", e);
                } finally {
                  // Cleared in finally because pool threads are reused; otherwise the next task on
                  // this thread would see a stale certificate, including after invoke throws.
                  REQUEST_CLIENT_CERT.set(null);
                }
              }
        });

      } finally {
        // Stats are read after every task, failed or not; the throttled logger decides how often
        // they are written.
        MovingStats.Stats stats = MovingStats.getStats(heartbeatMethod);
        STATS_THROTTLED_LOG.info("AgentAvroServlet: heartbeat processing stats: " +
                "average={}ms, min={}ms, max={}ms.",
                new Object[]{stats.average, stats.min, stats.max});
      }
    }

  }

}
