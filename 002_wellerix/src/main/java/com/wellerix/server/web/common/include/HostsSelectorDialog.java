/*
 * Proxy for a Jamon template that extends ModalDialogBase one level deep and adds no arguments of
 * its own. The annotation lists the inherited optional arguments, such as id, backdrop and
 * dialogClass. It also lists inherited methods such as title, footer and closeButton. Its ImplData
 * and Intf extend the base types without new members, so every dialog setting lives in the base
 * ImplData. Direct rendering goes through renderNoFlush, which builds a HostsSelectorDialogImpl
 * via the template manager. makeParentRenderer instead hands the base type a ParentRenderer whose
 * child part is this dialog's renderNoFlush.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="ED3F1DEE91B58A7FE42FAF8E2C72F802", inheritanceDepth=1, methods={@org.jamon.annotations.Method(name="cancelButton"), @org.jamon.annotations.Method(name="footer"), @org.jamon.annotations.Method(name="dismissButton", requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="closeButton", optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="subtitle"), @org.jamon.annotations.Method(name="end"), @org.jamon.annotations.Method(name="title")}, optionalArguments={@org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean"), @org.jamon.annotations.Argument(name="backdrop", type="String"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"), @org.jamon.annotations.Argument(name="templateId", type="String"), @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"), @org.jamon.annotations.Argument(name="topLevelModal", type="boolean"), @org.jamon.annotations.Argument(name="dialogClass", type="String"), @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"), @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="showModalObservable", type="String"), @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"), @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")})
public class HostsSelectorDialog
  extends ModalDialogBase
{
  
  public HostsSelectorDialog(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  protected HostsSelectorDialog(String p_path)
  {
    super(p_path);
  }
  
  public HostsSelectorDialog()
  {
    super("/com/wellerix/server/web/common/include/HostsSelectorDialog");
  }
  
  
  // Adds no fields, so all stored options belong to ModalDialogBase.ImplData.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {}
  
  public static abstract interface Intf
    extends ModalDialogBase.Intf
  {
    public abstract void renderNoFlush(Writer p_writer)
      throws IOException;
  }
  
  // Overrides the base factory so that getImplData's downcast to this ImplData type succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Calls the given class's (TemplateManager, ImplData) constructor through reflection, passing
  // this proxy's manager and data. Runtime exceptions propagate unchanged and checked ones are
  // wrapped.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new HostsSelectorDialogImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        HostsSelectorDialog.this.render(jamonWriter);
      }
    };
  }
  
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // Builds the Impl from the current ImplData, so any options must be set before this call.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  
  // The ParentRenderer fills its renderChild hook by calling this dialog's renderNoFlush, which
  // writes to whatever writer the parent passes in.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        HostsSelectorDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
