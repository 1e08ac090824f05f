/*
 * Jamon implementation that writes the express wizard's accept-changes form. The constructor
 * copies the seven template-specific arguments from ImplData into final fields after the base
 * class has applied its optional defaults. child_render_4 then writes a form that posts to
 * "autoconfig". The form holds an include of the accept-changes table, hidden inputs that carry
 * the wizard's choices to the next request, a back button and a continue button.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class ExpressWizardAcceptChangesImpl
  extends AcceptChangesBaseImpl
  implements ExpressWizardAcceptChanges.Intf
{

  /**
   * Adds no optional defaults of its own; only the base template's defaults are applied, and the
   * same ImplData is returned.
   */
  protected static ExpressWizardAcceptChanges.ImplData __jamon_setOptionalArguments(final ExpressWizardAcceptChanges.ImplData p_implData)
  {
    AcceptChangesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ExpressWizardAcceptChangesImpl(org.jamon.TemplateManager p_templateManager, ExpressWizardAcceptChanges.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the base constructor sees complete data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    displayAcc = p_implData.getDisplayAcc();
    pkgName = p_implData.getPkgName();
    addNavigatorRole = p_implData.getAddNavigatorRole();
    selectedServiceTypes = p_implData.getSelectedServiceTypes();
    assignments = p_implData.getAssignments();
    cluster = p_implData.getCluster();
    configWidgetManager = p_implData.getConfigWidgetManager();
  }

  /**
   * Writes this template's part of the base page. The hidden inputs are package, clusterId, one
   * serviceType per selected type, addNavigatorRole, and one assignments entry per assignment.
   */
  @Override
  protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form class=\"cmfConfig\" action=\"");
    org.jamon.escaping.Escaping.HTML.write((org.jamon.emit.StandardEmitter.valueOf( "autoconfig" )), jamonWriter);
    jamonWriter.write("\" method=POST>\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1>");
    org.jamon.escaping.Escaping.HTML.write((org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepAcceptChangesDesc") )), jamonWriter);
    jamonWriter.write("</h1>\n            ");
    {
      // The table gets the error map and the global errors, which are not declared in this class,
      // along with the collection to display and the widget manager.
      com.wellerix.server.web.cmf.include.AcceptChangesTable _jamon_include_renderer = new com.wellerix.server.web.cmf.include.AcceptChangesTable(getTemplateManager());
      _jamon_include_renderer.setAutoConfigNamesToErrors(autoConfigNamesToErrors);
      _jamon_include_renderer.renderNoFlush(jamonWriter, displayAcc, configWidgetManager, globalErrors);
    }
    jamonWriter.write("\n            <input type=hidden name=\"package\" value=\"");
    org.jamon.escaping.Escaping.HTML.write((org.jamon.emit.StandardEmitter.valueOf( pkgName )), jamonWriter);
    jamonWriter.write("\" />\n            <input type=hidden name=\"clusterId\" value=\"");
    // Requires a non-null cluster; its id goes into the form as clusterId.
    org.jamon.escaping.Escaping.HTML.write((org.jamon.emit.StandardEmitter.valueOf( cluster.getId() )), jamonWriter);
    jamonWriter.write("\" />\n            ");
    // Requires a non-null list. An empty list writes no serviceType inputs; a list of two types
    // writes two inputs with the same name.
    for(String serviceType : selectedServiceTypes) {
      jamonWriter.write("\n                <input type=\"hidden\" name =\"serviceType\" value=\"");
      org.jamon.escaping.Escaping.HTML.write((org.jamon.emit.StandardEmitter.valueOf( serviceType )), jamonWriter);
      jamonWriter.write("\" />\n            ");
    }
    jamonWriter.write("\n\n            <input type=hidden name=\"addNavigatorRole\" value=\"");
    // Written as "true" or "false".
    org.jamon.escaping.Escaping.HTML.write((org.jamon.emit.StandardEmitter.valueOf( addNavigatorRole )), jamonWriter);
    jamonWriter.write("\" />\n\n            ");
    // Unlike the service types, a null assignments list is allowed and simply writes no
    // assignments inputs.
    if (assignments != null) { 
    jamonWriter.write("\n                ");
    for(String assignment : assignments) {
      jamonWriter.write("\n                    <input type=\"hidden\" name=\"assignments\" value=\"");
      // Assignment values use STRICT_HTML escaping, where the other values on this page use HTML.
      org.jamon.escaping.Escaping.STRICT_HTML.write((org.jamon.emit.StandardEmitter.valueOf( assignment )), jamonWriter);
      jamonWriter.write("\" />\n                ");
    }
    jamonWriter.write("\n            ");
    }
    jamonWriter.write("\n        </div>\n    </div>\n\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
    __jamon_innerUnit__renderBackButton(jamonWriter);
    // The submit button posts submit=accept, and the data attribute marks it to be disabled after
    // its first click.
    jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    <button data-disable-after-click-once=\"true\" class=\"btn btn-primary\" type=\"submit\" name=\"submit\" value=\"accept\">");
    org.jamon.escaping.Escaping.HTML.write((org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue") )), jamonWriter);
    jamonWriter.write("</button>\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n");
  }

  /**
   * Final fields, each set once in the constructor from ImplData.
   */
  private final AutoConfigCollection displayAcc;
  private final String pkgName;
  private final boolean addNavigatorRole;
  private final List<String> selectedServiceTypes;
  private final List<String> assignments;
  private final DbCluster cluster;
  private final ConfigWidgetManager configWidgetManager;
}
