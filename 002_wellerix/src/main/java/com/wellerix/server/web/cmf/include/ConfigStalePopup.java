/*
 * Proxy for the stale-configuration modal dialog, built on ModalDialogBase. A caller constructs it
 * with a TemplateManager (or the no-argument form naming the template path), sets any inherited
 * arguments, and then calls render or renderNoFlush. renderNoFlush has the manager build the
 * implementation from this proxy's ImplData, renders it, and then calls reset. makeParentRenderer
 * lets a parent template render this dialog as its child through the same path.
 */
package com.wellerix.server.web.cmf.include;

/**
 * The annotation lists optional arguments such as id, destroyOnClose and defaultVisible and
 * methods such as title and footer; there are no required top-level arguments.
 */
@org.jamon.annotations.Template(
  signature = "1A06404C9AD2F0EB8B6B8D1431EDDD11",
  inheritanceDepth = 1,
  optionalArguments =
  {
    @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
    @org.jamon.annotations.Argument(name = "id", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "dialogClass", type = "String")
  },
  methods =
  {
    @org.jamon.annotations.Method(name = "footer"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "cancelButton"),
    @org.jamon.annotations.Method(name = "closeButton", optionalArguments = @org.jamon.annotations.Argument(name = "clazz", type = "String")),
    @org.jamon.annotations.Method(name = "end"),
    @org.jamon.annotations.Method(name = "dismissButton", requiredArguments =
    {
      @org.jamon.annotations.Argument(name = "label", type = "String"),
      @org.jamon.annotations.Argument(name = "clazz", type = "String")
    })
  }
)
public class ConfigStalePopup
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public ConfigStalePopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ConfigStalePopup(String p_path)
  {
    super(p_path);
  }
  
  public ConfigStalePopup()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigStalePopup");
  }
  
  // Adds no fields, so every stored argument comes from ModalDialogBase.ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Creating this template's own ImplData type here is what keeps the cast in getImplData below
  // valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigStalePopup.ImplData();
  }
  
  @Override
  public ConfigStalePopup.ImplData getImplData()
  {
    return (ConfigStalePopup.ImplData) super.getImplData();
  }
  
  // Any replacement class must declare a public (TemplateManager, ConfigStalePopup.ImplData)
  // constructor, because it is looked up reflectively. RuntimeExceptions pass through unchanged;
  // checked ones such as NoSuchMethodException are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ConfigStalePopup.ImplData.class })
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
  
  // Without a replacement class, the implementation is ConfigStalePopupImpl.
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ConfigStalePopupImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    // The renderer delegates to render, so output written through it is flushed.
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ConfigStalePopup.this.render(jamonWriter);
      }
    }
    ;
  }
  
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Flushing happens once, after the whole dialog is written.
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    ConfigStalePopup.Intf instance = (ConfigStalePopup.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset only runs when rendering completes; if renderNoFlush throws, the proxy is not reset.
    reset();
  }
  
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    // When this dialog is a parent's child, renderChild writes it without flushing and leaves
    // flushing to the parent.
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ConfigStalePopup.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
