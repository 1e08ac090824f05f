/*
 * Builds the confirm-delete dialog from two host lists read once at construction. The body writes
 * a POST form only when some host is deletable, then a warning list of the hosts that stay. The
 * footer's delete button finds that form through FORM_ID, and the cancel button is written in
 * every case.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Confirms deleting hosts. The form posts the ids of the deletable hosts to the deleteHosts action
 * of the hosts pages; the hosts that cannot be deleted are only listed.
 */
public class DeleteHostsImpl
  extends ModalDialogBaseImpl
  implements DeleteHosts.Intf
{
  /**
   * Used both for the form's id attribute and for the footer button's data-form-selector, so the
   * button and the form it submits stay paired.
   */
  private static final String FORM_ID = "deleteHostsForm";

  /**
   * Both lists must be non-null, because each render step calls isEmpty on them without a check.
   */
  private final List<DbHost> deletableHosts;
  private final List<DbHost> undeletableHosts;

  /**
   * Adds no defaults of its own; only the base dialog's optional arguments are filled in.
   */
  protected static DeleteHosts.ImplData __jamon_setOptionalArguments(DeleteHosts.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DeleteHostsImpl(org.jamon.TemplateManager p_templateManager, DeleteHosts.ImplData p_implData)
  {
    // The defaults are filled in before the base constructor receives the data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    deletableHosts = p_implData.getDeletableHosts();
    undeletableHosts = p_implData.getUndeletableHosts();
  }

  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    if (!deletableHosts.isEmpty()) {
      jamonWriter.write("<form id=\"" + FORM_ID + "\" action=\"");
      // The URL goes inside an attribute, so it uses STRICT_HTML escaping, while the visible text
      // uses HTML escaping.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.Hosts.buildGetUrl("deleteHosts")), jamonWriter);
      // The controller deletes only when the action is "Delete".
      jamonWriter.write("\" method=\"POST\">\n<input type=\"hidden\" name=\"action\" value=\"Delete\"/>\n<p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.deleteHostsConfirm")), jamonWriter);
      jamonWriter.write("</p>\n<ul>\n");
      // Each host adds its own hidden id input, so two deletable hosts post the id parameter
      // twice, once per host.
      for (DbHost host : deletableHosts) {
        jamonWriter.write("  <li><input type=\"hidden\" name=\"id\" value=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(host.getId()), jamonWriter);
        jamonWriter.write("\"/>");
        Escaping.HTML.write(StandardEmitter.valueOf(host.getDisplayName()), jamonWriter);
        jamonWriter.write("</li>\n");
      }
      jamonWriter.write("</ul>\n</form>\n");
    }
    // Not exclusive with the form: when both lists have hosts the dialog shows the form and the
    // warning, and when both are empty the body is blank.
    if (!undeletableHosts.isEmpty()) {
      jamonWriter.write("<div class=\"alert alert-warning\">\n<p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.hostsNotDeletable")), jamonWriter);
      jamonWriter.write("</p>\n<ul>\n");
      for (DbHost host : undeletableHosts) {
        jamonWriter.write("  <li>");
        Escaping.HTML.write(StandardEmitter.valueOf(host.getDisplayName()), jamonWriter);
        jamonWriter.write("</li>\n");
      }
      jamonWriter.write("</ul>\n</div>\n");
    }
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.deleteHosts")), jamonWriter);
    jamonWriter.write("\n");
  }

  /**
   * The delete button submits the form, so it is offered only when some host can be deleted.
   */
  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    if (!deletableHosts.isEmpty()) {
      jamonWriter.write("<button class=\"AjaxLink btn btn-danger\"\n    data-dismiss=\"modal\"\n    data-form-selector=\"#" + FORM_ID + "\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
      jamonWriter.write("</button>\n");
    }
    // Written even when the delete button is not, so a dialog that lists only undeletable hosts
    // can still be closed.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
}
