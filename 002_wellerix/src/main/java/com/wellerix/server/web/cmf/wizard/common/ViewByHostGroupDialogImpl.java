/*
 * Renders the view-by-host-group dialog. It fills in this dialog's defaults for any optional
 * argument the caller left unset, then supplies the title text, a Knockout template binding for
 * the body, and a ViewByHostGroupContent section that receives the showAddedRoles flag.
 */
package com.wellerix.server.web.cmf.wizard.common;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

public class ViewByHostGroupDialogImpl
  extends ModalDialogBaseImpl
  implements com.wellerix.server.web.cmf.wizard.common.ViewByHostGroupDialog.Intf
{

  /**
   * Each default applies only while the argument's IsNotDefault flag is false, so values set on
   * the proxy win; for example, an unset id becomes viewByHostGroupDialog while a caller's id is
   * kept. Because each setter marks its argument as set, these values are already marked before
   * ModalDialogBaseImpl applies its own defaults.
   */
  protected static ViewByHostGroupDialog.ImplData __jamon_setOptionalArguments(ViewByHostGroupDialog.ImplData p_implData)
  {
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(! p_implData.getTemplateId__IsNotDefault())
    {
      p_implData.setTemplateId("tmpl-role-assignments-by-host-group");
    }
    if(! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("view-by-host-group-dialog modal-xl");
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("viewByHostGroupDialog");
    }
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if(! p_implData.getShowAddedRoles__IsNotDefault())
    {
      p_implData.setShowAddedRoles(true);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ViewByHostGroupDialogImpl(org.jamon.TemplateManager p_templateManager, ViewByHostGroupDialog.ImplData p_implData)
  {
    // Defaults must be filled inside the super call, the first statement allowed, so the fields
    // copied below read the completed values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    templateId = p_implData.getTemplateId();
    destroyOnClose = p_implData.getDestroyOnClose();
    showAddedRoles = p_implData.getShowAddedRoles();
  }

  private final String dialogClass;
  private final String id;
  private final boolean defaultVisible;
  private final String templateId;
  private final boolean destroyOnClose;
  private final boolean showAddedRoles;

  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // Emits a containerless Knockout comment binding that renders the client-side template named
    // in it.
    jamonWriter.write("<!-- ko template: {name: 'tmpl-role-assignments-host-group'} --><!-- /ko -->\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The localized title is HTML-escaped before it is written.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.viewByHost") ), jamonWriter);
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__end(Writer jamonWriter)
    throws IOException
  {
    // A fresh content template is built on each render and gets showAddedRoles, which defaults to
    // true.
    ViewByHostGroupContent _jamon_viewByHostGroupContent = new ViewByHostGroupContent(getTemplateManager());
    _jamon_viewByHostGroupContent.setShowAddedRoles( showAddedRoles );
    _jamon_viewByHostGroupContent.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }
}
