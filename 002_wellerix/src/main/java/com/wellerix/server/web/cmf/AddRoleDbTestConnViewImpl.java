/*
 * Renders the wizard step that tests database connections for newly added roles, as a form that
 * posts to the add-instances path of the given service. The constructor copies each argument out
 * of the ImplData into final fields once the base defaults are applied. child_render_3 then writes
 * the form: a hidden upgrade flag, the DbTestConnView include, one hidden assignment field per
 * role/host id, and a toolbar with a back button and the test-connection buttons. After the form
 * it writes a hidden help dialog.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.web.cmf.include.DbTestConnButtons;
import com.wellerix.server.web.cmf.include.DbTestConnView;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

public class AddRoleDbTestConnViewImpl extends
    com.wellerix.server.web.cmf.WizardBaseImpl
    implements AddRoleDbTestConnView.Intf
{

  /**
   * Chains to the WizardBaseImpl version so the inherited optional arguments get their defaults.
   * It returns the same ImplData so it can be used inline as the super constructor argument.
   */
  protected static AddRoleDbTestConnView.ImplData __jamon_setOptionalArguments(AddRoleDbTestConnView.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  
  public AddRoleDbTestConnViewImpl(org.jamon.TemplateManager p_templateManager, AddRoleDbTestConnView.ImplData p_implData)
  {
    // The defaults are applied inside the super call, because that is the only place code can run
    // before the base constructor receives the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configLocator2DbTestConnInfo = p_implData.getConfigLocator2DbTestConnInfo();
    useEmbeddedDb = p_implData.getUseEmbeddedDb();
    service = p_implData.getService();
    roleTypeHostIds = p_implData.getRoleTypeHostIds();
    configLocator2DbTypes = p_implData.getConfigLocator2DbTypes();
    isUpgrade = p_implData.getIsUpgrade();
  }
  
  /**
   * Overrides the base template's child hook with this step's markup. It writes straight to
   * jamonWriter without flushing.
   */
  @Override
  protected void child_render_3(java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter.write("<form action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.ADD_INSTANCES, service)), jamonWriter);
    jamonWriter.write("\" method=\"POST\" class=\"form-horizontal\" id=\"mainForm\">\n    <input type=\"hidden\" name=\"isUpgrade\" value=\"");
    // Carries the upgrade flag into the POST as the text true or false.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(isUpgrade), jamonWriter);
    jamonWriter.write("\" />\n    ");
    DbTestConnView dbTestConnView = new DbTestConnView(getTemplateManager());
    // The include writes its fields into this same form, so its inputs are submitted together with
    // the hidden fields below.
    dbTestConnView.renderNoFlush(jamonWriter,configLocator2DbTestConnInfo,useEmbeddedDb,configLocator2DbTypes);
    jamonWriter.write("\n\n    ");
    // A null list writes no assignment fields, and so does an empty one. Each id becomes its own
    // input under the shared name assignments, so ids h1 and h2 submit as two values of one
    // parameter.
    if (roleTypeHostIds != null) {
      jamonWriter.write("\n        ");
      for (String roleTypeHostId : roleTypeHostIds) { 
        jamonWriter.write("\n            <input type=\"hidden\" name=\"assignments\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(roleTypeHostId), jamonWriter);
        jamonWriter.write("\">\n        ");
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
    __jamon_innerUnit__renderBackButton(jamonWriter);
    jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    ");
    // The test-connection buttons come from a separate include placed in the right-hand half of
    // the toolbar.
    DbTestConnButtons dbTestConnButtons = new DbTestConnButtons(getTemplateManager());
    dbTestConnButtons.renderNoFlush(jamonWriter);
    // The help dialog sits inside a div with class hidden, outside the form, so none of its
    // content is submitted.
    jamonWriter.write("\n                </div>\n            </div>\n        </div>\n    </div>\n\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            <p>");
    // Help texts are trusted localized HTML and are written unescaped
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupHelp1")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupHelp2")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupHelp3")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupHelp4")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupHelp5")), jamonWriter);
    jamonWriter.write("</p>\n            ");
    // Appends the shared wizard help text after the five step-specific paragraphs.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n");
  }
  private final Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo;
  private final boolean useEmbeddedDb;
  private final DbService service;
  private final List<String> roleTypeHostIds;
  private final Multimap<ConfigLocator, DbType> configLocator2DbTypes;
  private final boolean isUpgrade;
}
