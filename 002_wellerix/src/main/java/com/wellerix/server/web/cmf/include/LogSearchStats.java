/*
 * Proxy for a modal dialog template that extends ModalDialogBase at inheritance depth one and
 * takes no arguments of its own; its annotation lists optional arguments and footer, title and
 * button methods for the inherited dialog. Rendering follows the same path as the other proxies:
 * the template manager supplies an implementation bound to ImplData, it is cast to Intf and it
 * writes to the writer. makeParentRenderer returns a ModalDialogBase.ParentRenderer whose
 * renderChild renders this template without flushing.
 */
package com.wellerix.server.web.cmf.include;

/**
 * This jamon generates a modal dialog to show statistics for a Log Search
 * operation.
 */
@org.jamon.annotations.Template(
  signature = "1A06404C9AD2F0EB8B6B8D1431EDDD11",
  inheritanceDepth = 1,
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
    @org.jamon.annotations.Argument(name = "id", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "dialogClass", type = "String")
  },
  methods = {
    @org.jamon.annotations.Method(name = "footer"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "cancelButton"),
    @org.jamon.annotations.Method(name = "closeButton", optionalArguments = {
      @org.jamon.annotations.Argument(name = "clazz", type = "String")
    }),
    @org.jamon.annotations.Method(name = "end"),
    @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {
      @org.jamon.annotations.Argument(name = "label", type = "String"),
      @org.jamon.annotations.Argument(name = "clazz", type = "String")
    })
  }
)
public class LogSearchStats
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public LogSearchStats(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }


  protected LogSearchStats(String p_path)
  {
    super(p_path);
  }

  public LogSearchStats()
  {
    super("/com/wellerix/server/web/cmf/include/LogSearchStats");
  }

  // Adds no fields; any dialog settings are kept in the ModalDialogBase ImplData it extends.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

  }

  static public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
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

  // Builds the implementation by reflection through its public (TemplateManager, ImplData)
  // constructor, rethrowing unchecked exceptions as they are and wrapping checked ones in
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
    return new LogSearchStatsImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
         LogSearchStats.this.render(jamonWriter
        );
      }
    };
  }

  // Same as renderNoFlush followed by a flush of the writer.
  public void render(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    this.renderNoFlush(jamonWriter
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {

    // The manager chooses the implementation for this proxy, and the cast requires it to implement
    // this Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // reset is reached only when rendering returns normally; an IOException skips it.
    reset();
  }

  // renderChild calls renderNoFlush on this proxy, so the child writes into whatever writer the
  // caller of renderChild supplies and leaves flushing to that caller.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(
  )
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        LogSearchStats.this.renderNoFlush(jamonWriter
        );
      }
    };
  }
}
