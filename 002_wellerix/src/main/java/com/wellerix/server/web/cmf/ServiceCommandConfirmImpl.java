/*
 * Fills the command confirmation dialog from a ServiceCommandConfirmModel. The body is a POST form
 * aimed at the service's execute-command path, the title names the command, and the footer holds a
 * cancel button and a submit button. Hidden fields carry confirm=on, the command name and the
 * command arguments as JSON. Between them the form lists whatever the model's ConfirmCommandInfo
 * holds: a message, an optional warning, a suggested alternative, dependent services, roles on bad
 * hosts and not-applicable roles. The submit button finds the form by its id, so the two must
 * match.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;

import java.util.Map;

public class ServiceCommandConfirmImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ServiceCommandConfirm.Intf
{

  /**
   * Adds no defaults of its own; only the dialog base's optional arguments are filled in before
   * the parent constructor runs.
   */
  protected static ServiceCommandConfirm.ImplData __jamon_setOptionalArguments(ServiceCommandConfirm.ImplData  p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ServiceCommandConfirmImpl(org.jamon.TemplateManager p_templateManager, ServiceCommandConfirm.ImplData  p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    mdl = p_implData.getMdl();
  }

  /**
   * Fills the dialog base's body slot. Each optional section is written only when its check on the
   * confirm info passes, so an info holding only a message yields that message, the hidden fields
   * and no lists.
   */
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    final DbService service = mdl.getService();
    final String cmdName = mdl.getCmdName();
    final String cmdDisplayName = mdl.getCmdDisplayName();
    final SvcCmdArgs svcCmdArgs = mdl.getArgs();
    // This id is the target of data-form-selector on the footer's submit button; renaming one
    // without the other leaves the button pointing at no form.
    jamonWriter.write("<form id=\"servicesCommandConfirm\" class=\"form-vertical YScroll\" action=\"");
    // STRICT_HTML escaping is used for values placed inside double-quoted attributes, so quote
    // characters become entities.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, service)), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    <input type=\"hidden\" name=\"confirm\" value=\"on\" />\n    <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(mdl.getConfirmInfo().getMessage()), jamonWriter);
    jamonWriter.write("</p>\n\n    ");
    if (mdl.getConfirmInfo().getWarning() != null) {
      jamonWriter.write("\n      <p class=\"text-warning\"><i class=\"warn fa fa-warning\"></i> ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(mdl.getConfirmInfo().getWarning()), jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    jamonWriter.write("\n\n    ");
    if (mdl.getConfirmInfo().hasSuggestedAlternative()) {
      jamonWriter.write("\n      <p class=\"text-info\">");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(mdl.getConfirmInfo().suggestedAlternative), jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    jamonWriter.write("\n\n    ");
    // Writes an i18n intro naming this service's humanized type and display name, then one list
    // item per dependent service, giving its humanized type and its display name in bold.
    if (mdl.getConfirmInfo().hasDependentServices()) {
      jamonWriter.write("\n    <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.stopDependentServicesAlert", Humanize.humanizeServiceType(service.getServiceType()), service.getDisplayName())), jamonWriter);
      jamonWriter.write("</p>\n    <ul>\n        ");
      for (DbService depSvc : mdl.getConfirmInfo().dependentServices) {
        jamonWriter.write("\n        <li>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeServiceType(depSvc.getServiceType())), jamonWriter);
        jamonWriter.write(" service <b>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(depSvc.getDisplayName()), jamonWriter);
        jamonWriter.write("</b></li>\n        ");
      }
      jamonWriter.write("\n    </ul>\n    ");
    }
    jamonWriter.write("\n\n    ");
    // badRoles maps each role to a host, and each entry prints as the role display name, a colon,
    // then the host name. The list sits between two i18n messages, the second of which includes
    // the command display name.
    if (mdl.getConfirmInfo().hasBadRoles()) {
      jamonWriter.write("\n    <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.service.commandConfirm.badHost1")), jamonWriter);
      jamonWriter.write("</p>\n\n    <ul>\n        ");
      for (Map.Entry<DbRole, DbHost> e : mdl.getConfirmInfo().badRoles.entrySet()) {
        jamonWriter.write("\n        <li>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(e.getKey().getDisplayName()), jamonWriter);
        jamonWriter.write(" : ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(e.getValue().getName()), jamonWriter);
        jamonWriter.write("</li>\n        ");
      }
      jamonWriter.write("\n    </ul>\n\n    <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.service.commandConfirm.badHost2", cmdDisplayName)), jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    jamonWriter.write("\n\n    ");
    // Writes one item per not-applicable role, showing its display name.
    if (mdl.getConfirmInfo().hasNaRoles()) {
      jamonWriter.write("\n    <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.service.commandConfirm.naRoles")), jamonWriter);
      jamonWriter.write("</p>\n\n    <ul>\n        ");
      for (DbRole r : mdl.getConfirmInfo().naRoles) {
        jamonWriter.write("\n        <li>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(r.getDisplayName()), jamonWriter);
        jamonWriter.write("</li>\n        ");
      }
      jamonWriter.write("\n    </ul>\n    ");
    }
    jamonWriter.write("\n\n    <input type=\"hidden\" name=\"command\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(cmdName), jamonWriter);
    jamonWriter.write("\" />\n    <input type=\"hidden\" name=\"svcCmdArgs\" value=\"");
    // The arguments are serialized to JSON and then escaped for the attribute, so the browser
    // decodes the entities and submits the original JSON text.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(JsonUtil2.valueAsString(svcCmdArgs)), jamonWriter);
    jamonWriter.write("\" />\n</form>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Titles the dialog with the command display name through the label.commandAndService message.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.commandAndService", mdl.getCmdDisplayName())), jamonWriter);
    jamonWriter.write("\n");
  }

  /**
   * Writes the inherited cancel button, then a submit button that dismisses the modal and points
   * at the form above. Its CSS class comes from Util.getPrimaryButtonClass for the command's
   * internal name, and its label is the display name.
   */
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button data-dismiss=\"modal\" data-disable-after-click-once=\"true\" class=\"btn AjaxLink ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(Util.getPrimaryButtonClass(mdl.getCmdName())), jamonWriter);
    jamonWriter.write("\" data-form-selector=\"#servicesCommandConfirm\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(mdl.getCmdDisplayName()), jamonWriter);
    jamonWriter.write("</button>\n");
  }

  private final com.wellerix.server.web.cmf.ServiceCommandConfirmModel mdl;
}
