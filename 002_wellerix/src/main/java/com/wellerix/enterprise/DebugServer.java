/*
 * Serves a program's debug pages from an embedded Jetty server, run as an EnterpriseService.
 * startService builds a fresh server bound to the given address and port, with the status, stacks
 * and JMX servlets, and starts it. stopService stops that server and drops it. Both are
 * synchronized, so a start and a stop never interleave on the server field. reportState prints the
 * address, port, TLS setting and whether JavaMelody is on.
 */
package com.wellerix.enterprise;

import com.wellerix.enterprise.debug.JmxJsonServlet;
import com.wellerix.enterprise.debug.ThreadUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A small web server of a program's debug pages: the state of the main
 * service and its dependencies ("/"), thread stacks ("/stacks") and the
 * JMX beans as JSON ("/jmx").
 */
public class DebugServer extends EnterpriseService {

  /** Whether the debug pages are served over TLS. */
  public enum TLSConfig {
    NONE
  }

  private final String bindAddress;
  private final int port;
  private final boolean enableJavaMelody;
  private final EnterpriseService mainService;
  private final TLSConfig tlsConfig;
  private Server server;

  public DebugServer(String bindAddress, int port, boolean enableJavaMelody,
      EnterpriseService mainService, String name) {
    this(bindAddress, port, enableJavaMelody, mainService, name, TLSConfig.NONE);
  }

  public DebugServer(String bindAddress, int port, boolean enableJavaMelody,
      EnterpriseService mainService, String name, TLSConfig tlsConfig) {
    super(name);
    this.bindAddress = bindAddress;
    this.port = port;
    this.enableJavaMelody = enableJavaMelody;
    this.mainService = mainService;
    this.tlsConfig = tlsConfig;
  }

  /** Writes the status page: the state of the main service and its dependencies. */
  protected void printStatus(PrintWriter pw) {
    // A subclass can override this to change the status page; the servlet at "/" calls it between
    // the page's opening and closing tags.
    mainService.reportStateWithDependencies(pw);
  }

  /**
   * Not static, because it calls getName and printStatus of the enclosing server.
   */
  private class StatusServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("text/html; charset=UTF-8");
      PrintWriter pw = resp.getWriter();
      pw.println("<html><head><title>" + getName() + "</title></head><body>");
      printStatus(pw);
      pw.println("</body></html>");
    }
  }

  /**
   * Static, since it needs nothing from the server instance.
   */
  private static class StacksServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("text/plain; charset=UTF-8");
      resp.getWriter().print(ThreadUtil.printStacks("Stacks"));
    }
  }

  @Override
  protected synchronized void startService() throws EnterpriseServiceException {
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(bindAddress);
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(server, "/");
    // Under servlet mapping rules, "/" is the default mapping, so the status page answers any path
    // other than "/stacks" and "/jmx".
    context.addServlet(new ServletHolder(new StatusServlet()), "/");
    context.addServlet(new ServletHolder(new StacksServlet()), "/stacks");
    context.addServlet(new ServletHolder(new JmxJsonServlet()), "/jmx");
    HttpServerUtil.constrainHttpMethods(context);
    try {
      server.start();
    } catch (Exception e) {
      // The server field is already set at this point, so a later stopService still tries to stop
      // the half-started server.
      throw new EnterpriseServiceException("Could not start " + getName() + " on "
          + bindAddress + ":" + port, e);
    }
  }

  @Override
  protected synchronized void stopService() throws EnterpriseServiceException {
    // A stop before any start, or a second stop, does nothing.
    if (server == null) {
      return;
    }
    try {
      server.stop();
    } catch (Exception e) {
      throw new EnterpriseServiceException(e);
    } finally {
      // The field is cleared even when stop throws, so a failed stop is not retried by the next
      // stopService.
      server = null;
    }
  }

  @Override
  public void reportState(PrintWriter writer) {
    // JavaMelody is reported as on only when it was asked for and JavaMelodyFacade.isAvailable()
    // returns true.
    writer.println("Debug pages on " + bindAddress + ":" + port + " (TLS: " + tlsConfig
        + ", JavaMelody: " + (enableJavaMelody && JavaMelodyFacade.isAvailable()) + ")<br/>");
  }
}
