/*
 * Template proxy for the server log page, whose single required argument is the log text.
 * renderNoFlush stores the text in ImplData, has the template manager build a ServerLogImpl that
 * copies it in its constructor, renders, and then resets. render adds a flush, and makeRenderer
 * defers the whole call until a writer is given. Page-level options such as pageId or loggedIn
 * come from LogsBase.ImplData.
 */
package com.wellerix.server.web.cmf;

/**
 * Template proxy for the server log page: the tail of the server's own log file, or a message
 * when there is no log.
 */
@org.jamon.annotations.Template(
  signature = "E1F3A5C7B9D0E2F4A6C8B0D2E4F6A8C1",
  inheritanceDepth = 4,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "log", type = "String") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") },
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") }
)
public class ServerLog
  extends LogsBase
{
  public ServerLog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ServerLog(String p_path)
  {
    super(p_path);
  }

  public ServerLog()
  {
    // Uses the template path matching this class's package and name.
    super("/com/wellerix/server/web/cmf/ServerLog");
  }

  // The log text has no was-set flag, so every render call must supply it.
  public static class ImplData
    extends LogsBase.ImplData
  {
    private String m_log;
    public void setLog(String p_log)
    {
      m_log = p_log;
    }
    public String getLog()
    {
      return m_log;
    }
  }

  public interface Intf
    extends LogsBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // The subclass returned here is what the cast in getImplData relies on.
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

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires a public constructor taking (TemplateManager, ImplData); checked failures from
      // lookup or construction are wrapped in RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through so they are not wrapped twice.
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
    return new ServerLogImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final String log)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Calls the outer render, so each renderTo ends with a flush.
        render(jamonWriter, log);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, String log)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, log);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, String log)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must be set before constructImpl, because ServerLogImpl reads it in its constructor.
    implData.setLog(log);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not reached if construction or rendering throws.
    reset();
  }
}
