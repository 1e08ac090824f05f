/*
 * Writes one table row per NodeScanner, with five cells: a checkbox carrying the hostname, the
 * node query, the hostname or "n/a", the formatted address, and the result. An empty list writes
 * nothing. A SUCCESS row gets the success class, a checked box, and its latency as both sort key
 * and text. Any other state gets the error class, a warning icon, the display state, and
 * Integer.MAX_VALUE as the sort key, so failures sort last.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeScanner;
import com.wellerix.server.web.cmf.include.IPAddressFormatter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ExpressWizardHostsScannedImpl
  extends AbstractTemplateImpl
  implements ExpressWizardHostsScanned.Intf
{
  /**
   * Copied from ImplData once, at construction. A null list makes the loop below throw
   * NullPointerException.
   */
  private final List<NodeScanner> nodeScanners;
  
  protected static ExpressWizardHostsScanned.ImplData __jamon_setOptionalArguments(ExpressWizardHostsScanned.ImplData p_implData)
  {
    return p_implData;
  }
  public ExpressWizardHostsScannedImpl(TemplateManager p_templateManager, ExpressWizardHostsScanned.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    nodeScanners = p_implData.getNodeScanners();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    for (NodeScanner nodeScanner : nodeScanners)
    {
      jamonWriter.write("\n    ");
      
      // The state is read once and then drives three choices: the row class, the checked flag and
      // the result branch.
      NodeScanner.State state = nodeScanner.getState();
      jamonWriter.write("<tr class=\"");
      jamonWriter.write(state == NodeScanner.State.SUCCESS ? "HostScanSuccess" : "HostScanError");
      jamonWriter.write("\">\n        <td><input class=\"HostCheckbox\" type=checkbox name=\"hostnames\" value=\"");
      // The checkbox value uses the raw hostname with strict escaping, because it sits inside an
      // attribute. The "n/a" fallback below affects only the visible cell and is never submitted.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(nodeScanner.getHostname()), jamonWriter);
      jamonWriter.write("\" \n            ");
      // Only SUCCESS rows are preselected, so by default only reachable hosts go on to the next
      // step.
      if (state == NodeScanner.State.SUCCESS) { jamonWriter.write("checked");
      }
      jamonWriter.write(" /></td>\n        <td>");
      // The node value fills the column headed Expanded Query.
      Escaping.HTML.write(StandardEmitter.valueOf(nodeScanner.getNode()), jamonWriter);
      jamonWriter.write("</td>\n        ");
      
      String hostname = nodeScanner.getHostname();
      if (null == hostname) {
        hostname = "n/a";
      }
      jamonWriter.write("<td>");
      Escaping.HTML.write(StandardEmitter.valueOf(hostname), jamonWriter);
      jamonWriter.write("</td>\n        <td>\n            ");
      // A new formatter template is created for each row and renders the scanner's address into
      // the IP cell.
      IPAddressFormatter ipAddressFormatter = new IPAddressFormatter(getTemplateManager());
      
      ipAddressFormatter.renderNoFlush(jamonWriter, nodeScanner.getAddress());
      jamonWriter.write("\n        </td>\n        <td>\n            ");
      if (state == NodeScanner.State.SUCCESS)
      {
        jamonWriter.write("\n                <span data-sort-numeric=\"");
        // The latency in milliseconds is written twice, once as the numeric sort key and once as
        // visible text. For example, 12 gives data-sort-numeric="12" and "Host ready: 12 ms
        // response time."
        Escaping.HTML.write(StandardEmitter.valueOf(nodeScanner.getLatency().getMillis()), jamonWriter);
        jamonWriter.write("\">\n                    <span class=\"IconCheckmark16x16\"></span> Host ready: ");
        Escaping.HTML.write(StandardEmitter.valueOf(nodeScanner.getLatency().getMillis()), jamonWriter);
        jamonWriter.write(" ms response time.\n                </span>\n            ");
      }
      else
      {
        jamonWriter.write("\n                <span data-sort-numeric=\"");
        // Integer.MAX_VALUE (2147483647) is larger than any real latency, so an ascending numeric
        // sort puts failed rows after every successful one.
        Escaping.HTML.write(StandardEmitter.valueOf(Integer.MAX_VALUE), jamonWriter);
        jamonWriter.write("\">\n                    <span class=\"IconWarning16x16\"></span> ");
        Escaping.HTML.write(StandardEmitter.valueOf(nodeScanner.getDisplayState()), jamonWriter);
        jamonWriter.write("\n                </span>\n            ");
      }
      jamonWriter.write("\n        </td>\n    </tr>\n");
    }
  }
}
