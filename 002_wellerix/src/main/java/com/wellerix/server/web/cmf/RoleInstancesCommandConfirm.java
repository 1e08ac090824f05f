/*
 * Proxy for a Jamon modal dialog template that asks the user to confirm running a command on a set
 * of role instances. The one required argument, a RoleInstancesCommandConfirmModel, is stored in
 * ImplData by renderNoFlush. The template manager then builds RoleInstancesCommandConfirmImpl from
 * that data, which writes the dialog, and reset prepares the proxy for reuse. makeParentRenderer
 * lets ModalDialogBase drive rendering with the model fixed in advance.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature = "33A3A2356E99F66F7561E64CAC601907",
     requiredArguments = {
@Argument(
    name = "mdl",
    type = "RoleInstancesCommandConfirmModel")},
     optionalArguments = {
@Argument(
    name = "primaryActionOnEnterKey",
    type = "boolean"), 
@Argument(
    name = "backdrop",
    type = "String"), 
@Argument(
    name = "bodyClass",
    type = "String"), 
@Argument(
    name = "defaultVisible",
    type = "boolean"), 
@Argument(
    name = "templateId",
    type = "String"), 
@Argument(
    name = "focusFooterButton",
    type = "boolean"), 
@Argument(
    name = "topLevelModal",
    type = "boolean"), 
@Argument(
    name = "dialogClass",
    type = "String"), 
@Argument(
    name = "showCloseButton",
    type = "boolean"), 
@Argument(
    name = "id",
    type = "String"), 
@Argument(
    name = "showModalObservable",
    type = "String"), 
@Argument(
    name = "destroyOnClose",
    type = "boolean"), 
@Argument(
    name = "addTabIndex",
    type = "boolean")},
     inheritanceDepth = 1,
     methods = {
@Method(
    name = "cancelButton"), 
@Method(
    name = "footer"), 
@Method(
    name = "dismissButton",
    requiredArguments = {@Argument(
    name = "label",
    type = "String"),@Argument(
    name = "clazz",
    type = "String")}), 
@Method(
    name = "closeButton",
    optionalArguments = {@Argument(
    name = "clazz",
    type = "String")}), 
@Method(
    name = "subtitle"), 
@Method(
    name = "end"), 
@Method(
    name = "title")}
)
public class RoleInstancesCommandConfirm
  extends com.wellerix.server.web.common.ModalDialogBase
{

  // Type the built impl is cast to in renderNoFlush; an impl class that does not implement it
  // fails with ClassCastException.
  public interface Intf
    extends ModalDialogBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Supplies this template's ImplData subclass, so the downcast in getImplData holds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  public RoleInstancesCommandConfirm(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RoleInstancesCommandConfirm(final String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's path without being given a manager.
  public RoleInstancesCommandConfirm()
  {
    super("/com/wellerix/server/web/cmf/RoleInstancesCommandConfirm");
  }

  // Builds a given impl class through its public (TemplateManager, ImplData) constructor; checked
  // reflection failures become RuntimeException, and runtime exceptions are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Default impl, handed this proxy's own ImplData object.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleInstancesCommandConfirmImpl(getTemplateManager(), getImplData());
  }
  // Captures mdl now, and renders and then flushes only when the returned Renderer's renderTo
  // runs.
  public org.jamon.Renderer makeRenderer(final RoleInstancesCommandConfirmModel mdl)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstancesCommandConfirm.this.render(jamonWriter, mdl);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final RoleInstancesCommandConfirmModel mdl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, mdl);
    jamonWriter.flush();
  }
  // The model must be stored before the impl is built, since the impl's constructor reads it once.
  // If rendering throws, reset is skipped and the model stays in ImplData.
  public void renderNoFlush(final java.io.Writer jamonWriter, final RoleInstancesCommandConfirmModel mdl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setMdl(mdl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // ModalDialogBase calls renderChild with only a writer, so mdl is fixed when this renderer is
  // created.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final RoleInstancesCommandConfirmModel mdl)
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstancesCommandConfirm.this.renderNoFlush(jamonWriter, mdl);
      }
    };
  }

  // Holds mdl on top of the modal base's arguments; unlike optional arguments, it has no
  // IsNotDefault marker.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

    private RoleInstancesCommandConfirmModel m_mdl;
    public void setMdl(final RoleInstancesCommandConfirmModel p_mdl)
    {
      m_mdl = p_mdl;
    }
    public RoleInstancesCommandConfirmModel getMdl()
    {
      return m_mdl;
    }

  }
}
