/*
 * Proxy for a template with no arguments that renders the log search results markup. Callers build
 * it with a TemplateManager and then call render or renderNoFlush. renderNoFlush asks the manager
 * for an implementation bound to this proxy's ImplData, casts it to Intf and has it write to the
 * writer. makeRenderer wraps the same call for later use.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9",
  requiredArguments = {
  }
)
public class LogSearchResults
  extends org.jamon.AbstractTemplateProxy
{
  public LogSearchResults(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }


  protected LogSearchResults(String p_path)
  {
    super(p_path);
  }

  public LogSearchResults()
  {
    super("/com/wellerix/server/web/cmf/include/LogSearchResults");
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

  }

  static public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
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

  // Builds an implementation by reflection through its public (TemplateManager, ImplData)
  // constructor. Unchecked exceptions pass through unchanged, while checked ones, such as a
  // missing constructor, are wrapped in RuntimeException.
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
    return new LogSearchResultsImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
         LogSearchResults.this.render(jamonWriter
        );
      }
    };
  }

  // Runs renderNoFlush and then flushes, so nothing stays buffered in the writer when it returns.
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

    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // reset is reached only when rendering returns normally; an IOException from the
    // implementation skips it.
    reset();
  }
}
