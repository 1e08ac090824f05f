/*
 * Writes the delete-roles dialog from the service and roles that the proxy stored in its ImplData,
 * copying them into final fields when it is constructed. child_render_1 emits a POST form aimed at
 * the service's DELETE_INSTANCES path, with one hidden id input for each role and a table of the
 * roles grouped by host. The title and footer reuse the same translated delete label, and the
 * footer's button submits that form.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.HostGroupAndRoles;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.include.HostGroupAndRolesTable;

import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Body of the delete-roles dialog: the roles to delete, grouped by host, in a form that posts
 * their ids to the service's delete-instances endpoint.
 */
public class RoleInstancesDeleteConfirmImpl
  extends ModalDialogBaseImpl
  implements RoleInstancesDeleteConfirm.Intf
{
  /**
   * Adds no optional arguments of its own and only runs the base dialog's step on the shared
   * ImplData.
   */
  protected static RoleInstancesDeleteConfirm.ImplData __jamon_setOptionalArguments(RoleInstancesDeleteConfirm.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final DbService service;
  private final List<DbRole> roles;

  public RoleInstancesDeleteConfirmImpl(final org.jamon.TemplateManager p_templateManager, RoleInstancesDeleteConfirm.ImplData p_implData)
  {
    // The static call sits inside the super argument, so it runs before the base constructor
    // receives the data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    roles = p_implData.getRoles();
  }

  /**
   * Iterates over the roles twice: first for the hidden inputs, then through
   * HostGroupAndRoles.fromRoles for the table. For example, roles with ids 7 and 9 give two inputs
   * named id, so the POST carries id=7, id=9 and submit=delete.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form id=\"roleInstancesDeleteForm\" class=\"form-vertical YScroll\" action=\"");
    // Values placed inside attribute quotes use STRICT_HTML, while text between tags uses HTML
    // escaping.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DELETE_INSTANCES, service)), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    <p>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.roleInstances.deleteConfirm")), jamonWriter);
    jamonWriter.write("</p>\n");
    for (DbRole role : roles)
    {
      jamonWriter.write("    <input type=\"hidden\" name=\"id\" value=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(role.getId()), jamonWriter);
      jamonWriter.write("\" />\n");
    }
    jamonWriter.write("\n    ");
    new HostGroupAndRolesTable(getTemplateManager()).renderNoFlush(jamonWriter,
        HostGroupAndRoles.fromRoles(roles));
    // Adds a fixed submit=delete field to every post from this form.
    jamonWriter.write("\n    <input type=\"hidden\" name=\"submit\" value=\"delete\" />\n</form>\n");
  }

  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title and the footer button both show label.delete.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("\n");
  }

  /**
   * The delete button submits the form by selector, so its id must match the form in the body.
   */
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cancel button is written before the delete button, so it comes first in the footer.
    __jamon_innerUnit__cancelButton(jamonWriter);
    // The selector has to stay #roleInstancesDeleteForm for as long as child_render_1 writes that
    // form id.
    jamonWriter.write("\n<button data-dismiss=\"modal\" data-disable-after-click-once=\"true\" class=\"btn AjaxLink btn-danger\" data-form-selector=\"#roleInstancesDeleteForm\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("</button>\n");
  }
}
