/*
 * Defines a modal dialog template for extra log search settings, built on ModalDialogBase. The
 * annotation records the base's optional arguments, such as id and dialogClass, and its
 * overridable sections: footer, title and the buttons. The proxy renders on its own through
 * renderNoFlush, or as the child content of the base dialog through makeParentRenderer. Its
 * ImplData extends the base's ImplData so that the dialog options and this template's data share
 * one object.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature = "1A06404C9AD2F0EB8B6B8D1431EDDD11",
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
    @org.jamon.annotations.Argument(name = "id", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "dialogClass", type = "String")
  },

  methods = {
    @org.jamon.annotations.Method(name = "footer", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name = "title", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name = "cancelButton"),
    @org.jamon.annotations.Method(name = "closeButton", requiredArguments={},  optionalArguments=@org.jamon.annotations.Argument(name = "clazz", type = "String") ),
    @org.jamon.annotations.Method(name = "end"), 
    @org.jamon.annotations.Method(name = "dismissButton", requiredArguments={
    @org.jamon.annotations.Argument(name = "label", type = "String"),
    @org.jamon.annotations.Argument(name = "clazz", type = "String")
    }, optionalArguments={})
  },
  
  inheritanceDepth = 1
  
)
public class LogSearchAdditionalSettings
  extends com.wellerix.server.web.common.ModalDialogBase
{
  
  public LogSearchAdditionalSettings(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected LogSearchAdditionalSettings(final String p_path)
  {
    super(p_path);
  }
  
  public LogSearchAdditionalSettings()
  {
    super("/com/wellerix/server/web/cmf/include/LogSearchAdditionalSettings");
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The TemplateManager builds the implementation through this proxy's constructImpl, which
    // supplies the shared ImplData.
    Intf intf = (Intf) getTemplateManager().constructImpl(this);
    intf.renderNoFlush(jamonWriter);
    reset();
  }
  
  
  
  // -- begin interface
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  } // end interface
  
  // Returning this subclass is what lets getImplData cast the stored data to
  // LogSearchAdditionalSettings.ImplData without failing.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Runtime exceptions pass through unchanged, and checked reflection failures are wrapped in
  // RuntimeException.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(  new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl() 
  {
    return new LogSearchAdditionalSettingsImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        LogSearchAdditionalSettings.this.render(jamonWriter
          );
      }
    };
  }
  
  // Flushes only after the whole dialog has been written, unlike renderNoFlush.
  public void render(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  { 
    renderNoFlush(jamonWriter
      );
    jamonWriter.flush();
  }
  
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }
  
  // The base dialog template calls renderChild at the point where its body goes. This proxy's
  // renderNoFlush then writes the settings content into that writer without flushing.
  public ParentRenderer makeParentRenderer() {
    return new ParentRenderer() {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        LogSearchAdditionalSettings.this.renderNoFlush(jamonWriter
          );
      }
    };
  }
}
