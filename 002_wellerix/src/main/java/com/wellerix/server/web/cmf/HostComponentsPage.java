/*
 * Carries the one required argument, host, of the host components page and starts its rendering;
 * it adds no optional arguments to those of HostBase. renderNoFlush stores the host on the shared
 * ImplData and has the TemplateManager build the implementation, which renders from that data. The
 * proxy is then reset. render does the same and then flushes.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.server.web.common.I18n;

/**
 * The components page of a host: name, version and release of each active component that its agent reported.
 */
@org.jamon.annotations.Template(signature="3AB1129501608454E24B978BB022B2FD", requiredArguments={ @org.jamon.annotations.Argument(name="host", type="DbHost") }, inheritanceDepth=4)
public class HostComponentsPage
  extends HostBase
{
  // Adds no fields. It gives makeImplData and getImplData a type of this page, which the
  // implementation constructors take.
  public static class ImplData
    extends HostBase.ImplData
  {  }
  public interface Intf
    extends HostBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected HostComponentsPage(String path)
  {
    super(path);
  }

  public HostComponentsPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  public HostComponentsPage()
  {
    super("/com/wellerix/server/web/cmf/HostComponentsPage");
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

  // Builds an implementation class by reflection through its (TemplateManager, ImplData)
  // constructor. Unchecked exceptions pass through, and checked ones are wrapped in
  // RuntimeException.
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
    return new HostComponentsPageImpl(getTemplateManager(), getImplData());
  }

  // Captures the host now and renders only when renderTo is called.
  public org.jamon.Renderer makeRenderer(final DbHost host)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostComponentsPage.this.render(jamonWriter, host);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbHost host)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, DbHost host)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setHost(host);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
