/*
 * Renders the host discovery step of the express wizard as HTML inside the layout supplied by
 * WizardBaseImpl. The parent handles the page frame and calls back into child_render_4 for the
 * step body and __jamon_innerUnit__title for the title. The body has four parts in a fixed order:
 * a hostname entry form, a hidden selection form that posts to the ssh step, a hidden help dialog,
 * and a script block that starts the page module with the scan URLs and the host limit. Template
 * arguments reach this class only through the ImplData passed to the constructor and held by the
 * parent.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ExpressWizardHostsImpl
  extends WizardBaseImpl
  implements ExpressWizardHosts.Intf
{
  /**
   * Hands the data to the parent's version so the parent's optional defaults are filled in. It
   * then returns the same object so the call can sit inside the super(...) argument.
   */
  protected static ExpressWizardHosts.ImplData __jamon_setOptionalArguments(ExpressWizardHosts.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ExpressWizardHostsImpl(TemplateManager p_templateManager, ExpressWizardHosts.ImplData p_implData)
  {
    // Java requires super(...) to come first, so the defaults are applied inside its argument.
    // That way the parent constructor already sees a fully filled ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * Writes the body of this step into the parent layout. Nearly all of the output is fixed text;
   * only the localized heading, the help boilerplate, the four script settings and the host limit
   * vary.
   */
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h1>");
    // The heading comes from the localized message key and is HTML-escaped, so any markup
    // characters in a translation show as text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepHostsDesc")), jamonWriter);
    // The entry form's action is "#", so this markup names no server endpoint for it. The abort
    // button, the spinner with its progress bar, and the later selection form all start with the
    // hidden class, and only the find button shows at first.
    jamonWriter.write("</h1>\n\n<form id=\"hostnameEntryForm\" action=\"#\" method=POST>\n    <p>Enter a list of hostnames and/or IP addresses. Use <a href=\"#\" id=\"hostPatternHelpLink\">patterns</a> to enter alphanumeric ranges.</p>\n    <div>\n        <textarea name=\"hostnames\" style=\"width: 100%; height: 80px; resize: none; padding: 2px 3px; -webkit-box-sizing: border-box;\" name=\"hosts\"></textarea>\n        <div style=\"padding: 6px 0\">\n            <div class=\"ScanStatus\">\n                <div class=\"buttonContainer\">\n                    <input id=\"findHostsButton\" type=submit value=\"Find Hosts\" />\n                    <input id=\"abortButton\" type=submit value=\"Abort Scan\" class=\"hidden\" />\n                </div>\n                <div id=\"activeScanStatus\" class=\"hidden\">\n                    <div class=\"message\">\n                        <span class=\"IconSpinnerLightBlueBg16x16\"></span>\n                        Scanning...\n                    </div>\n                    <div class=\"progressContainer\">\n                        <div class=\"ProgressBar\">\n                            <div id=\"overallProgress\" class=\"progress\" style=\"width: 0%\"></div>\n                        </div>\n                    </div>\n                </div>\n            </div>\n            <span id=\"scanResultSummary\"></span>\n        </div>\n    </div>\n</form>\n\n<form id=\"hostSelectionForm\" class=\"hidden\" action=\"");
    // The selection form posts to the ssh step. Its checkboxes are named hostnames, matching the
    // rows ExpressWizardHostsScannedImpl writes: checkbox, query, hostname, IP and result.
    Escaping.HTML.write(StandardEmitter.valueOf("/cmf/express-wizard/ssh"), jamonWriter);
    // The table options give five parsers, one per header column. The last two are numeric and
    // read data-sort-numeric attributes, so a failed row's Integer.MAX_VALUE key sorts after every
    // measured latency. The selectAll box sets the checked state of column 0 only. The help table
    // shows bracket ranges: [07-10] keeps the zero padding, giving host07 to host10.
    jamonWriter.write("\" method=POST>\n    <div class=\"tableContainer\" style=\"top: 180px;\">       \n        <table id=\"scannedHosts\" class=\"config\" data-filters=\"HtmlTable\" data-htmltable-options=\"\n            'sortable':true,\n            'parsers': ['string','string', 'string', 'dataSortNumeric', 'dataSortNumeric'],\n            'sortOnStartup':true\n        \">\n            <thead>\n                <tr>\n                    <th class=\"table-th-nosort\" width=\"5%\">\n                        <input id=\"selectAll\" type=checkbox onchange=\"setCheckedStateForTableColumn(this, 0, checked)\" onclick=\"onchange.call(this)\" /></th>\n                    <th width=\"22%\" class=\"defaultSort\">Expanded Query</th>\n                    <th width=\"22%\">Hostname (FQDN)</th>\n                    <th width=\"16%\">IP Address</th>\n                    <th width=\"35%\">Result</th>\n                </tr>\n            </thead>\n            <tbody id=\"scanResults\"></tbody>\n        </table>\n    </div>\n\n    <div class=\"buttons\">\n        <div class=\"floatRight\">\n            <input type=submit name=\"submit\" value=\"Continue\" />\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\" dojoType=\"dijit.Dialog\" title=\"Help\" autofocus=\"false\">\n        <div class=\"HelpDialogContents\">\n        <div class=\"Traditional\">\n            <p>To enable SCM to automatically discover your cluster hosts where you want to install CDH3, enter the cluster hostnames or IP addresses and click <strong>Find Hosts.</strong> You can also specify hostname and IP address ranges:</p>\n            <table class=\"config\">\n                <tr>\n                    <th>Enter This Range</th>\n                    <th>To Find These Hosts</th>\n                </tr>\n                <tr>\n                    <td>10.1.1.[1-4]</td>\n                    <td class=\"wrap\">10.1.1.1, 10.1.1.2, 10.1.1.3, 10.1.1.4</td>\n                </tr>\n                <tr>\n                    <td>host[1-3].network.com</td>\n                    <td class=\"wrap\">host1.network.com, host2.network.com, host3.network.com</td>\n                </tr>\n                <tr>\n                    <td>host[07-10].network.com</td>\n                    <td class=\"wrap\">host07.network.com, host08.network.com, host09.network.com, host10.network.com</td>\n                </tr>\n            </table>\n            \n            <p>You can specify multiple addresses and address ranges by separating them by commas, semicolons, tabs, or blank spaces, or by placing them on separate lines. Use this technique to make more specific searches instead of searching overly wide ranges.</p>\n            <p>SCM scans hosts by checking to see if they have SSH port 22 open. The scan results will include all addresses scanned, but only scans that reach hosts running SSH will be selected for inclusion in your cluster by default.</p>\n            <p><b>Note:</b> If you don't know the IP addresses of all of the hosts, you can enter an address range that spans over unused addresses. However, keep in mind that wider ranges will require more time to scan.</p>\n            <p>You may abort any actively running scan by clicking <strong>Abort Scan.</strong> To find additional hosts after scanning completes, add or modify the hostname or IP address ranges and click <strong>Find Hosts</strong> again.</p>\n            \n            ");
    // The shared help text comes from an inner unit of the parent chain. It is placed after this
    // step's own help paragraphs and before the dialog's closing divs.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    // The page module is loaded and then called with a settings object. Each URL below is written
    // between double quotes in the script.
    jamonWriter.write("\n        </div>\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\ndojo.require('cloudera.cmf.page.ExpressWizardHosts');\ncloudera.cmf.page.ExpressWizardHosts({\n    scanHostsURL: \"");
    Escaping.HTML.write(StandardEmitter.valueOf("/cmf/express-wizard/scanhosts.json"), jamonWriter);
    jamonWriter.write("\",\n    abortHostScanURL: \"");
    Escaping.HTML.write(StandardEmitter.valueOf("/cmf/express-wizard/aborthostscan.json"), jamonWriter);
    jamonWriter.write("\",\n    hostScanResultsURL: \"");
    Escaping.HTML.write(StandardEmitter.valueOf("/cmf/express-wizard/hostscanresults"), jamonWriter);
    jamonWriter.write("\",\n    maxHostCount: ");
    // The host limit is written without quotes, so the script receives it as a number. HTML
    // escaping leaves the digits of an int unchanged.
    Escaping.HTML.write(StandardEmitter.valueOf(ProductState.getMaxInstanceCount()), jamonWriter);
    jamonWriter.write("\n});\n</script>\n");
  }
  
  /**
   * Supplies the page title to the parent layout: the localized title text, escaped, followed by a
   * newline.
   */
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepHostsTitle")), jamonWriter);
    jamonWriter.write("\n");
  }
}
