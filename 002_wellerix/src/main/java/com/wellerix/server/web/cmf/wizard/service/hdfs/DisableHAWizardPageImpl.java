/*
 * Writes the body of the disable-HA wizard page. It first renders a fixed list of wizard steps on
 * the server. It then emits a script block that starts the client-side wizard with an options
 * object built from the template arguments. The same step id list feeds both halves, so server
 * markup and client state agree on the order of steps. The title bar names the service and the
 * nameservice being changed.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.RoleInfo;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.service.DisableHAWizardSteps;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class DisableHAWizardPageImpl
  extends WizardBaseImpl
  implements com.wellerix.server.web.cmf.wizard.service.hdfs.DisableHAWizardPage.Intf
{
  /**
   * Copied once from ImplData in the constructor; later changes to the proxy's ImplData do not
   * reach an implementation that already exists.
   */
  private final DbService service;
  private final String returnUrl;
  private final HAWizardOptions jsOptions;
  private final List<RoleInfo> masters;
  private final String roleType;
  private final String nameserviceName;
  
  /**
   * Applies the optional-argument defaults of the base layout; this template adds none of its own,
   * so the same ImplData is returned.
   */
  protected static DisableHAWizardPage.ImplData __jamon_setOptionalArguments(DisableHAWizardPage.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public DisableHAWizardPageImpl(org.jamon.TemplateManager p_templateManager, DisableHAWizardPage.ImplData p_implData)
  {
    // The defaults are applied before the superclass constructor reads the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.service = p_implData.getService();
    this.returnUrl = p_implData.getReturnUrl();
    this.jsOptions = p_implData.getJsOptions();
    this.masters = p_implData.getMasters();
    this.roleType = p_implData.getRoleType();
    this.nameserviceName = p_implData.getNameserviceName();
  }
  
  /**
   * Fills the content slot of the inherited wizard layout.
   */
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // Order matters: the steps render in this order, and the same list is serialized into the
    // script below as stepIds.
    List<String> stepIds = ImmutableList.of("removeAndAssignStep", "reviewStep", "updateStep", "commandStep", "commandDetailsStep", "cleanupStep");
    
    // Fixed to true, so the review step is always part of this wizard; the value is passed to both
    // the step markup and the script options.
    boolean needsReview = true;
    
    DisableHAWizardSteps steps = new DisableHAWizardSteps(getTemplateManager());steps.renderNoFlush(jamonWriter, stepIds.iterator(), needsReview);
    jamonWriter.write("\n\n");
    



    // Loads the client module for this page ahead of the inline require call below.
    ProdScript prodScript = new ProdScript(getTemplateManager());prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/wizard/service/hdfs/DisableHAWizard");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/wizard/service/DisableHAWizard\"], function(DisableHAWizard) {\n    jQuery(function($){\n      var jsOptions = ");
    // Serialized to JSON and inserted without HTML escaping, because it must stay a JavaScript
    // object literal; for example, an empty options object appears as its JSON form.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(com.wellerix.enterprise.JsonUtil2.valueAsString(this.jsOptions))), jamonWriter);
    jamonWriter.write(";\n      var options = $.extend(jsOptions, {\n        needsReview: ");
    // A boolean prints as true or false, which is already valid JavaScript.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(needsReview), jamonWriter);
    jamonWriter.write(",\n        stepIds: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(com.wellerix.enterprise.JsonUtil2.valueAsString(stepIds))), jamonWriter);
    jamonWriter.write(",\n        roleType: \"");
    // Placed inside the double quotes written just before, so it must be escaped as string
    // content.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(this.roleType)), jamonWriter);
    jamonWriter.write("\",\n        serviceType: \"");
    // Dereferences service here, so a null service fails with a NullPointerException partway
    // through the output.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(this.service.getServiceType())), jamonWriter);
    jamonWriter.write("\",\n        masters: ");
    // The list of NameNodes becomes a JSON array that the client uses to offer which NameNode to
    // keep.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(com.wellerix.enterprise.JsonUtil2.valueAsString(this.masters))), jamonWriter);
    jamonWriter.write(",\n        exitUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(this.returnUrl)), jamonWriter);
    // $.extend copies the later keys into jsOptions itself, so a key of the same name already in
    // jsOptions is replaced by these values.
    jamonWriter.write("\"\n      });\n      var page = new DisableHAWizard(options);\n    });\n});\n</script>\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // The label gets two values in order: the service display name, then the nameservice name.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("label.hdfs.disableHAForNameservice", new Object[] {this.service.getDisplayName(), this.nameserviceName  }));
    jamonWriter.write("\n");
  }
}
