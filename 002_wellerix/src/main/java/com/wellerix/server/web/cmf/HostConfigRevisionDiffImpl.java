/*
 * Renders the body of a host's configuration revision diff page with the Jamon template library,
 * from values the constructor copies out of the ImplData. child_render_4 writes, in order: a
 * titled region, an optional warning that all hosts have changes, the diff table, a preview toggle
 * button, the ConfigRevisionDiffPreview include and a script. The warning holds a hidden form that
 * posts both revision ids. The script ties that form to the warning's link by element id, so the
 * ids in the markup and in the script must stay in step.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.cmf.include.ConfigHistoryDiffTableSection;
import com.wellerix.server.web.cmf.include.ConfigRevisionDiffPreview;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

public class HostConfigRevisionDiffImpl extends HostBaseImpl implements HostConfigRevisionDiff.Intf
{
  /**
   * Sets selectedHostTab to "configuration" only when the caller left it at its default, then lets
   * HostBaseImpl fill in its own defaults. It returns the same object so it can be used inline in
   * the super call.
   */
  protected static HostConfigRevisionDiff.ImplData __jamon_setOptionalArguments(HostConfigRevisionDiff.ImplData p_implData)
  {
    if(! p_implData.getSelectedHostTab__IsNotDefault()) {
      p_implData.setSelectedHostTab("configuration");
    }
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HostConfigRevisionDiffImpl(org.jamon.TemplateManager p_manager, HostConfigRevisionDiff.ImplData p_implData)
  {
    // Defaults are applied inside the super argument, so the base constructor already sees the
    // completed ImplData.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    timeControlModel = p_implData.getTimeControlModel();
    // This read comes after the defaults, so the field is "configuration" unless a caller set
    // another tab.
    selectedHostTab = p_implData.getSelectedHostTab();
    relevantValidations = p_implData.getRelevantValidations();
    validationsToOldConfigValues = p_implData.getValidationsToOldConfigValues();
    validationsToNewConfigValues = p_implData.getValidationsToNewConfigValues();
    oldConfigRevisionId = p_implData.getOldConfigRevisionId();
    newConfigRevisionId = p_implData.getNewConfigRevisionId();
    oldConfigsCreatedInstant = p_implData.getOldConfigsCreatedInstant();
    newConfigsCreatedInstant = p_implData.getNewConfigsCreatedInstant();
    allHostsChangesExist = p_implData.getAllHostsChangesExist();
    configWidgetManager = p_implData.getConfigWidgetManager();
  }
  
  private final DbHost host;
  private final TimeControlModel timeControlModel;
  private final String selectedHostTab;
  private final Set<Validation> relevantValidations;
  /**
   * The old and new value maps, keyed by the same Validation objects, go unchanged to
   * ConfigHistoryDiffTableSection together with relevantValidations.
   */
  private final Map<Validation,String> validationsToOldConfigValues;
  private final Map<Validation,String> validationsToNewConfigValues;
  private final Long oldConfigRevisionId;
  private final Long newConfigRevisionId;
  private final Instant oldConfigsCreatedInstant;
  private final Instant newConfigsCreatedInstant;
  /**
   * When true, the warning block and its hidden form are written above the table; otherwise
   * neither appears.
   */
  private final boolean allHostsChangesExist;
  private final ConfigWidgetManager configWidgetManager;
  
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The output order is fixed: region, warning, table, toolbar, preview, script. The script runs
    // on page ready against elements written earlier.
    jamonWriter.write("<div class=\"Region\" id=\"DiffRegion\">\n    <div class=\"RegionTitle\">\n        <h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.revisionDiff") ), jamonWriter);
    jamonWriter.write("</h2>\n    </div>\n    <div class=\"RegionContent\">\n        <div class=\"toolbar\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.selectRevisions") ), jamonWriter);
    jamonWriter.write("\n        </div>\n        ");
     if (allHostsChangesExist) { 
    jamonWriter.write("\n            <div class=\"ValidationBlock warning\">\n                <span class=\"heading\">\n                    <span class=\"icon\"></span>\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.allHostsChanges") ), jamonWriter);
    jamonWriter.write("\n                    ");
    // This message is written without escaping, so any markup in the translated text reaches the
    // page as is. Its arguments are "#" and the id that the script below binds its click handler
    // to.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.pleaseClickHereToView", "#", "allHostsConfigDiffLink") ), jamonWriter);
    jamonWriter.write("\n                </span>\n                <form method=\"POST\"\n                        action=\"");
    // The form action sits inside an attribute value and is written with STRICT_HTML escaping,
    // like the hidden input values below.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.getPathForHardwareHosts(CmfPath.Type.CONFIG_REVISIONS_DIFF) ), jamonWriter);
    // Both hidden inputs use the name "id", so the POST carries two id values: the old revision
    // first, then the new one, in document order.
    jamonWriter.write("\"\n                        id=\"allHostsChangesForm\">\n                    <input type=\"hidden\" name=\"id\" id=\"oldConfigRevisionId\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( oldConfigRevisionId), jamonWriter);
    jamonWriter.write("\" />\n                    <input type=\"hidden\" name=\"id\" id=\"newConfigRevisionId\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( newConfigRevisionId ), jamonWriter);
    jamonWriter.write("\" />\n                </form>\n            </div>\n        ");
     } 
    jamonWriter.write("\n        <table class=\"DataTable\">\n            <col class=\"rollback\">\n            <col class=\"name\">\n            <col class=\"value wrap\">\n            <col class=\"value wrap\">\n            <col class=\"description\">\n            <thead>\n                <tr>\n                    <th></th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.property") ), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.oldRevision") ), jamonWriter);
    jamonWriter.write(" (");
    // Each revision column header shows the label followed by that revision's creation time in
    // parentheses.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDateTimeMediumAndTZ(oldConfigsCreatedInstant)), jamonWriter);
    jamonWriter.write(")</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.newRevision") ), jamonWriter);
    jamonWriter.write(" (");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDateTimeMediumAndTZ(newConfigsCreatedInstant)), jamonWriter);
    jamonWriter.write(")</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.description") ), jamonWriter);
    jamonWriter.write("</th>\n                </tr>\n            </thead>\n        \n            <tbody>\n                ");
     // With no relevant validations, no diff rows are rendered. A single message row is written
     // instead.
     if (!relevantValidations.isEmpty()) { 
    jamonWriter.write("\n                    ");
     ConfigHistoryDiffTableSection configHistoryDiffTableSection = new ConfigHistoryDiffTableSection(getTemplateManager()); 
    configHistoryDiffTableSection.renderNoFlush(jamonWriter , relevantValidations, "host", validationsToOldConfigValues, validationsToNewConfigValues, configWidgetManager); 
    jamonWriter.write("\n                ");
     } else { 
    // colspan=5 matches the five col elements declared for the table, so the message spans the
    // full width.
    jamonWriter.write("\n                    <tr><td colspan=5>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noRoleInstanceChanges") ), jamonWriter);
    jamonWriter.write("</td></tr>\n                ");
     } 
    jamonWriter.write("\n            </tbody>\n        </table>\n        <div class=\"toolbar\">\n            <button class=\"btn-primary togglePreview\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previewChanges") ), jamonWriter);
    jamonWriter.write("</button>\n        </div>\n    </div>\n</div>\n\n");
     // The preview is rendered after the DiffRegion div closes and is given both the host and the
     // host's CONFIG path.
     ConfigRevisionDiffPreview configRevisionDiffPreview = new ConfigRevisionDiffPreview(getTemplateManager());
            configRevisionDiffPreview.setHost(host); 
    configRevisionDiffPreview.renderNoFlush(jamonWriter ,CmfPath.to(CmfPath.Type.CONFIG, host)); 
    // On page ready, the script creates a ConfigDiff and makes the all-hosts link submit the
    // hidden form instead of following its "#" target.
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ConfigDiff\"\n], function(ConfigDiff) {\n    jQuery(function($) {\n        var page = new ConfigDiff();\n        $('#allHostsConfigDiffLink').click(function(e) {\n            e.preventDefault();\n            $('#allHostsChangesForm').submit();\n        });\n    });\n});\n</script>\n");
  }
  
}
