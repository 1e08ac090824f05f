/*
 * Writes the accept-changes page of the role-deletion wizard as an HTML form that posts to the
 * delete-instances path for the given service and role type. The constructor lets the base fill
 * optional-argument defaults, then copies the role arguments out of the shared ImplData. The
 * child_render_4 override emits the heading, the validation list and change table, one hidden
 * input per role id, and the button bar. Each dynamic value is HTML-escaped before it is written.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.common.I18n;

import java.util.List;

public class DeleteRolesWizardAcceptChangesImpl
  extends com.wellerix.server.web.cmf.AcceptChangesBaseImpl
  implements com.wellerix.server.web.cmf.DeleteRolesWizardAcceptChanges.Intf
{

  private final AutoConfigCollection acc;
  private final DbService service;
  private final String roleType;
  private final List<Long> roleIds;

  /**
   * Runs before super() so the base receives ImplData with defaults for the optional arguments
   * already set. This template adds no optional arguments of its own.
   */
  static protected com.wellerix.server.web.cmf.DeleteRolesWizardAcceptChanges.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.cmf.DeleteRolesWizardAcceptChanges.ImplData p_implData)
  {
    AcceptChangesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DeleteRolesWizardAcceptChangesImpl(final org.jamon.TemplateManager p_templateManager, final com.wellerix.server.web.cmf.DeleteRolesWizardAcceptChanges.ImplData p_implData)
  {
    // The field copies happen after super returns, so these references stay fixed for this
    // instance even if the proxy's ImplData is reset later.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    acc = p_implData.getAcc();
    service = p_implData.getService();
    roleType = p_implData.getRoleType();
    roleIds = p_implData.getRoleIds();
  }

  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.DELETE_INSTANCES, service, roleType)), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepAcceptChangesDesc") ), jamonWriter);
    jamonWriter.write("</h1>\n\n            <div class=\"tableContainer\">\n                ");
    {
      com.wellerix.server.web.cmf.include.AcceptChangesValidationList _jamon_includeRenderer = new com.wellerix.server.web.cmf.include.AcceptChangesValidationList(getTemplateManager());
      // autoConfigNamesToErrors and globalErrors are inherited from the base implementation. The
      // same map is also handed to the table below.
      _jamon_includeRenderer.renderNoFlush(jamonWriter, autoConfigNamesToErrors, globalErrors);
    }
    jamonWriter.write("\n\n                ");
    {
      com.wellerix.server.web.cmf.include.AcceptChangesTable _jamon_includeRenderer = new com.wellerix.server.web.cmf.include.AcceptChangesTable(getTemplateManager());
      _jamon_includeRenderer.setAutoConfigNamesToErrors(autoConfigNamesToErrors);
      _jamon_includeRenderer.renderNoFlush(jamonWriter, acc);
    }
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n\n    ");
    // one hidden id field per role to delete
    for (Long roleId : roleIds) {
      // All inputs share the name id, so the POST carries a repeated id parameter: roleIds [5, 9]
      // gives two fields with values 5 and 9. An empty list emits none, and a null list fails in
      // the loop with NullPointerException.
      jamonWriter.write("\n        <input type=\"hidden\" name=\"id\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleId ), jamonWriter);
      jamonWriter.write("\" />\n    ");
    }
    jamonWriter.write("\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
    __jamon_innerUnit__renderBackButton(jamonWriter);
    jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    ");
    // The accept button is rendered twice. This first copy is forced hidden, while the one after
    // the skip button uses the method's default for hidden.
    __jamon_innerUnit__renderAcceptButton(jamonWriter, true);
    jamonWriter.write("\n                    ");
    __jamon_innerUnit__renderSkipButton(jamonWriter);
    jamonWriter.write("\n                    ");
    __jamon_innerUnit__renderAcceptButton(jamonWriter, __jamon__get_Method_Opt_hidden_default());
    jamonWriter.write("\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n");
  }

}
