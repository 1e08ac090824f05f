/*
 * Renders the body rows of the host-scan results table, one <tr> per NodeScanner holding a
 * hostname checkbox, the node, the shown hostname, the address, an optional managed column and a
 * scan status cell. The Jamon proxy hands in the scanner list and the optional existingHostnames
 * through ImplData. When existingHostnames is given, hosts named in it are shown as managed and
 * their checkbox is disabled, and an extra yes/no column is written. Output goes straight to the
 * given Writer and is not flushed here.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeScanner;
import com.wellerix.server.web.cmf.include.IPAddressFormatter;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AddHostsWizardHostsScannedImpl extends AbstractTemplateImpl
  implements AddHostsWizardHostsScanned.Intf
{
  private final List<NodeScanner> nodeScanners;
  private final Set<String> existingHostnames;

  /**
   * Fills in optional arguments the caller did not set; an unset existingHostnames becomes null,
   * which turns off the managed column and the managed check.
   */
  protected static AddHostsWizardHostsScanned.ImplData __jamon_setOptionalArguments(AddHostsWizardHostsScanned.ImplData p_implData)
  {
    if (!p_implData.getExistingHostnames__IsNotDefault())
    {
      p_implData.setExistingHostnames(null);
    }
    return p_implData;
  }

  public AddHostsWizardHostsScannedImpl(TemplateManager p_templateManager, AddHostsWizardHostsScanned.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Fields are read only after defaults are applied, so existingHostnames is either the caller's
    // set or null.
    nodeScanners = p_implData.getNodeScanners();existingHostnames = p_implData.getExistingHostnames();
  }

  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    for (NodeScanner nodeScanner : nodeScanners) {
      jamonWriter.write("\n    ");
 
        NodeScanner.State state = nodeScanner.getState();
        String hostname = nodeScanner.getHostname();
        // A missing hostname is shown as the localized label.na text, and that text is what gets
        // looked up in existingHostnames, while the checkbox value below still uses the raw
        // hostname.
        if (null == hostname) {
          hostname = I18n.t("label.na");
        }

        boolean isManaged = false;
        if (existingHostnames != null) {
          if (existingHostnames.contains(hostname)) {
            isManaged = true;
          }
        }
      
      jamonWriter.write("<tr class=\"");
 // The row's CSS class depends only on scan state: SUCCESS gives HostScanSuccess, and every other
 // state gives HostScanError.
 if (state == NodeScanner.State.SUCCESS) {
      jamonWriter.write("HostScanSuccess");
 } else {
      jamonWriter.write("HostScanError");
 }
      jamonWriter.write("\">\n        <td>\n            <input class=\"HostCheckbox\" type=\"checkbox\" name=\"hostnames\" value=\"");
      // STRICT_HTML is used for values placed inside attribute quotes.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(nodeScanner.getHostname()), jamonWriter);
      jamonWriter.write("\" \n                ");
 // The checkbox is pre-checked only for hosts that scanned successfully and are not already
 // managed; every other row is rendered disabled so it cannot be picked.
 if (!isManaged && state == NodeScanner.State.SUCCESS) {
        if (state == NodeScanner.State.SUCCESS) {
      jamonWriter.write("checked");
        }
 } else {
      jamonWriter.write("disabled");
 }
      jamonWriter.write(" />\n        </td>\n        <td>");
      Escaping.HTML.write(StandardEmitter.valueOf(nodeScanner.getNode()), jamonWriter);
      jamonWriter.write("</td>\n        <td>");
      Escaping.HTML.write(StandardEmitter.valueOf(hostname), jamonWriter);
      jamonWriter.write("</td>\n        <td>\n            ");
      // A fresh IPAddressFormatter sharing this template manager renders each row's address inline
      // into the same writer.
      IPAddressFormatter ipAddressFormatter = null; ipAddressFormatter =new IPAddressFormatter(getTemplateManager());
      ipAddressFormatter.renderNoFlush(jamonWriter, nodeScanner.getAddress());
      jamonWriter.write("\n        </td>\n        ");
      // The managed cell is written only when existingHostnames was supplied, so each row has one
      // fewer cell when it is absent.
      if (existingHostnames != null) {
        jamonWriter.write("\n            <td>\n                ");
        if (isManaged) {
          jamonWriter.write("\n                    ");
          Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.yes")), jamonWriter);
          jamonWriter.write("\n                ");
        } else {
          jamonWriter.write("\n                    ");
          Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.no")), jamonWriter);
          jamonWriter.write("\n                ");
        }
        jamonWriter.write("\n            </td>\n        ");
      }
      jamonWriter.write("\n        <td>\n            ");
 // Successful rows carry their latency in milliseconds as data-sort-numeric, for example 12;
 // failed rows carry Integer.MAX_VALUE, 2147483647, so a numeric sort on that value puts them
 // after every successful host.
 if (state == NodeScanner.State.SUCCESS) {
      jamonWriter.write("\n                <span data-sort-numeric=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(nodeScanner.getLatency().getMillis()), jamonWriter);
      jamonWriter.write("\">\n                    <i class=\"success fa fa-check\"></i> ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepHostsScanReady", nodeScanner.getLatency().getMillis())), jamonWriter);
      jamonWriter.write("\n                </span>\n            ");
    }
 else {
      jamonWriter.write("\n                <span data-sort-numeric=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(Integer.MAX_VALUE), jamonWriter);
      jamonWriter.write("\">\n                    <i class=\"warn fa fa-warning\"></i> ");
      // For failed scans the scanner's display state text is shown instead of a latency message.
      Escaping.HTML.write(StandardEmitter.valueOf(nodeScanner.getDisplayState()), jamonWriter);
      jamonWriter.write("\n                </span>\n            ");
    }
      jamonWriter.write("\n        </td>\n    </tr>\n");
    }
    jamonWriter.write("\n");
  }

 }
