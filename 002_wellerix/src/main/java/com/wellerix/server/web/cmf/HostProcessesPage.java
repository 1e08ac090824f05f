/*
 * Collects the arguments for the host processes page and hands rendering to HostProcessesPageImpl
 * through the Jamon template manager. A caller calls render or renderNoFlush directly, or gets a
 * Renderer from makeRenderer. Each path stores host and shr in the ImplData, asks the manager for
 * an implementation built from that data, renders it and then calls reset().
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

/**
 * The processes page of a host: the table of the processes of its last heartbeat.
 */
@org.jamon.annotations.Template(signature="82CBC535FEBAF2C9492F81071DA7F411", requiredArguments={ @org.jamon.annotations.Argument(name="host", type="DbHost"), @org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry") }, inheritanceDepth=4)
public class HostProcessesPage
  extends HostBase
{
  // Adds the service handler registry to the argument data; the host itself is held by the
  // inherited HostBase.ImplData.
  public static class ImplData
    extends HostBase.ImplData
  {
    public void setShr(ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }
  }
  public interface Intf
    extends HostBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected HostProcessesPage(String path)
  {
    super(path);
  }

  public HostProcessesPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  public HostProcessesPage()
  {
    super("/com/wellerix/server/web/cmf/HostProcessesPage");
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

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor, so
  // any implementation class must declare that constructor. Runtime exceptions pass through
  // unchanged, and checked ones are wrapped in RuntimeException.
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostProcessesPageImpl(getTemplateManager(), getImplData());
  }

  // The returned Renderer captures host and shr and renders only when renderTo is called.
  public org.jamon.Renderer makeRenderer(final DbHost host, final ServiceHandlerRegistry shr)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostProcessesPage.this.render(jamonWriter, host, shr);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbHost host, ServiceHandlerRegistry shr)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, shr);
    jamonWriter.flush();
  }

  // The arguments must be set before the implementation is constructed, because its constructor
  // copies them; reset() follows so this call's arguments are not reused by the next one.
  public void renderNoFlush(java.io.Writer jamonWriter, DbHost host, ServiceHandlerRegistry shr)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setHost(host);
    implData.setShr(shr);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
