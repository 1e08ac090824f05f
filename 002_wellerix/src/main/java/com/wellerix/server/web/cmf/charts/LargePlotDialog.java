/*
 * Proxy for a Jamon modal dialog template that inherits from ModalDialogBase one level deep and
 * adds no arguments of its own: its ImplData is empty, so every setting lives in the parent's
 * ImplData. Rendering asks the template manager for the implementation, built with the same
 * manager and ImplData, lets it write, then calls reset(). makeParentRenderer lets this dialog be
 * rendered as the child inside a parent template, going through that same path.
 */
package com.wellerix.server.web.cmf.charts;

/**
 * Lists the optional arguments and the named sections the template exposes; dismissButton requires
 * a label and a clazz, closeButton takes an optional clazz, and the other sections take no
 * arguments.
 */
@org.jamon.annotations.Template(
   signature="ED3F1DEE91B58A7FE42FAF8E2C72F802"
 , inheritanceDepth=1
 , methods={
     @org.jamon.annotations.Method(
       name="dismissButton"
       , requiredArguments=
         {   @org.jamon.annotations.Argument(name = "label", type = "String")
           , @org.jamon.annotations.Argument(name = "clazz", type = "String")
          }
       )
   , @org.jamon.annotations.Method(
       name="closeButton"
       , optionalArguments=
         {   @org.jamon.annotations.Argument(name = "clazz", type = "String")
          }
       )
   , @org.jamon.annotations.Method(
       name="title"
       )
   , @org.jamon.annotations.Method(
       name="subtitle"
       )
   , @org.jamon.annotations.Method(
       name="footer"
       )
   , @org.jamon.annotations.Method(
       name="end"
       )
   , @org.jamon.annotations.Method(
         name="cancelButton"
         )
   }
 , optionalArguments={ 
     @org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean")
   , @org.jamon.annotations.Argument(name="backdrop", type="String")
   , @org.jamon.annotations.Argument(name="bodyClass", type="String")
   , @org.jamon.annotations.Argument(name="defaultVisible", type="boolean")
   , @org.jamon.annotations.Argument(name="templateId", type="String")
   , @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean")
   , @org.jamon.annotations.Argument(name="topLevelModal", type="boolean")
   , @org.jamon.annotations.Argument(name="dialogClass", type="String")
   , @org.jamon.annotations.Argument(name="showCloseButton", type="boolean")
   , @org.jamon.annotations.Argument(name="id", type="String")
   , @org.jamon.annotations.Argument(name="showModalObservable", type="String")
   , @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean")
   , @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")
   }
)
public class LargePlotDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // The cast holds because makeImplData creates this class's ImplData; a subclass overriding
  // makeImplData must return this type or a subtype.
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  public LargePlotDialog(
    org.jamon.TemplateManager p_manager
  )
  {
    super(p_manager);
  }
  
  protected LargePlotDialog(String p_path)
  {
    super(p_path);
  }
  
  public LargePlotDialog()
  {
    super("/com/wellerix/server/web/cmf/charts/LargePlotDialog");
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class
  )
  {
    try
    {
      // Needs a public (TemplateManager, ImplData) constructor; runtime exceptions pass through,
      // and checked ones are wrapped in RuntimeException.
      return
        (org.jamon.AbstractTemplateImpl)
        p_class
        .getConstructor(new Class [] {org.jamon.TemplateManager.class, ImplData.class})
        .newInstance(new Object [] {getTemplateManager(), getImplData()});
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
    return new LargePlotDialogImpl(
      getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // Only render flushes; renderNoFlush and the parent renderer leave flushing to the caller.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cast requires the implementation the manager returns to implement this dialog's Intf,
    // not just the parent's.
    org.jamon.AbstractTemplateProxy.Intf impl =
      getTemplateManager().constructImpl(this);
    
    ((Intf) impl).renderNoFlush(jamonWriter);
    
    // Skipped when rendering throws, as it is not in a finally block.
    reset();
  }
  
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer() {
      @Override protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Delegates to this proxy, so the child output follows the same construct, render and
        // reset steps without a flush.
        LargePlotDialog.this.renderNoFlush(jamonWriter);
        
      }
      
    };
  }
  
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }
  
}
