/*
 * Writes the body of the database-connection-test page: a POST form holding the included
 * DbTestConnView, hidden inputs that carry earlier wizard choices forward, a toolbar with a back
 * button and test buttons, and a hidden help dialog. The constructor first fills defaults for
 * optional arguments that were never set, then copies every argument from ImplData into final
 * fields. child_render_3, which overrides a hook of WizardBaseImpl, reads only those fields, so
 * changing the ImplData after construction has no effect on the output.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.web.cmf.include.DbTestConnButtons;
import com.wellerix.server.web.cmf.include.DbTestConnView;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Page for testing database connections.
 */
public class ExpressWizardDbTestConnViewImpl extends com.wellerix.server.web.cmf.WizardBaseImpl implements com.wellerix.server.web.cmf.ExpressWizardDbTestConnView.Intf
{


/**
 * Gives each optional argument that was never set its default: null for the strings and lists,
 * false for addNavigatorRole. A value that was set, even to null, is left alone. The setters also
 * set the flags, so a second call changes nothing. It then defers to the base class for its own
 * optional arguments and returns the same object, so it can run inside the super(...) argument.
 */
protected static ExpressWizardDbTestConnView.ImplData __jamon_setOptionalArguments(ExpressWizardDbTestConnView.ImplData p_implData)
{
  if(! p_implData.getPkgName__IsNotDefault())
  {
    p_implData.setPkgName(null);
  }
  if(! p_implData.getSelectedServiceTypes__IsNotDefault())
  {
    p_implData.setSelectedServiceTypes(null);
  }
  if(! p_implData.getAssignments__IsNotDefault())
  {
    p_implData.setAssignments(null);
  }
  if(! p_implData.getAddNavigatorRole__IsNotDefault())
  {
    p_implData.setAddNavigatorRole(false);
  }
  com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
  return p_implData;
}
  public ExpressWizardDbTestConnViewImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.ExpressWizardDbTestConnView.ImplData p_implData)
  {
    // Defaults are applied inside the super call because Java requires super to come first; the
    // copies below therefore already see the defaulted values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configLocator2DbTestConnInfo = p_implData.getConfigLocator2DbTestConnInfo();
    useEmbeddedDb = p_implData.getUseEmbeddedDb();
    cluster = p_implData.getCluster();
    configLocator2DbTypes = p_implData.getConfigLocator2DbTypes();
    pkgName = p_implData.getPkgName();
    selectedServiceTypes = p_implData.getSelectedServiceTypes();
    assignments = p_implData.getAssignments();
    addNavigatorRole = p_implData.getAddNavigatorRole();
  }

  private final java.util.Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo;
  private final boolean useEmbeddedDb;
  private final DbCluster cluster;
  private final com.google.common.collect.Multimap<ConfigLocator,DbType> configLocator2DbTypes;
  private final String pkgName;
  private final java.util.List<String> selectedServiceTypes;
  private final java.util.List<String> assignments;
  private final boolean addNavigatorRole;
  @Override
    protected void child_render_3(Writer jamonWriter) throws IOException
  {
    // An empty action submits the form back to the page's own URL.
    jamonWriter.write("<form id=\"mainForm\" action=\"\" method=\"POST\" class=\"form-horizontal\">\n\n    ");
    DbTestConnView __jamon__var_472 = new DbTestConnView(getTemplateManager());
    // The included view receives the connection info, the embedded-database flag and the database
    // types, but not the cluster.
    __jamon__var_472.renderNoFlush(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, configLocator2DbTypes);
    jamonWriter.write("\n\n    ");
    // A null package name, which is the default, emits no input at all, not an empty value; a
    // non-null name is HTML-escaped.
    if (pkgName != null) {
      jamonWriter.write("\n        <input type=hidden name=\"package\" value=\"");
      Escaping.HTML.write(StandardEmitter.valueOf( pkgName), jamonWriter);
      jamonWriter.write("\" />\n    ");
    } 
    jamonWriter.write("\n\n    ");
    // Writes one hidden serviceType input per entry, so ["a", "b"] submits serviceType twice; an
    // empty list writes no inputs.
    if (selectedServiceTypes != null) {
      jamonWriter.write("\n        ");
      for (String serviceType : selectedServiceTypes) {
        jamonWriter.write("\n            <input type=\"hidden\" name =\"serviceType\" value=\"");
        Escaping.HTML.write(StandardEmitter.valueOf( serviceType), jamonWriter);
        jamonWriter.write("\" />\n        ");
      } 
      jamonWriter.write("\n    ");
    } 
    jamonWriter.write("\n\n    ");
    // Same pattern as service types: one hidden assignments input per list entry, and none when
    // the list is null.
    if (assignments != null) {
      jamonWriter.write("\n        ");
      for (String assignment : assignments) {
        jamonWriter.write("\n            <input type=\"hidden\" name=\"assignments\" value=\"");
        Escaping.HTML.write(StandardEmitter.valueOf( assignment), jamonWriter);
        jamonWriter.write("\" />\n        ");
      } 
      jamonWriter.write("\n    ");
    } 
    jamonWriter.write("\n\n    ");
    // cluster is required and is dereferenced here; clusterId is written only when the cluster
    // already has an id.
    if (cluster.getId() != null) {
      jamonWriter.write("\n        <input type=\"hidden\" name=\"clusterId\" value=\"");
      Escaping.HTML.write(StandardEmitter.valueOf( cluster.getId()), jamonWriter);
      jamonWriter.write("\" />\n    ");
    } 
    // Always written, as the text "true" or "false", so the next request receives the flag whether
    // or not it was set.
    jamonWriter.write("\n\n    <input type=\"hidden\" name=\"addNavigatorRole\" value=\"");
    Escaping.HTML.write(StandardEmitter.valueOf( addNavigatorRole), jamonWriter);
    jamonWriter.write("\" />\n\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
    // The back button goes in the left half of the toolbar and the connection-test buttons go in
    // the right half.
    __jamon_innerUnit__renderBackButton(jamonWriter);
    jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    ");
    DbTestConnButtons __jamon__var_473 = new DbTestConnButtons(getTemplateManager());
    __jamon__var_473.renderNoFlush(jamonWriter);
    jamonWriter.write("\n                </div>\n            </div>\n        </div>\n    </div>\n\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            <p>");
    // The five help messages are written with Escaping.NONE, so any markup in the localized text
    // reaches the page unchanged.
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp1")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp2")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp3")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp4")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp5")), jamonWriter);
    jamonWriter.write("</p>\n            ");
    // Shared wizard help text follows the five page-specific paragraphs inside the same dialog.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n");
  }
}
