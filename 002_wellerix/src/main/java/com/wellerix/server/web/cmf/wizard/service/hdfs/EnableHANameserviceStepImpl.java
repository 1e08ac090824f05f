/*
 * Writes the body of the nameservice step: a translated introduction naming HDFS and the NameNode
 * role, then a form field whose value and validity are driven by Knockout bindings on the page's
 * view model. The name given to the proxy appears only in the help text shown while the field is
 * valid.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public  class EnableHANameserviceStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements EnableHANameserviceStep.Intf
{
  protected static EnableHANameserviceStep.ImplData __jamon_setOptionalArguments(EnableHANameserviceStep.ImplData implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }
  
  /**
   * Copies the name out of ImplData at construction, so later changes to that ImplData do not
   * reach this instance.
   */
  public EnableHANameserviceStepImpl(org.jamon.TemplateManager p_jamon_mgr, EnableHANameserviceStep.ImplData p_implData)
  {
    super(p_jamon_mgr, __jamon_setOptionalArguments(p_implData));
    nameserviceName = p_implData.getNameserviceName();
  }
  
  private final String nameserviceName;
  
  protected void child_render_1(Writer jamonWriter)
    throws java.io.IOException
  {
jamonWriter.write("<h2>");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.gettingStarted") ), jamonWriter);
jamonWriter.write("</h2>\n<p>");
// The service type and role name are humanized before they go into the message, and the result is
// written unescaped.
Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.enableHA.generic.desc", Humanize.humanizeServiceType("HDFS"), Humanize.humanizeRoleType(HdfsServiceHandler.RoleNames.NAMENODE.name())) ), jamonWriter);
jamonWriter.write("</p>\n\n<div class=\"well form-horizontal\">\n    <div class=\"control-group required-field\">\n        <label class=\"control-label\">\n            <strong>");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.nameserviceName") ), jamonWriter);
// The browser-side pattern accepts one or more ASCII letters, digits and hyphens: for example
// "ns-1" passes and "ns_1" does not. valueUpdate 'afterkeydown' refreshes the bound value on each
// key press.
jamonWriter.write("</strong>\n        </label>\n\n        <div class=\"controls\">\n            <input class=\"form-control input-xlarge\" type=\"text\" autofocus=\"autofocus\"\n                data-bind=\"value: nameserviceName, valueUpdate: 'afterkeydown'\"\n                required pattern=\"[a-zA-Z0-9-]+\"/>\n            <span class=\"help-block error\" data-bind=\"visible: !isNameserviceValid()\">\n                ");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.enableHA.nameservice.error") ), jamonWriter);
jamonWriter.write("</span>\n            <span class=\"help-block\" data-bind=\"visible: isNameserviceValid\">");
Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.enableHA.nameservice", nameserviceName) ), jamonWriter);
jamonWriter.write("</span>\n        </div>\n    </div>\n</div>\n");
  }
  
}
