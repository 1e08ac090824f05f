/*
 * Renders the body and title bar of the add-role wizard page from values copied out of ImplData at
 * construction. The body writes the step markup through AddRoleWizardSteps and includes the client
 * script module. It then emits an inline script that turns wizardOptions into JSON, adds devMode
 * and the exit URL, and constructs the client-side wizard. The title bar text is built from the
 * service's display name.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AddRoleWizardPageImpl
  extends WizardBaseImpl
  implements AddRoleWizardPage.Intf
{

//
// Fields
//
  private final DbService service;
  private final String returnUrl;
  private final AddRoleWizardOptions wizardOptions;

//
// Static methods
//
  @SuppressWarnings("unused")
  protected static AddRoleWizardPage.ImplData __jamon_setOptionalArguments(AddRoleWizardPage.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

//
// Constructor
//
  public AddRoleWizardPageImpl(TemplateManager p_templateManager, AddRoleWizardPage.ImplData p_implData)
  {
    // Defaults are applied to ImplData before the data is handed to the superclass constructor.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    returnUrl = p_implData.getReturnUrl();
    wizardOptions = p_implData.getWizardOptions();
  }

//
// Template methods
//
  @Override
  protected void child_render_3( final java.io.Writer jamonWriter )
    throws java.io.IOException
  {
    AddRoleWizardSteps steps = new AddRoleWizardSteps(getTemplateManager());
    steps.renderNoFlush(jamonWriter, wizardOptions);
    jamonWriter.write("\n\n");
    ProdScript include = null;
    include = new ProdScript(getTemplateManager());
    include.renderNoFlush(jamonWriter, "cloudera/cmf/wizard/service/AddRoleWizard");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/wizard/service/AddRoleWizard\"], function(AddRoleWizard) {\n    jQuery(function($) {\n      var wizardOptions = ");
        // The JSON has already been escaped by Util.escapeForJS and is placed as a raw object
        // literal, so Jamon adds no escaping here.
        Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(wizardOptions))), jamonWriter);
        jamonWriter.write(";\n      var options = $.extend(wizardOptions, {\n        devMode: ");
        Escaping.HTML.write(StandardEmitter.valueOf(Environment.getDevMode()), jamonWriter);
        jamonWriter.write(",\n        exitUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(returnUrl)), jamonWriter);
        // $.extend writes devMode and exitUrl into the parsed wizardOptions object itself,
        // overriding any keys of the same name.
        jamonWriter.write("\"\n      });\n      var page = new AddRoleWizard(options);\n    });\n});\n</script>\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(
    final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    // service must be non-null here, since its display name fills the localized title.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("message.addRoleInstances.title", service.getDisplayName()));
    jamonWriter.write("\n");
  }
}
