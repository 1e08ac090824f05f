/*
 * Defines a modal dialog template that adds nothing to the argument set of ModalDialogBase and
 * relies on RuleDialogImpl for its defaults and content. Rendering can start here, through render,
 * renderNoFlush or a Renderer. It can also start from the parent side through makeParentRenderer,
 * whose renderChild calls back into renderNoFlush. In each path the TemplateManager builds the
 * implementation through constructImpl with this proxy's ImplData, and reset runs after a render
 * that completes.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

/**
 * Every argument listed is optional and belongs to the base dialog. Of the method units, title,
 * footer and end are overridden in RuleDialogImpl, and cancelButton is called from its footer.
 */
@org.jamon.annotations.Template(
  signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
  inheritanceDepth=1,
  optionalArguments={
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
    
    @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")},
  methods={
    @org.jamon.annotations.Method(name = "cancelButton"),
    
    @org.jamon.annotations.Method(name = "footer"),
    
    @org.jamon.annotations.Method(name = "dismissButton", requiredArguments={
      @org.jamon.annotations.Argument(name = "label", type = "String"),
      
      @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
    @org.jamon.annotations.Method(name = "closeButton", optionalArguments={
      @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
    @org.jamon.annotations.Method(name = "subtitle"),
    
    @org.jamon.annotations.Method(name = "end"),
    
    @org.jamon.annotations.Method(name = "title")})
public class RuleDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  
  
  
  public RuleDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RuleDialog(String p_path)
  {
    super(p_path);
  }
  
  public RuleDialog()
  {
    // The fixed path mirrors this package and class name.
    super("/com/wellerix/server/web/cmf/rman/pools/include/RuleDialog");
  }
  
  // Holds no fields of its own; the optional dialog settings live in the base ImplData, and
  // RuleDialogImpl supplies their defaults.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    
  }
  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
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
  
  // Reflective construction through the (TemplateManager, ImplData) constructor; runtime
  // exceptions pass through as they are and checked ones are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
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
    // Always builds RuleDialogImpl, which fills in this dialog's defaults inside its constructor.
    return new RuleDialogImpl(getTemplateManager(), getImplData());
  }
  
  // No arguments are captured, so each renderTo acts like calling render on this proxy at that
  // moment, with whatever settings its ImplData then holds.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RuleDialog.this.render(jamonWriter );
      }
      
    };
  }
  
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter );
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // With no arguments of its own, the implementation sees whatever optional settings were put in
    // the ImplData before this call.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // This runs only after a render that completes; an exception skips it.
    reset();
  }
  
  // Lets the base template's rendering hand control to this dialog; renderChild uses
  // renderNoFlush, so no flush happens on this path.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer()
  {
     return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer() {
       @Override
       protected void renderChild(final java.io.Writer jamonWriter) throws java.io.IOException
       {
         RuleDialog.this.renderNoFlush(jamonWriter);
       }
     };
  }
  
}
