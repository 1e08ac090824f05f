/*
 * Renders the body, title and footer of the HA failover modal. The constructor applies the default
 * id, then copies the service and nameservice info out of the ImplData. The body is a POST form
 * aimed at the nameservice wizard's failover URL. It offers a radio choice between the nodes
 * returned by getAnn and getSbn, plus a force checkbox. The footer's failover button submits that
 * form by its id.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HAFailoverImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements com.wellerix.server.web.cmf.hdfs.HAFailover.Intf
{

  /**
   * Sets the id to "haFailover" only when the caller left it at its default, then applies the base
   * dialog's own defaults.
   */
  protected static HAFailover.ImplData __jamon_setOptionalArguments(HAFailover.ImplData p_implData)
  {
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("haFailover");
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * Defaults must be applied inside the super call so that the id read on the next line already
   * reflects them.
   */
  public HAFailoverImpl(org.jamon.TemplateManager p_templateManager, HAFailover.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    service = p_implData.getService();
    nameserviceInfo = p_implData.getNameserviceInfo();
  }

  private final java.lang.String id;
  private final DbService service;
  private final NameserviceInfo nameserviceInfo;
  /**
   * Attribute values use STRICT_HTML escaping and node display names use HTML escaping, while the
   * I18n messages are written with Escaping.NONE.
   */
  protected void child_render_1(
    java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form id=\"haFailoverForm\" class=\"form-vertical\" method=\"POST\" action=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.NameserviceWizard.buildGetUrl(service, nameserviceInfo.getName(),"failover") ), jamonWriter);
    jamonWriter.write("\">\n        <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.selectTheFailoverNameNodeTip1") ), jamonWriter);
    jamonWriter.write("</p>\n    <ul class=\"list-unstyled unstyled\">\n        ");
;
// Each node appears only when present; both radios share the name annName, so the form submits
// exactly one selected node name.
if (nameserviceInfo.getAnn() != null) {
    jamonWriter.write("\n        <li><div class=\"radio\"><label><input type=\"radio\" name=\"annName\" value=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( nameserviceInfo.getAnn().getName() ), jamonWriter);
    jamonWriter.write("\"/>");
    Escaping.HTML.write(StandardEmitter.valueOf( nameserviceInfo.getAnn().getDisplayName() ), jamonWriter);
    jamonWriter.write(" </label></div></li>\n        ");
;
}
    jamonWriter.write("\n        ");
;
// The getSbn node is preselected with checked, so submitting without changing the choice sends
// that node's name.
if (nameserviceInfo.getSbn() != null) {
    jamonWriter.write("\n        <li><div class=\"radio\"><label><input type=\"radio\" name=\"annName\" value=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( nameserviceInfo.getSbn().getName() ), jamonWriter);
    jamonWriter.write("\" checked=\"checked\"/>");
    Escaping.HTML.write(StandardEmitter.valueOf( nameserviceInfo.getSbn().getDisplayName() ), jamonWriter);
    jamonWriter.write("</label></div></li>\n        ");
;
}
    jamonWriter.write("\n    </ul>\n    <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.selectTheFailoverNameNodeTip2") ), jamonWriter);
    // The force checkbox is only submitted when ticked, because an unchecked checkbox sends
    // nothing.
    jamonWriter.write("</p>\n    </br>\n    <div class=\"control-group\">\n        <div class=\"controls\">\n            <div class=\"checkbox\"><label><input type=\"checkbox\" name=\"force\"/>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("label.hdfs.forceFailover") ), jamonWriter);
    jamonWriter.write("</label></div>\n        </div>\n    </div>\n    <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.forceFailover.description") ), jamonWriter);
    jamonWriter.write("</p>\n</form>\n\n");
  }

  /**
   * Dialog title text, HTML-escaped.
   */
  @Override protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.hdfs.haFailover") ), jamonWriter);
    jamonWriter.write("\n");
  }

  /**
   * Footer: the base cancel button, then the failover button.
   */
  @Override protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(
      jamonWriter
    );
    // data-form-selector must match the form id haFailoverForm written in child_render_1, or the
    // button would not find the form to submit.
    jamonWriter.write("\n<button data-dismiss=\"modal\" class=\"btn btn-danger AjaxLink\" data-form-selector=\"#haFailoverForm\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.hdfs.failover") ), jamonWriter);
    jamonWriter.write("</button>\n");
  }

}
