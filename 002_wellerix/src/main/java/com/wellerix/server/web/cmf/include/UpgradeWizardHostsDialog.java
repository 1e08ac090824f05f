/*
 * Entry point that callers use to render the upgrade wizard hosts dialog with Jamon. A call to
 * renderNoFlush has the template manager build an implementation from the current ImplData, writes
 * the dialog through it, and then resets this object. render is renderNoFlush followed by a flush,
 * makeRenderer exposes render as a Renderer, and makeParentRenderer lets an enclosing template
 * embed the dialog without flushing. Apart from its template path and implementation class, every
 * argument and unit it accepts comes from the modal dialog base.
 */
package com.wellerix.server.web.cmf.include;

/**
 * All thirteen arguments are optional, so the dialog can be rendered without setting any; defaults
 * come from the implementation and its base.
 */
@org.jamon.annotations.Template(
  signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
  inheritanceDepth=1,
  optionalArguments= {
    @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
    @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
    @org.jamon.annotations.Argument(name = "templateId", type = "String"),
    @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),
    @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
    @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "id", type = "String"),
    @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
    @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
    @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")
  },
  methods= {
    @org.jamon.annotations.Method(name = "cancelButton"),
    @org.jamon.annotations.Method(name = "footer"),
    @org.jamon.annotations.Method(
      name="dismissButton",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "label", type = "String"),
        @org.jamon.annotations.Argument(name = "clazz", type = "String")
      }
    ),
    @org.jamon.annotations.Method(
      name="closeButton",
      optionalArguments = {
        @org.jamon.annotations.Argument(name = "clazz", type = "String")
      }
    ),
    @org.jamon.annotations.Method(name = "subtitle"),
    @org.jamon.annotations.Method(name = "end"),
    @org.jamon.annotations.Method(name = "title")
  }
)
public class UpgradeWizardHostsDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{

  public UpgradeWizardHostsDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass point at its own template path.
  protected UpgradeWizardHostsDialog(String p_path)
  {
    super(p_path);
  }
  public UpgradeWizardHostsDialog()
  {
    super("/com/wellerix/server/web/cmf/include/UpgradeWizardHostsDialog");
  }
  
  // Adds no fields of its own; it exists so the dialog has a distinct data type for the casts
  // below.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // The base creates the data holder through this method, which is why getImplData can cast to
  // this subclass.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Looks up the (TemplateManager, ImplData) constructor on the requested class by reflection and
  // invokes it with this proxy's manager and data. RuntimeExceptions are rethrown as they are; any
  // checked failure, including an exception raised inside the constructor, comes back wrapped in a
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Default implementation, built directly.
    return new UpgradeWizardHostsDialogImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Delegates to render, so this renderer always flushes after writing.
        UpgradeWizardHostsDialog.this.render(jamonWriter);
      }
      
    };
  }
  
  public void render(java.io.Writer p_jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(p_jamonWriter);
    // The flush happens only after the whole dialog has been written.
    p_jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer p_jamonWriter)
    throws java.io.IOException
  {
    // The manager decides which implementation class to use and gives it the current data; reset
    // is reached only when rendering finishes without an exception.
    com.wellerix.server.web.cmf.include.UpgradeWizardHostsDialog.Intf instance = (com.wellerix.server.web.cmf.include.UpgradeWizardHostsDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_jamonWriter); 
    reset();
  }
  
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Used when a parent template renders this dialog as its child; it avoids flushing so the
        // parent keeps control of the writer.
        UpgradeWizardHostsDialog.this.renderNoFlush(jamonWriter); 
      }
      
    };
  }
  
}
