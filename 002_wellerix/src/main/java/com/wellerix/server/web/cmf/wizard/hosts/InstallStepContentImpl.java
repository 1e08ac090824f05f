/*
 * Writes the install step's HTML. When a request is present, it emits an overall progress bar,
 * summary alerts with bulk retry and rollback buttons, and a table with one row per entry of the
 * request's sorted configurator map. It then writes a script that creates a client-side page
 * object with the configurator count, the install progress, data, details, retry, rollback and
 * abort URLs, an error text and the request id. Row element ids all follow one pattern built from
 * each entry's key. Without a request, it writes a full progress bar, a completion message and a
 * script that publishes a hostInstallCompleted event.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.cmf.node.NodeConfigurator;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.IPAddressFormatter;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class InstallStepContentImpl extends AbstractTemplateImpl implements InstallStepContent.Intf
{
  /**
   * This template has no optional arguments to fill, so the data is returned unchanged.
   */
  protected static InstallStepContent.ImplData __jamon_setOptionalArguments(InstallStepContent.ImplData p_implData)
  {
    return p_implData;
  }

  public InstallStepContentImpl(TemplateManager p_templateManager, InstallStepContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.req = p_implData.getReq();
    this.mode = p_implData.getMode();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // req alone decides between the two layouts; a null request produces the finished view in the
    // else branch.
    if (this.req != null)
    {
      // The overall bar starts at 0% width here, while the null-request branch writes it at 100%.
      jamonWriter.write("\n<div class=\"progress\">\n    <div id=\"overallProgress\" class=\"progress-bar bar\" style=\"width: 0%\"></div>\n</div>\n<p>");

      // The translated text receives two arguments: the literal name successfulCount and the
      // number of configurators in the request. With 3 configurators, that is "successfulCount"
      // and 3.
      Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallCompleted", new Object[] { "successfulCount", Integer.valueOf(this.req.getConfigurators().size()) })), jamonWriter);

      jamonWriter.write("\n<button class=\"btn btn-default\" id=\"abortButton\">");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.abortInstallation")), jamonWriter);

      // Both summary alerts start hidden. Their texts receive only a literal name, failedCount or
      // failedWaitingCount, as their argument.
      jamonWriter.write("</button>\n</p>\n\n<div class=\"tableContainer\">\n    <div class=\"failedSummary alert alert-info hidden\">\n        <strong>\n            <i class=\"text-muted fa fa-info-circle\"></i>\n            ");

      Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallUninstalled", new Object[] { "failedCount" })), jamonWriter);

      jamonWriter.write("\n            <button class=\"btn btn-default\" id=\"retryAllButton\">");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallRetryAll")), jamonWriter);

      jamonWriter.write("</button>\n        </strong>\n    </div>\n    <div class=\"failedWaitingSummary alert alert-danger hidden\">\n        <strong>\n            <i class=\"error fa fa-exclamation-circle\"></i>\n            ");

      Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallFailed", new Object[] { "failedWaitingCount" })), jamonWriter);

      jamonWriter.write("\n            <button class=\"btn btn-default\" id=\"rollbackAllButton\">");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallRollbackAll")), jamonWriter);

      jamonWriter.write("</button>\n            <button class=\"btn btn-default\" id=\"rollbackAndRetryAllButton\">");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallRetryAll")), jamonWriter);

      // The column widths of 25, 15, 15 and 45 percent add up to the full table width.
      jamonWriter.write("</button>\n        </strong>\n    </div>\n    <table id=\"installProgress\" class=\"InstallProgress table table-striped\">\n        <thead>\n            <tr>\n                <th class='defaultSort' width=\"25%\">");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hostname")), jamonWriter);

      jamonWriter.write("</th>\n                <th width=\"15%\">");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ipAddress")), jamonWriter);

      jamonWriter.write("</th>\n                <th width=\"15%\">");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.progress")), jamonWriter);

      jamonWriter.write("</th>\n                <th width=\"45%\">");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);

      jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n        ");

      // Rows follow the iteration order of getSortedConfigurators. An empty map yields a table
      // header with an empty body.
      for (Map.Entry<Long, NodeConfigurator> entry : this.req.getSortedConfigurators().entrySet())
      {
        jamonWriter.write("\n        ");

        long id = entry.getKey().longValue();
        NodeConfigurator configurator = entry.getValue();

        // Every element in a row gets an id made of "configurator", the key and a suffix. For key
        // 42, these are configurator42, configurator42-hostname, configurator42-progressSpan,
        // configurator42-progress, configurator42-retryLinkContainer,
        // configurator42-rollbackLinkContainer, configurator42-statusSpan,
        // configurator42-statusIcon, configurator42-status and configurator42-failureHints.
        jamonWriter.write("<tr id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("\">\n            <td id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("-hostname\">");

        Escaping.HTML.write(StandardEmitter.valueOf(configurator.getHostname()), jamonWriter);

        jamonWriter.write("</td>\n            <td>");

        // A new IPAddressFormatter proxy is created for each row, and it writes the address into
        // the cell without flushing.
        IPAddressFormatter __jamon__var_103 = new IPAddressFormatter(getTemplateManager());
        __jamon__var_103.renderNoFlush(jamonWriter, configurator.getAddress());

        jamonWriter.write("</td>\n            <td>\n                <span id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("-progressSpan\">\n                    <div id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("-progress\" class=\"progress\">\n                        <div class=\"progress-bar bar\" style=\"width: 0%\"></div>\n                    </div>\n                </span>\n            </td>\n            <td class=\"wrap\">\n                <div class=\"floatRight\">\n                    <span id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        // The retry and uninstall links start hidden; the details link is written without the
        // hidden class.
        jamonWriter.write("-retryLinkContainer\" class=\"hidden\">\n                        <a href=\"#\" class=\"retryLink\">");

        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.retry")), jamonWriter);

        jamonWriter.write("</a> |\n                    </span>\n                    <span id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("-rollbackLinkContainer\" class=\"hidden\">\n                        <a href=\"#\" class=\"rollbackLink\">");

        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.uninstall")), jamonWriter);

        jamonWriter.write("</a> |\n                    </span>\n                    <a href=\"#\" class=\"installDetailsLink\">");

        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);

        jamonWriter.write("</a>\n                    <i class=\"popupLink\"></i>\n                </div>\n                <span id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("-statusSpan\">\n                    <span id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("-statusIcon\" class=\"cui-spinner cui-spinner-xs\"></span>\n                    <span id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("-status\" class=\"InstallStatus\">");

        // Each row's status starts as the translated starting label followed by three dots, next
        // to a spinner icon.
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.starting")), jamonWriter);

        jamonWriter.write("...</span>\n                    <span id=\"configurator");

        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);

        jamonWriter.write("-failureHints\" class=\"InstallStatus\"></span>\n                </span>\n            </td>\n        </tr>\n        ");
      }

      // configuratorCount uses getConfigurators().size(), the same figure given to the completed
      // message above, while the table rows come from getSortedConfigurators.
      jamonWriter.write("\n        </tbody>\n    </table>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddHostsWizardInstall\"\n], function(AddHostsWizardInstall) {\n    jQuery(function($) {\n        var page = new AddHostsWizardInstall({\n            configuratorCount: ");

      Escaping.HTML.write(StandardEmitter.valueOf(this.req.getConfigurators().size()), jamonWriter);

      jamonWriter.write(",\n            installProgressURL: \"");

      // The URLs and the error text sit inside JavaScript string literals, so they use JavaScript
      // escaping. The count and the request id are written as bare values with HTML escaping.
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("installprogress")), jamonWriter);

      jamonWriter.write("\",\n            installProgressDataURL: \"");

      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("installprogressdata.json")), jamonWriter);

      jamonWriter.write("\",\n            installDetailsURL: \"");

      // installdetails/ is the only path here that ends in a slash.
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("installdetails/")), jamonWriter);

      jamonWriter.write("\",\n            retryURL: \"");

      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("installretry.json")), jamonWriter);

      jamonWriter.write("\",\n            rollbackURL: \"");

      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("installrollback.json")), jamonWriter);

      jamonWriter.write("\",\n            abortURL: \"");

      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("installabort.json")), jamonWriter);

      jamonWriter.write("\",\n            errorOccurred: \"");

      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.node.error_occurred")), jamonWriter);

      jamonWriter.write("\",\n            requestId: ");

      Escaping.HTML.write(StandardEmitter.valueOf(this.req.getId()), jamonWriter);

      jamonWriter.write("\n        });\n    });\n});\n</script>\n");
    }
    else
    {
      jamonWriter.write("\n<div class=\"progress\">\n    <div id=\"overallProgress\" class=\"progress-bar bar\" style=\"width: 100%\"></div>\n</div>\n<p>");

      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.node.progress.complete")), jamonWriter);

      // The event is published with the fixed array [0, 1, 0]; this branch uses no request data at
      // all.
      jamonWriter.write("</p>\n<script type=\"text/javascript\">\nrequire([], function() {\n    jQuery.publish(\"hostInstallCompleted\", [0, 1, 0]);\n});\n</script>\n");
    }

    jamonWriter.write("\n");
  }

  private final NodeConfiguratorService.Request req;
  private final AddHostsWizardControllerBase.Mode mode;
}
