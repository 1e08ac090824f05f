/*
 * Renders the accept-changes step of the add-roles wizard as a form that posts to the service's
 * add-instances path. The constructor copies the arguments from ImplData into final fields after
 * the base applies its optional defaults. child_render_4 writes a hidden upgrade flag, a localized
 * heading and the AcceptChangesTable include, fed with the auto-config collection and the base
 * class's errors. It follows with one hidden assignment field per role/host id and a toolbar
 * holding the back and accept buttons.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.cmf.include.AcceptChangesTable;
import com.wellerix.server.web.common.I18n;

import java.util.List;

public class AddRolesWizardAcceptChangesImpl
  extends AcceptChangesBaseImpl
  implements AddRolesWizardAcceptChanges.Intf
{

  /**
   * Delegates to AcceptChangesBaseImpl so inherited optional arguments get their defaults before
   * the super constructor is handed the ImplData.
   */
  protected static AddRolesWizardAcceptChanges.ImplData __jamon_setOptionalArguments(AddRolesWizardAcceptChanges.ImplData p_implData)
  {
    AcceptChangesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  
  public AddRolesWizardAcceptChangesImpl(org.jamon.TemplateManager p_templateManager, AddRolesWizardAcceptChanges.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    displayAcc = p_implData.getDisplayAcc();
    service = p_implData.getService();
    roleTypeHostIds = p_implData.getRoleTypeHostIds();
    configWidgetManager = p_implData.getConfigWidgetManager();
    isUpgrade = p_implData.getIsUpgrade();
  }
  
  @Override
  protected void child_render_4(java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter.write("<form class=\"cmfConfig\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.ADD_INSTANCES, service)), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    <input type=\"hidden\" name=\"isUpgrade\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(isUpgrade), jamonWriter);
    jamonWriter.write("\" />\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1>");
    // The heading text uses HTML escaping, while the attribute values in this form use
    // STRICT_HTML.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepAcceptChangesDesc")), jamonWriter);
    jamonWriter.write("</h1>\n            ");
    AcceptChangesTable acceptChangesTable = new AcceptChangesTable(getTemplateManager());
    // autoConfigNamesToErrors and globalErrors are not declared in this class, so they come from
    // the base implementation. The error map must be set before renderNoFlush, because the table
    // renders at once.
    acceptChangesTable.setAutoConfigNamesToErrors(autoConfigNamesToErrors);
    acceptChangesTable.renderNoFlush(jamonWriter,displayAcc,configWidgetManager,globalErrors);
    jamonWriter.write("\n            ");
    // There is no null check here, so roleTypeHostIds must be non-null. Each id is posted again as
    // a hidden assignments value, and an empty list writes none.
    for (String roleTypeHostId : roleTypeHostIds) { 
      jamonWriter.write("\n                <input type=\"hidden\" name=\"assignments\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(roleTypeHostId), jamonWriter);
      jamonWriter.write("\" />\n            ");
    }
    jamonWriter.write("\n        </div>\n    </div>\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
    __jamon_innerUnit__renderBackButton(jamonWriter);
    jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    ");
    // The accept button is written twice: first with hidden set to true, then with the method's
    // default for hidden, whose value is not defined in this class.
    __jamon_innerUnit__renderAcceptButton(jamonWriter, true);
    jamonWriter.write("\n                    ");
    __jamon_innerUnit__renderAcceptButton(jamonWriter, __jamon__get_Method_Opt_hidden_default());
    jamonWriter.write("\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n");
  }
  
  private final AutoConfigCollection displayAcc;
  private final DbService service;
  private final List<String> roleTypeHostIds;
  private final ConfigWidgetManager configWidgetManager;
  private final boolean isUpgrade;
}
