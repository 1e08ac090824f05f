/*
 * Writes the HTML for the revision diff dialog. The constructor fills in default optional
 * arguments, then copies the ImplData values into final fields. The dialog base calls the pieces
 * shown here: the body in child_render_1 and the inner units title, footer and end. The body shows
 * the revision's message, date and user, then a form that posts the revision id and wraps a nested
 * ConfigRevisionDiffConfigs table. The footer offers a revert button that submits that form, and
 * the end script builds a client-side view model on the container named by the dialog id.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.ConfigRevisionDiffConfigs;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

@SuppressWarnings("all")
public class AllHostsConfigRevisionDiffImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements AllHostsConfigRevisionDiff.Intf
{
  
  /**
   * Defaults apply only to arguments the caller left unset: for example, with no id given, the id
   * becomes "allHostsConfigDiffPopup" and the class becomes "modal-wide". The base class then
   * fills in its own defaults.
   */
  protected static AllHostsConfigRevisionDiff.ImplData __jamon_setOptionalArguments(AllHostsConfigRevisionDiff.ImplData p_implData)
  {
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("allHostsConfigDiffPopup");
    }
    if (! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-wide");
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AllHostsConfigRevisionDiffImpl(org.jamon.TemplateManager p_templateManager, AllHostsConfigRevisionDiff.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so both the base constructor and the field
    // copies below see the final id and dialogClass.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    dialogClass = p_implData.getDialogClass();
    revInfo = p_implData.getRevInfo();
    configInfo = p_implData.getConfigInfo();
    configWidgetManager = p_implData.getConfigWidgetManager();
  }
  
  private final String id;
  private final String dialogClass;
  private final ConfigRevisionInfo revInfo;
  private final AllHostsDiffConfigInfo configInfo;
  private final ConfigWidgetManager configWidgetManager;
  /**
   * Dialog body. It reads revInfo and configInfo without null checks, so both must be set; only
   * dbActingUser may be null.
   */
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>\n    <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.message") ), jamonWriter);
    jamonWriter.write(":</strong>\n    ");
    // All text values go through HTML escaping, so the revision message and user name are shown
    // literally rather than parsed as markup.
    Escaping.HTML.write(StandardEmitter.valueOf( revInfo.dbConfigRevision.getMessage() ), jamonWriter);
    jamonWriter.write("\n</p>\n<p>\n    <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.date") ), jamonWriter);
    jamonWriter.write(":</strong>\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf( Humanize.humanizeDateTimeMediumAndTZ(revInfo.dbConfigRevision.getCreatedInstant()) ), jamonWriter);
    jamonWriter.write("\n</p>\n<p>\n    <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.user") ), jamonWriter);
    jamonWriter.write(":</strong>\n    ");
    // With no acting user, the user paragraph keeps its label but shows no name.
    if (revInfo.dbActingUser != null)
    {
      jamonWriter.write("\n        ");
      Escaping.HTML.write(StandardEmitter.valueOf( revInfo.dbActingUser.getName() ), jamonWriter);
      jamonWriter.write("\n    ");
    }
    // The tab's click binding passes 'popupConfigPane' to updateSelectedTab; the footer's revert
    // button is visible only while selectedTab() equals that same string, so the names must stay
    // in step.
    jamonWriter.write("\n</p>\n<hr />\n\n<ul class=\"nav nav-tabs\">\n    <li class=\"active\">\n        <a href=\"#popupConfigPane\"\n           data-toggle=\"tab\"\n           data-bind=\"click: updateSelectedTab.bind($data, 'popupConfigPane')\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configurationValues") ), jamonWriter);
    jamonWriter.write("</a>\n    </li>\n</ul>\n\n<div class=\"tab-content\">\n    <div class=\"tab-pane active\" id=\"popupConfigPane\">\n        <form id=\"revisionForm\" action=\"");
    // Attribute values (the form action and the hidden revision id) use STRICT_HTML escaping
    // because they sit inside quoted attributes.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(  CmfPath.Hosts.buildGetUrl("hosts/config/revisions") ), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n            <input type=\"hidden\" name=\"revision_id\" value=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( revInfo.dbConfigRevision.getId() ), jamonWriter);
    jamonWriter.write("\" />\n            ");
    // The nested template shares this template manager and writes straight into this writer inside
    // the form, so any inputs it emits are posted together with revision_id.
    ConfigRevisionDiffConfigs diffConfigs = new ConfigRevisionDiffConfigs(getTemplateManager());
    diffConfigs.renderNoFlush(jamonWriter, configInfo, configWidgetManager);
    jamonWriter.write("\n        </form>\n    </div>\n</div>\n\n");
    
  }
  
  
  
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.revisionDetails") ), jamonWriter);
    jamonWriter.write("</h2>\n");
  }
  
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    // The revert button appears only for an admin, and only when at least one value changed. For
    // example, if the two revisions differ in nothing, the map is empty and only the close button
    // is shown.
    if (CurrentUser.isAdmin() && (!configInfo.getValidationsToNewConfigValues().isEmpty()))
      {
      // data-form-selector names "#revisionForm", the id given to the form in the body, so
      // renaming one requires renaming the other.
      jamonWriter.write("\n        <button class=\"btn btn-primary FormSubmitLink\"\n            data-form-selector=\"#revisionForm\"\n            data-bind=\"visible: selectedTab() === 'popupConfigPane'\">");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.revertConfigurationChanges") ), jamonWriter);
      jamonWriter.write("</button>\n    ");
    }
    jamonWriter.write("\n    ");
    // Passes the close button's default class, since this template supplies none.
    __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
    jamonWriter.write("\n");
    
  }
  
  protected void __jamon_innerUnit__end(Writer jamonWriter)
    throws IOException
  {
    // The container selector is "#" followed by the dialog id; with the default id it becomes
    // "#allHostsConfigDiffPopup".
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ConfigDiff\"\n], function(ConfigDiff) {\n    jQuery(function($) {\n        var options = {\n            container: \"#");
    // JavaScript escaping is used because the id is placed inside a string literal in the script.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\"\n        };\n        var viewModel = new ConfigDiff(options);\n        viewModel.applyBindings();\n    });\n});\n</script>\n");
    
  }
  
}
