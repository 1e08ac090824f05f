/*
 * Writes the body of the upgrade wizard page. First it emits one block per service option and one
 * per role option. It then writes one div per step, taking ids in order from wizardOptions.stepIds
 * with a running index. Last comes a script that hands the serialized options and the controller
 * endpoint URLs to the client-side UpgradeCMWizard module. The number of divs written must match
 * the ids that UpgradeCMWizardOptions built: nine when needsReview is true and five when it is
 * false.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.Environment;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.ReviewStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.common.DbTestConnStep;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class UpgradeCMWizardImpl
  extends WizardBaseImpl
  implements UpgradeCMWizard.Intf
{

  /**
   * This template adds no optional arguments of its own, so it only applies the base template's
   * defaults before returning the same object.
   */
  protected static UpgradeCMWizard.ImplData __jamon_setOptionalArguments(UpgradeCMWizard.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The base constructor runs first with defaults applied; the two required arguments are then
   * copied into final fields for use during rendering.
   */
  public UpgradeCMWizardImpl(org.jamon.TemplateManager p_templateManager, UpgradeCMWizard.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    returnUrl = p_implData.getReturnUrl();
    wizardOptions = p_implData.getWizardOptions();
  }



  private final String returnUrl;
  private final UpgradeCMWizardOptions wizardOptions;


  /**
   * Overrides the base template's content hook; inheritanceDepth=3 on the proxy corresponds to
   * this third-level render method.
   */
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {

    // i indexes stepIds and advances once per step div. For example, with needsReview true, the
    // review divs use ids 0–3 and the rest use 4–8. If stepIds has fewer entries than divs
    // written, get throws IndexOutOfBoundsException.
    List<String> stepIds = wizardOptions.stepIds;
    int i = 0;

    // UpgradeCMWizardOptions adds a MGMT service entry only when no MGMT service exists, so this
    // loop writes at most one block.
    for (AddServiceWizardOptions serviceWizardOptions : wizardOptions.services) {
      jamonWriter.write("\n        ");
      AddServiceWizardSteps step = new AddServiceWizardSteps(getTemplateManager());
      step.renderNoFlush(jamonWriter, serviceWizardOptions);
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n\n    ");
    // One block for each service key in the services-to-role-types map, in that map's iteration
    // order.
    for (AddRoleWizardOptions roleWizardOptions : wizardOptions.roles) {
      jamonWriter.write("\n        ");
      AddRoleWizardSteps step = new AddRoleWizardSteps(getTemplateManager());
      step.renderNoFlush(jamonWriter, roleWizardOptions);
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n\n    ");
    // needsReview is the same flag that made UpgradeCMWizardOptions put its four review ids at the
    // front of stepIds. Writing these four divs first keeps ids and step templates aligned:
    // mgmtCheckDbSetupStep, mgmtShowDbSetupStep (DB test connection), reviewUpgradeConfigStep, and
    // updateUpgradeConfigStep (review).
    if (wizardOptions.needsReview)
    {
      jamonWriter.write("\n    <div id=\"");
      // Step ids pass through strict HTML escaping because they are placed inside an attribute
      // value.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
      jamonWriter.write("\">\n        ");
      {
        WizardHiddenStepBase __jamon_innerUnit__ = new WizardHiddenStepBase(getTemplateManager());
        __jamon_innerUnit__.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n    </div>\n\n    <div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
      jamonWriter.write("\">\n        ");
      {
        DbTestConnStep __jamon_innerUnit__ = new DbTestConnStep(getTemplateManager());
        __jamon_innerUnit__.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n    </div>\n\n    <div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
      jamonWriter.write("\">\n        ");
      {
        WizardHiddenStepBase __jamon_innerUnit__ = new WizardHiddenStepBase(getTemplateManager());
        __jamon_innerUnit__.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n    </div>\n\n    <div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
      jamonWriter.write("\">\n        ");
      {
        ReviewStep __jamon_innerUnit__ = new ReviewStep(getTemplateManager());
        __jamon_innerUnit__.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n    </div>\n    ");
    }
    // These five divs are always written and consume the last five ids in order:
    // generateCredentials, confirmRestartMgmtStep, restartMgmtStep, restartMgmtCommandDetailsStep
    // and upgradeCMFinish.
    jamonWriter.write("\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
    jamonWriter.write("\">\n        ");
    {
      WizardHiddenStepBase __jamon_innerUnit__ = new WizardHiddenStepBase(getTemplateManager());
      __jamon_innerUnit__.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
    jamonWriter.write("\">\n        ");
    {
      ConfirmRestartMgmtStep __jamon_innerUnit__ = new ConfirmRestartMgmtStep(getTemplateManager());
      __jamon_innerUnit__.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
    jamonWriter.write("\">\n        ");
    {
      WizardHiddenStepBase __jamon_innerUnit__ = new WizardHiddenStepBase(getTemplateManager());
      __jamon_innerUnit__.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
    jamonWriter.write("\">\n        ");
    {
      CommandDetailsStep __jamon_innerUnit__ = new CommandDetailsStep(getTemplateManager());
      __jamon_innerUnit__.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIds.get(i++) ), jamonWriter);
    jamonWriter.write("\">\n        ");
    {
      UpgradeCMFinishStep __jamon_innerUnit__ = new UpgradeCMFinishStep(getTemplateManager());
      __jamon_innerUnit__.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n    </div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/service/UpgradeCMWizard\"\n], function(UpgradeCMWizard) {\n    jQuery(function($) {\n      var wizardOptions = ");
    // The options object is serialized to JSON and passed through Util.escapeForJS, then emitted
    // with no further escaping, so it lands in the script as an object literal.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(wizardOptions)) ), jamonWriter);
    jamonWriter.write(";\n      var options = $.extend(wizardOptions, {\n        devMode: ");
    // devMode is emitted unquoted as a bare script value.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Environment.getDevMode() ), jamonWriter);
    jamonWriter.write(",\n        generateCredentialsUrl: \"");
    // These URLs are the controller's endpoints: generateCredentials (POST), review, update (POST)
    // and checkDbTestConn (GET returns DB data, POST stores credentials).
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.UpgradeWizard.absolute("generateCredentials") ), jamonWriter);
    jamonWriter.write("\",\n        exitUrl: \"");
    // returnUrl goes through Util.escapeForJS and then Jamon's JavaScript escaping before being
    // placed inside a quoted string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(returnUrl) ), jamonWriter);
    jamonWriter.write("\",\n        reviewUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.UpgradeWizard.absolute("review") ), jamonWriter);
    jamonWriter.write("\",\n        updateUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.UpgradeWizard.absolute("update") ), jamonWriter);
    jamonWriter.write("\",\n        checkDbTestConnUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.UpgradeWizard.absolute("checkDbTestConn") ), jamonWriter);
    jamonWriter.write("\",\n        testConnectionUrl: \"");
    // Database test endpoints are written as fixed paths rather than built through CmfPath.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/dbTestConn/testConnection" ), jamonWriter);
    jamonWriter.write("\",\n        checkConnectionResultUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/dbTestConn/checkConnectionResult" ), jamonWriter);
    jamonWriter.write("\"\n      });\n      var page = new UpgradeCMWizard(options);\n    });\n});\n</script>\n");
  }



  /**
   * Replaces the default title bar with the wizard title bar, using the localized upgrade wizard
   * title.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("message.upgradeWizard.title"));
    jamonWriter.write("\n");
  }

}
