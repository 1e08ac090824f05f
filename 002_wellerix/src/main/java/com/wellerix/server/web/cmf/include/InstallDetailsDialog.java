/*
 * Jamon proxy for a modal dialog template that inherits its frame from ModalDialogBase and takes
 * no required arguments. render and renderNoFlush have the TemplateManager construct
 * InstallDetailsDialogImpl from the current ImplData, write it, and then call reset().
 * makeParentRenderer exposes the same rendering as a ModalDialogBase.ParentRenderer, whose
 * renderChild delegates to renderNoFlush.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * inheritanceDepth 1 marks a single parent template. The optional arguments and the listed inner
 * methods (title, footer, closeButton and others) come from the modal base, and the implementation
 * overrides some of them.
 */
@Template(
  signature = "ED3F1DEE91B58A7FE42FAF8E2C72F802",
  inheritanceDepth = 1,
  optionalArguments = {
      @Argument(
          name = "primaryActionOnEnterKey",
          type = "boolean"),
          @Argument(name = "backdrop", type = "String"),
          @Argument(name = "bodyClass", type = "String"),
          @Argument(name = "defaultVisible", type = "boolean"),
          @Argument(name = "templateId", type = "String"),
          @Argument(name = "focusFooterButton", type = "boolean"),
          @Argument(name = "topLevelModal", type = "boolean"),
          @Argument(name = "dialogClass", type = "String"),
          @Argument(name = "showCloseButton", type = "boolean"),
          @Argument(name = "id", type = "String"),
          @Argument(name = "showModalObservable", type = "String"),
          @Argument(name = "destroyOnClose", type = "boolean"),
          @Argument(name = "addTabIndex", type = "boolean")
  },
  methods = {@Method(name = "cancelButton"), 
    @Method(name = "footer"),
    @Method(name = "dismissButton", requiredArguments = {@Argument(name = "label", type = "String"), @Argument(name = "clazz", type = "String")}), 
    @Method(name = "closeButton", optionalArguments = {@Argument(name = "clazz", type = "String")}), 
    @Method(name = "subtitle"), @Method(name = "end"), 
    @Method(name = "title")})
public class InstallDetailsDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public InstallDetailsDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Adds no fields; every optional value lives in the base dialog's ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }
  // Contract that renderNoFlush casts the constructed implementation to.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Supplies this subclass so the cast in getImplData() succeeds.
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
  
  // Reflective construction of an alternate implementation, which needs a public (TemplateManager,
  // ImplData) constructor. Runtime exceptions are rethrown as they are, and checked exceptions are
  // wrapped.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new InstallDetailsDialogImpl(getTemplateManager(), getImplData());
  }
  
  // Defers render(jamonWriter), including its flush, until renderTo is called.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        InstallDetailsDialog.this.render(jamonWriter);
      }
    };
  }
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  // Sets no arguments itself, so the implementation sees whatever optional values were placed on
  // getImplData() before this call. reset() is skipped if rendering throws.
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Lets the base dialog's rendering call back into this template through renderChild, which
  // writes without flushing.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        InstallDetailsDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
  // Lets a subclass use a different template path.
  protected InstallDetailsDialog(String path)
  {
    super(path);
  }
  // Binds the proxy to this template's fixed path.
  public InstallDetailsDialog()
  {
    super("/com/wellerix/server/web/cmf/include/InstallDetailsDialog");
  }
}
