/*
 * Writes the HTML body of the finish step: a translated title and success message, then a warning
 * box if either hues or hives is set, with one list item for each value that is set. The values
 * come from the proxy's ImplData and are copied into final fields once, in the constructor.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public  class EnableHAFinishStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements EnableHAFinishStep.Intf
{
  /**
   * Applies only the base step's optional-argument defaults, since this step declares none of its
   * own.
   */
  protected static EnableHAFinishStep.ImplData __jamon_setOptionalArguments(EnableHAFinishStep.ImplData implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }
  
  public EnableHAFinishStepImpl(org.jamon.TemplateManager p_jamon_mgr, EnableHAFinishStep.ImplData p_implData)
  {
    super(p_jamon_mgr, __jamon_setOptionalArguments(p_implData));
    hues = p_implData.getHues();
    hives = p_implData.getHives();
  }
  
  private final String hues;
  private final String hives;
  
  protected void child_render_1(Writer jamonWriter)
    throws java.io.IOException
  {
jamonWriter.write("<h2>");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.wizard.finalSteps.title") ), jamonWriter);
jamonWriter.write("</h2>\n\n<p>");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.command.service.hdfs.enableHA.success") ), jamonWriter);
jamonWriter.write("</p>\n\n");
 // Any non-null value, even an empty string, opens the warning; with hues set and hives null the
 // list holds one item.
 if (hues != null || hives != null) {
jamonWriter.write("\n<div class=\"alert alert-danger alert-standalone\">\n    ");
// Written with no escaping, so markup inside translated text reaches the page as markup, unlike
// the HTML-escaped title above.
Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.enableHA.extraStepsWarn") ), jamonWriter);
jamonWriter.write("\n    <ul>\n        ");
 if (hues != null) {
jamonWriter.write("\n        <li>");
Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.haWizard.postSetupMessageHues", HueParams.WEBHDFS.getDisplayName(), hues) ), jamonWriter);
jamonWriter.write("\n        <a href=\"");
// STRICT_HTML escaping suits this value because it lands inside a quoted href attribute.
Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.Help.generateTinyUrlWithMajor("cm5-configure-HA") ), jamonWriter);
jamonWriter.write("\" target = \"_blank\">\n            Documentation<i class=\"externalLink\"></i>\n        </a>\n        </li>\n        ");
 } 
jamonWriter.write("\n        ");
 if (hives != null) {
jamonWriter.write("\n        <li>");
Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.haWizard.postSetupMessageHives", hives) ), jamonWriter);
jamonWriter.write("</li>\n        ");
 } 
jamonWriter.write("\n    </ul>\n</div>\n");
 } 
jamonWriter.write("\n");
  }
  
}
