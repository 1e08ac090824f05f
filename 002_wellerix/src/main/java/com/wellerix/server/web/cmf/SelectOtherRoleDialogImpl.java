/*
 * Renders the body of the pick-other-role dialog: an unstyled list with one link per role, titled
 * with the host name, and a footer holding only the cancel button. The roles and host name are
 * taken from the ImplData once, in the constructor.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Body of the pick-other-role dialog: the roles on the host whose logs can be searched, each
 * linking to the live tail of its latest log.
 */
public class SelectOtherRoleDialogImpl
  extends ModalDialogBaseImpl
  implements SelectOtherRoleDialog.Intf
{
  protected static SelectOtherRoleDialog.ImplData __jamon_setOptionalArguments(SelectOtherRoleDialog.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final List<DbRole> roles;
  private final String hostName;

  public SelectOtherRoleDialogImpl(final org.jamon.TemplateManager p_templateManager, SelectOtherRoleDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    roles = p_implData.getRoles();
    hostName = p_implData.getHostName();
  }

  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<ul class=\"unstyled\">\n");
    // An empty list writes an empty ul; a null list throws NullPointerException here.
    for (DbRole role : roles)
    {
      jamonWriter.write("    <li><a href=\"");
      // Builds the link from the role id (for example, id 42 gives /cmf/role/42/tail), with strict
      // escaping since it sits in an attribute.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf("/cmf/role/" + role.getId() + "/tail"), jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML.write(StandardEmitter.valueOf(role.getDisplayName()), jamonWriter);
      jamonWriter.write("</a></li>\n");
    }
    jamonWriter.write("</ul>\n");
  }

  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title is the host name itself, escaped, not a localized label.
    Escaping.HTML.write(StandardEmitter.valueOf(hostName), jamonWriter);
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // No confirm button; choosing a role happens by following its link.
    __jamon_innerUnit__cancelButton(jamonWriter);
  }
}
