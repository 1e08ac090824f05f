/*
 * Proxy base for templates that write a tag for one static file: ImplData carries source, which a
 * subclass proxy such as Css or Script stores before building its implementation. ParentRenderer
 * lets that subclass be driven through this base type, with renderChild forwarding source to the
 * subclass's own render call.
 */
package com.wellerix.server.web.common.include;

/**
 * The parent template of the tags that load a static file (stylesheets, scripts); the child
 * writes the tag for its {@code source}.
 */
@org.jamon.annotations.Template(signature="6E2C7B0F4A1D4E3B8C5A9D0E1F2A3B4C",
  requiredArguments={
    @org.jamon.annotations.Argument(name="source", type="String")})
public abstract class StaticResource
  extends org.jamon.AbstractTemplateProxy
{
  protected StaticResource(String p_path)
  {
    super(p_path);
  }

  public StaticResource(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setSource(String source)
    {
      m_source = source;
    }
    public String getSource()
    {
      return m_source;
    }
    private String m_source;
  }

  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) (super.getImplData());
  }

  // Inner, not static, so each renderer is bound to the proxy that made it; render adds a flush
  // after renderNoFlush, which writes without flushing.
  public abstract class ParentRenderer
  {
    protected abstract void renderChild(java.io.Writer jamonWriter, String source)
      throws java.io.IOException;

    public void render(java.io.Writer jamonWriter, String source) throws java.io.IOException
    {
      renderNoFlush(jamonWriter, source);
      jamonWriter.flush();
    }

    public void renderNoFlush(java.io.Writer jamonWriter, String source)
      throws java.io.IOException
    {
      renderChild(jamonWriter, source);
    }
  }
}
