/*
 * Defines a second modal dialog template over ModalDialogBase with the same optional arguments and
 * method units as RuleDialog, leaving all content and defaults to RuleReorderDialogImpl. A caller
 * can render directly through render or renderNoFlush, defer through makeRenderer, or let the base
 * template drive it through makeParentRenderer. Each path asks the TemplateManager for an
 * implementation, which is constructed with this proxy's ImplData, and reset follows a render that
 * completes.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

/**
 * The argument and method lists are identical to RuleDialog's, so the same optional dialog
 * settings can be set on either proxy.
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
public class RuleReorderDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  
  
  
  public RuleReorderDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RuleReorderDialog(String p_path)
  {
    super(p_path);
  }
  
  public RuleReorderDialog()
  {
    // The fixed path mirrors this package and class name.
    super("/com/wellerix/server/web/cmf/rman/pools/include/RuleReorderDialog");
  }
  
  // Holds no fields beyond the base ImplData, since this dialog takes no arguments of its own.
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
  
  // Builds the implementation reflectively through its (TemplateManager, ImplData) constructor;
  // runtime exceptions pass through unchanged, while checked ones, including an
  // InvocationTargetException from that constructor, are wrapped in RuntimeException.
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
    // Always builds RuleReorderDialogImpl from this proxy's ImplData.
    return new RuleReorderDialogImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is captured, so each renderTo renders with the settings the ImplData holds at that
  // moment and then flushes.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RuleReorderDialog.this.render(jamonWriter );
      }
      
    };
  }
  
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter );
    // The flush is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // The manager calls back into constructImpl, so the implementation shares this proxy's
    // ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // This is skipped if rendering throws, since it is not in a finally block.
    reset();
  }
  
  // Lets the base template's rendering hand control to this dialog; renderChild writes through
  // renderNoFlush, so this path never flushes the writer itself.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer()
  {
     return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer() {
       @Override
       protected void renderChild(final java.io.Writer jamonWriter) throws java.io.IOException
       {
         RuleReorderDialog.this.renderNoFlush(jamonWriter);
       }
     };
  }
  
}
