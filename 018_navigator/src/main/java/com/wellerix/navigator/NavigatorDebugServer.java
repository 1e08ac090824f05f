/*
 * Extends the shared debug server with an HTML table of Navigator settings taken from
 * NavigatorOptions, printed ahead of the base class's status output. The public constructor binds
 * to all interfaces on the configured debug port with JavaMelody enabled and keeps the options for
 * rendering. The protected constructor passes its arguments straight to the base class and leaves
 * opts unset.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.DebugServer;
import com.wellerix.enterprise.EnterpriseService;

import java.io.PrintWriter;

public class NavigatorDebugServer extends DebugServer {
  /**
   * Only the public constructor sets this, and writeConfig dereferences it, so an instance built
   * through the protected constructor needs writeHTML overridden.
   */
  private NavigatorOptions opts;
  public NavigatorDebugServer(NavigatorOptions opts, EnterpriseService mainService) {
    this("0.0.0.0", opts.debugPort, true, mainService, "Navigator Debug Server");
    this.opts = opts;
  }

  protected NavigatorDebugServer(String server, int port, boolean enableJavaMelody, EnterpriseService mainService,
      String name) {
    super(server, port, enableJavaMelody, mainService, name);
  }

  @Override
  protected void printStatus(PrintWriter pw) {
    // The settings are written first so they appear above the base status.
    writeHTML(pw);
    super.printStatus(pw);
  }

  private void writeConfig(PrintWriter writer) {
    writer.println("<b>Navigator settings</b>: <br/>");
    writer.println("<table>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Partition Rollup</pre></td>");
    writer.println("<td align=\"left\">" + opts.partitionRollup + "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Partition Expiration Interval</pre></td>");
    writer.println("<td align=\"left\">" + opts.expirationInterval + "</td></tr>"); 
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Hours of data retained</pre></td>");
    writer.println("<td align=\"left\">" + opts.hoursRetained + "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Server Max Threads</pre></td>");
    writer.println("<td align=\"left\">" + opts.serverMaxThreads + "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Server Idle Time (Milliseconds)</pre></td>");
    writer.println("<td align=\"left\">" + opts.serverIdleTimeMs  + "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Batch Insert Size</pre></td>");
    writer.println("<td align=\"left\">" + opts.batchSize  + "</td></tr>");
    writer.println("</table>");
  }

  /**
   * Subclasses can override this to change the block shown before the base status; the rule then
   * separates the two.
   */
  protected void writeHTML(PrintWriter writer) {
    writeConfig(writer);
    writer.println("<hr size=\"1\" />");
  }
}
