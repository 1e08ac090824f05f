/*
 * Proxy for a modal dialog popup that takes no arguments of its own and builds on ModalDialogBase,
 * whose optional arguments it accepts through the inherited ImplData. render and renderNoFlush ask
 * the template manager to construct the implementation from the shared argument holder, write it,
 * and reset the proxy, so any options set apply to one render. makeParentRenderer gives the base
 * template a way to call back into this popup when it renders the child part.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="ED3F1DEE91B58A7FE42FAF8E2C72F802", inheritanceDepth=1, optionalArguments={@org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean"), @org.jamon.annotations.Argument(name="backdrop", type="String"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"), @org.jamon.annotations.Argument(name="templateId", type="String"), @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"), @org.jamon.annotations.Argument(name="topLevelModal", type="boolean"), @org.jamon.annotations.Argument(name="dialogClass", type="String"), @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"), @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="showModalObservable", type="String"), @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"), @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")}, methods={@org.jamon.annotations.Method(name="cancelButton"), @org.jamon.annotations.Method(name="footer"), @org.jamon.annotations.Method(name="dismissButton", requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="closeButton", optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="subtitle"), @org.jamon.annotations.Method(name="end"), @org.jamon.annotations.Method(name="title")})
public class WizardGroupMembershipPopup
  extends ModalDialogBase
{
  public WizardGroupMembershipPopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected WizardGroupMembershipPopup(String p_path)
  {
    super(p_path);
  }
  
  public WizardGroupMembershipPopup()
  {
    super("/com/wellerix/server/web/cmf/include/WizardGroupMembershipPopup");
  }
  
  // Adds no fields of its own; options such as id or destroyOnClose are read and written through
  // the base class.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {}
  
  public static abstract interface Intf
    extends ModalDialogBase.Intf
  {
    abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // The downcast holds because makeImplData above is what creates the holder.
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // Builds an instance of the requested class through its (TemplateManager, ImplData)
      // constructor; checked reflection errors are rethrown wrapped in RuntimeException, unchecked
      // ones unchanged.
      return (org.jamon.AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new WizardGroupMembershipPopupImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer defers output until renderTo, which calls render and so flushes the
  // writer.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        WizardGroupMembershipPopup.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the options set for this render, so a reused proxy does not carry them into the next
    // call.
    reset();
  }
  
  // Supplies the base dialog template with a child renderer; renderChild writes this popup through
  // renderNoFlush, so the output is not flushed there and the proxy is reset afterwards.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter) throws IOException {
        WizardGroupMembershipPopup.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
