/*
 * Proxy side of the HostSummary Jamon template, whose single required argument is a host. render
 * and renderNoFlush store the host in this proxy's ImplData and let the template manager construct
 * the implementation, which copies the host at construction. They then render it and reset; render
 * additionally flushes the writer. makeRenderer instead captures the host and defers all of this
 * until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;

@org.jamon.annotations.Template(
  signature="C9CF782F7F020F5B83403297559F860C",
  requiredArguments = @org.jamon.annotations.Argument(name = "host", type = "DbHost"))
public class HostSummary
  extends org.jamon.AbstractTemplateProxy
{
  public HostSummary(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  
  /**
   * For subclasses bound to a template path other than the default one.
   */
  protected HostSummary(String p_path)
  {
    super(p_path);
  }
  
  public HostSummary()
  {
    super("/com/wellerix/server/web/cmf/include/HostSummary");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHost(DbHost p_host)
    {
      m_host = p_host;
    }
    private DbHost m_host;
    public DbHost getHost()
    {
      return m_host;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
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
  
  /**
   * Reflective path: the implementation class needs a public constructor taking a TemplateManager
   * and this ImplData; checked reflection errors come back wrapped in RuntimeException, unchecked
   * ones unchanged.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostSummaryImpl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer(DbHost p_host)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostSummary.this.render(jamonWriter, host);
      }
      final DbHost host = p_host;
    };
  }
  public void render(final java.io.Writer jamonWriter, DbHost p_host)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_host);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, DbHost p_host)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must come before construction below, because the implementation reads the host from the
    // ImplData in its constructor.
    implData.setHost(p_host);
    Intf instance
      = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
