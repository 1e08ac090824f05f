/*
 * Collects the host and its HostResources for the resources page and hands rendering to
 * HostResourcesPageImpl through the Jamon template manager. render, renderNoFlush and the Renderer
 * from makeRenderer all end in renderNoFlush. That method stores both arguments in the ImplData,
 * has the manager construct the implementation from it, renders it and calls reset().
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

/**
 * The resources page of a host: the ports, paths and memory that its roles take, role by role.
 */
@org.jamon.annotations.Template(signature="3A73FC195CD6B705178948053ACD6591", requiredArguments={ @org.jamon.annotations.Argument(name="host", type="DbHost"), @org.jamon.annotations.Argument(name="hr", type="HostResources") }, inheritanceDepth=4)
public class HostResourcesPage
  extends HostBase
{
  // Holds the HostResources argument next to the host kept by HostBase.ImplData.
  public static class ImplData
    extends HostBase.ImplData
  {
    public void setHr(HostResources p_hr)
    {
      m_hr = p_hr;
    }
    private HostResources m_hr;
    public HostResources getHr()
    {
      return m_hr;
    }
  }
  public interface Intf
    extends HostBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected HostResourcesPage(String path)
  {
    super(path);
  }

  public HostResourcesPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  public HostResourcesPage()
  {
    super("/com/wellerix/server/web/cmf/HostResourcesPage");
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
  // any implementation class must declare that constructor; checked exceptions come back wrapped
  // in RuntimeException.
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
    return new HostResourcesPageImpl(getTemplateManager(), getImplData());
  }

  // The returned Renderer captures host and hr and renders only when renderTo is called, so they
  // must still be valid then.
  public org.jamon.Renderer makeRenderer(final DbHost host, final HostResources hr)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostResourcesPage.this.render(jamonWriter, host, hr);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbHost host, HostResources hr)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, hr);
    jamonWriter.flush();
  }

  // Both arguments are set before construction because HostResourcesPageImpl reads them in its
  // constructor.
  public void renderNoFlush(java.io.Writer jamonWriter, DbHost host, HostResources hr)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setHost(host);
    implData.setHr(hr);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
