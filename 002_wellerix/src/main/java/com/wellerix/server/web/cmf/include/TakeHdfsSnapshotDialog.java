/*
 * Entry point that callers use to render the path-snapshot modal dialog with Jamon. It holds
 * argument values in an ImplData, asks the template manager to build the implementation, renders
 * through it and then resets itself. render adds a flush on top of renderNoFlush, makeRenderer
 * wraps render for code that expects a Renderer, and makeParentRenderer lets a parent template
 * render this dialog as a child without flushing. The type declares no arguments or units beyond
 * those it inherits from the modal dialog base.
 */
package com.wellerix.server.web.cmf.include;

/**
 * Every argument listed is optional, so a caller may set none; the implementation or its base
 * supplies the defaults.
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
public class TakeHdfsSnapshotDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{

  public TakeHdfsSnapshotDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // For subclasses that pass their own template path.
  protected TakeHdfsSnapshotDialog(String p_path)
  {
    super(p_path);
  }
  public TakeHdfsSnapshotDialog()
  {
    super("/com/wellerix/server/web/cmf/include/TakeHdfsSnapshotDialog");
  }
  
  // Empty subclass that gives this dialog its own data type while keeping every field of the base
  // data.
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
  // The base calls this to create the data holder; returning this subclass is what lets the cast
  // in getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds an implementation class chosen at run time by calling its (TemplateManager, ImplData)
  // constructor through reflection. Unchecked exceptions pass through unchanged; checked ones,
  // such as a class without that constructor or an exception thrown inside it (which reflection
  // reports as a checked exception), are wrapped in RuntimeException.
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
    // Builds the default implementation directly, without reflection.
    return new TakeHdfsSnapshotDialogImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Goes through render, so output from this renderer is flushed at the end.
        TakeHdfsSnapshotDialog.this.render(jamonWriter);
      }
      
    };
  }
  
  public void render(java.io.Writer p_jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(p_jamonWriter);
    // Only this entry point flushes; nested rendering uses renderNoFlush and leaves flushing to
    // the outermost caller.
    p_jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer p_jamonWriter)
    throws java.io.IOException
  {
    // The manager picks the implementation and passes it the current data. reset runs only if
    // rendering returns normally; an IOException skips it.
    com.wellerix.server.web.cmf.include.TakeHdfsSnapshotDialog.Intf instance = (com.wellerix.server.web.cmf.include.TakeHdfsSnapshotDialog.Intf) getTemplateManager().constructImpl(this);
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
        // A parent template calls this to place the dialog inside its own output, without flushing
        // the parent's writer.
        TakeHdfsSnapshotDialog.this.renderNoFlush(jamonWriter); 
      }
      
    };
  }
  
}
