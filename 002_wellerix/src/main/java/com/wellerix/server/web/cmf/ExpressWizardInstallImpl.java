/*
 * Renders the install step of the express setup wizard as HTML: a headline, an overall progress
 * counter, a sortable table with one row per configurator in the request, Abort/Back/Continue
 * controls, hidden dialogs and a script block that starts the client-side page. The constructor
 * caches the request from the impl data, and the body renderer reads it three times: for the rows,
 * for the Back link's query string and for the script's configuration. Each row's element ids are
 * built from the configurator's map key, so a key of 7 gives "configurator7",
 * "configurator7.progress" and "configurator7.status" for the script to target. Every row starts
 * at 0% with status "Starting..." and its retry link hidden.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeConfigurator;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.web.cmf.include.IPAddressFormatter;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ExpressWizardInstallImpl
  extends WizardBaseImpl
  implements ExpressWizardInstall.Intf
{

  /**
   * Runs before the superclass constructor. It applies WizardBaseImpl's defaults for optional
   * arguments, adds none of its own, and returns the same object so it can be called inline inside
   * super(...).
   */
  protected static ExpressWizardInstall.ImplData __jamon_setOptionalArguments(ExpressWizardInstall.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ExpressWizardInstallImpl(TemplateManager p_templateManager, ExpressWizardInstall.ImplData p_implData)
  {
    // The impl data passes through __jamon_setOptionalArguments inside the super call, so defaults
    // are filled before the base constructor reads them. The request is cached afterwards for
    // child_render_4.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    req = p_implData.getReq();
  }

  /**
   * Writes the page body in document order. The table rows and the Back URL come from the same
   * configurator map, and the script's configuratorCount matches the number of rows written.
   */
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h1 id=\"installHeadline\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepInstallDesc") ), jamonWriter);
    // The counter starts at 0 and the total is the map size, so three configurators render "0 of 3
    // host(s) completed successfully."
    jamonWriter.write("</h1>\n\n<div class=\"Paragraph\">\n    <div class=\"ProgressBar\">\n        <div id=\"overallProgress\" class=\"progress\" style=\"width: 0%\"></div>\n    </div>\n    <span id=\"successfulCount\">0</span> of ");
    Escaping.HTML.write(StandardEmitter.valueOf( req.getConfigurators().size() ), jamonWriter);
    // The four parsers line up with the four columns. The progress and status cells below carry
    // data-sort-numeric="0" and data-sort-string="Starting..." as their initial sort keys.
    jamonWriter.write(" host(s) completed successfully.\n</div>\n\n<div class=\"tableContainer\" style=\"top: 80px;\">\n    <table id=\"installProgress\" class=\"InstallProgress config\" data-filters=\"HtmlTable\" data-htmltable-options=\"\n        'sortable':true,\n        'selectable':true,\n        'parsers':['string','dataSortNumeric', 'dataSortNumeric', 'dataSortString'],\n        'sortOnStartup':true\n    \">\n        <thead>\n            <tr>\n                <th class='defaultSort' width=\"25%\">Hostname</th>\n                <th width=\"15%\">IP Address</th>\n                <th width=\"15%\">Progress</th>\n                <th width=\"45%\">Status</th>\n            </tr>\n        </thead>\n        <tbody>\n            ");
    // Rows follow the map's own iteration order. An empty map leaves tbody empty and shows "0 of
    // 0".
    for (Map.Entry<Integer, NodeConfigurator> entry : req.getConfigurators().entrySet()) {
      jamonWriter.write("\n            ");
 // Unboxes the Integer key, which throws NullPointerException if the key is null. The id becomes
 // the suffix of every element id in the row, for example "configurator12.statusSpan".
 int id = entry.getKey();
      NodeConfigurator configurator = entry.getValue();
      jamonWriter.write("<tr id=\"configurator");
      Escaping.HTML.write(StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write("\">\n                    <td id=\"configurator");
      Escaping.HTML.write(StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write(".hostname\">");
      // The hostname is HTML-escaped like every other dynamic value in this page.
      Escaping.HTML.write(StandardEmitter.valueOf( configurator.getHostname() ), jamonWriter);
      jamonWriter.write("</td>\n                    <td>");
 // The IP cell is rendered by the IPAddressFormatter template, which shares this template manager.
 // It uses renderNoFlush so the writer is not flushed partway through the page.
 IPAddressFormatter _jamon0line42genIPAddressFormatter = new IPAddressFormatter(getTemplateManager()); _jamon0line42genIPAddressFormatter.renderNoFlush(jamonWriter, configurator.getAddress()); 
      jamonWriter.write("\n                    <td>\n                        <span id=\"configurator");
      Escaping.HTML.write(StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write(".progressSpan\" data-sort-numeric=\"0\">\n                            <div id=\"configurator");
      Escaping.HTML.write(StandardEmitter.valueOf( id ), jamonWriter);
      // The bar starts at 0% width and the wrapping span's numeric sort key starts at 0.
      jamonWriter.write(".progress\" class=\"ProgressBar small\">\n                                <div class=\"progress\" style=\"width: 0%\"></div>\n                            </div>\n                        </span>\n                    </td>\n                    <td>\n                        <div class=\"floatRight\">\n                            <span id=\"configurator");
      Escaping.HTML.write(StandardEmitter.valueOf( id ), jamonWriter);
      // Starts with the hidden class; the Retry link appears only once that class is removed.
      jamonWriter.write(".retryLinkContainer\" class=\"hidden\">\n                                <a href=\"#\" class=\"retryLink\">Retry</a> |\n                            </span>\n                            <a href=\"#\" class=\"installDetailsLink\">Details</a>\n                        </div>\n                        <span id=\"configurator");
      Escaping.HTML.write(StandardEmitter.valueOf( id ), jamonWriter);
      // The status cell starts with a spinner icon and the text "Starting...", which is also its
      // initial sort key.
      jamonWriter.write(".statusSpan\" data-sort-string=\"Starting...\">\n                            <span id=\"configurator");
      Escaping.HTML.write(StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write(".statusIcon\" class=\"IconSpinner16x16\"></span>\n                            <span id=\"configurator");
      Escaping.HTML.write(StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write(".status\" class=\"InstallStatus\">Starting...</span>\n                        </span>\n                    </td>\n                </tr>\n            ");
    }
    jamonWriter.write("\n        </tbody>\n    </table>\n</div>\n\n<div class=\"buttons\">\n    <div class=\"floatRight\">\n        ");
 // Builds the Back link to the SSH step with one hostnames parameter per configurator. The first
 // parameter is prefixed with "?" and each later one with "&". For hosts "a" and "b" the query is
 // "?hostnames=a&hostnames=b".
 StringBuilder sb = new StringBuilder("/cmf/express-wizard/ssh"); 
      String sep = "?";
      for (Map.Entry<Integer, NodeConfigurator> entry : req.getConfigurators().entrySet()) {
        NodeConfigurator configurator = entry.getValue();
        sb.append(sep)
          .append("hostnames=")
          .append(URLEncoder.encode(configurator.getHostname(), "UTF8"));
        sep = "&";
      }
    jamonWriter.write("<form id=\"abortForm\">\n            <input id=\"abortButton\" type=submit name=\"submit\" value=\"Abort Installation\" />\n        </form>\n        <form id=\"continueForm\" action=\"");
    Escaping.HTML.write(StandardEmitter.valueOf( "/cmf/express-wizard/services" ), jamonWriter);
    jamonWriter.write("\" method=GET>\n            <a href=\"#\" id=\"backButton\" class=\"back button hidden\" tabIndex=\"-1\" href=\"");
    // The finished URL is also HTML-escaped because it sits inside an attribute, so "&" becomes
    // "&amp;" in markup and is decoded back by the browser.
    Escaping.HTML.write(StandardEmitter.valueOf( sb.toString() ), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.back") ), jamonWriter);
    // The dialogs sit inside a hidden container. The incomplete-install dialog points back to the
    // hosts step so the user can restart with other settings.
    jamonWriter.write("</a>\n            <input id=\"continueButton\" class=\"hidden\" type=submit name=\"submit\" value=\"Continue\" />\n        </form>\n    </div>\n    <div id=\"errorSummary\" class=\"errorMessage hidden\">\n        <strong>\n            <span class=\"IconError16x16 nudgeDown\"></span>\n            Uninstalled on <span id=\"failedCount\"></span> host(s) after install failure. &nbsp;\n            <a href=\"#\" id=\"retryAllLink\">Retry Failed Hosts</a>\n        </strong>\n    </div>\n</div>\n\n<div class=\"hidden\">\n    <div id=\"installDetailsDialog\" dojoType=\"dijit.Dialog\" title=\"Install Details\" autofocus=\"false\">\n        <div class=\"DialogPadding\">\n            <div id=\"installDetailsDialogContents\" class=\"InstallDetailsDialogContents\">\n                <h2 class=\"InstallDetailsState\">Loading details...</h2>\n                <div class=\"log\"></div>\n            </div>\n        </div>\n    </div>\n    \n    <div id=\"installIncompleteDialog\" dojoType=\"dijit.Dialog\" title=\"Installation Incomplete\" autofocus=\"false\">\n        <div class=\"DialogPadding\">\n            <div class=\"InstallIncompleteDialogContents\">\n                <h2 class=\"InstallDetailsState\">Installation did not complete on any hosts.</h2>\n                <p>\n                    To retry installation, close this box and click <strong>Retry Failed Hosts.</strong>\n                </p>\n                <p>\n                    If you need to change settings (hosts or SSH credentials), <a href=\"");
    Escaping.HTML.write(StandardEmitter.valueOf( "/cmf/express-wizard/hosts" ), jamonWriter);
    jamonWriter.write("\">click here to start from the beginning</a>.\n                </p>\n                ");
    // The shared help boilerplate inner unit is written here and again in the help dialog, so both
    // dialogs carry the same text.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n                <p>\n                    To get technical support from Examplesoft, go to: <a target=\"_blank\" href=\"http://www.examplesoft.example/support\">www.examplesoft.example/support</a>\n                </p>\n            </div>\n        </div>\n    </div>\n    \n    <div id=\"helpDialog\" class=\"HelpDialog\" dojoType=\"dijit.Dialog\" title=\"Help\" autofocus=\"false\">\n        <div class=\"HelpDialogContents\">\n            <div class=\"Traditional\">\n                <p>The SCM Express wizard uses SSH to access the cluster hosts and follows a sequence of steps to download and install CDH3 and the SCM Agent. The wizard configures package repositories, installs the JRE, CDH3, and the SCM Agent as necessary, and then starts the SCM Agent. The wizard runs a maximum of 10 installations in parallel to avoid excessive network load. The status of installation on each host is displayed in the following screen. You can also click the <strong>Details</strong> link for individual hosts to view information about the installation. If installation fails on any hosts, you may click <strong>Retry</strong> to try again. When the installation is completed on all hosts, click <strong>Continue.</strong></p>\n                <p>\n                    If you need to change settings (hosts or SSH credentials), <a href=\"");
    Escaping.HTML.write(StandardEmitter.valueOf( "/cmf/express-wizard/hosts" ), jamonWriter);
    jamonWriter.write("\">click here to start from the beginning</a>.\n                </p>\n                ");
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\ndojo.require('cloudera.cmf.page.ExpressWizardInstall');\ncloudera.cmf.page.ExpressWizardInstall({\n    requestId: ");
    // requestId and configuratorCount are written unquoted, so they reach the script as numeric
    // literals. The URLs and the error message are written inside quotes.
    Escaping.HTML.write(StandardEmitter.valueOf( req.getId() ), jamonWriter);
    jamonWriter.write(",\n    configuratorCount: ");
    Escaping.HTML.write(StandardEmitter.valueOf( req.getConfigurators().size() ), jamonWriter);
    jamonWriter.write(",\n    installProgressDataURL: \"");
    Escaping.HTML.write(StandardEmitter.valueOf( "/cmf/express-wizard/installprogressdata.json" ), jamonWriter);
    jamonWriter.write("\",\n    installDetailsURL: \"");
    Escaping.HTML.write(StandardEmitter.valueOf( "/cmf/express-wizard/installdetails/" ), jamonWriter);
    jamonWriter.write("\",\n    retryURL: \"");
    Escaping.HTML.write(StandardEmitter.valueOf( "/cmf/express-wizard/installretry.json" ), jamonWriter);
    jamonWriter.write("\",\n    abortURL: \"");
    Escaping.HTML.write(StandardEmitter.valueOf( "/cmf/express-wizard/installabort.json" ), jamonWriter);
    jamonWriter.write("\",\n    errorOccurred: \"");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.node.error_occurred") ), jamonWriter);
    jamonWriter.write("\"\n});\n</script>\n");
  }

  /**
   * Supplies the localized step title, HTML-escaped, as the title inner unit.
   */
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepInstallTitle") ), jamonWriter);
  }

        /**
         * Assigned once in the constructor. It holds the configurators that drive the rows, the
         * Back URL and the script's count, plus the id passed to the script.
         */
        private final NodeConfiguratorService.Request req;
      }
