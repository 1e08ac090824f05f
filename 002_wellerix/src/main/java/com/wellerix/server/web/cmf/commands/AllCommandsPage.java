/*
 * Proxy for the commands page of all clusters. Its required arguments are the time control model,
 * held in HomeBase's ImplData, and the URLs of the active and recent command data. renderNoFlush
 * stores all three in ImplData and builds AllCommandsPageImpl through the TemplateManager. It then
 * renders that implementation and resets the proxy. render adds a flush, and makeRenderer defers
 * the same call.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

/**
 * The commands page of all clusters: the active and the recent commands tables, filled from the two data URLs.
 */
@org.jamon.annotations.Template(signature="780112A09373630626A2FD547058368F", requiredArguments={ @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="activeDataUrl", type="String"), @org.jamon.annotations.Argument(name="recentDataUrl", type="String") }, inheritanceDepth=3)
public class AllCommandsPage
  extends com.wellerix.server.web.cmf.HomeBase
{
  // Adds the two data URLs to HomeBase's data. The time control model uses the inherited setter.
  public static class ImplData
    extends com.wellerix.server.web.cmf.HomeBase.ImplData
  {
    public void setActiveDataUrl(String p_activeDataUrl)
    {
      m_activeDataUrl = p_activeDataUrl;
    }
    private String m_activeDataUrl;
    public String getActiveDataUrl()
    {
      return m_activeDataUrl;
    }

    public void setRecentDataUrl(String p_recentDataUrl)
    {
      m_recentDataUrl = p_recentDataUrl;
    }
    private String m_recentDataUrl;
    public String getRecentDataUrl()
    {
      return m_recentDataUrl;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.HomeBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected AllCommandsPage(String path)
  {
    super(path);
  }

  public AllCommandsPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  public AllCommandsPage()
  {
    super("/com/wellerix/server/web/cmf/commands/AllCommandsPage");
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

  // Builds the given implementation class through its (TemplateManager, ImplData) constructor.
  // Checked reflection errors are wrapped in a RuntimeException.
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
    return new AllCommandsPageImpl(getTemplateManager(), getImplData());
  }

  // All three arguments are captured and applied only when renderTo runs.
  public org.jamon.Renderer makeRenderer(final TimeControlModel timeControlModel, final String activeDataUrl, final String recentDataUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AllCommandsPage.this.render(jamonWriter, timeControlModel, activeDataUrl, recentDataUrl);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, TimeControlModel timeControlModel, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeControlModel, activeDataUrl, recentDataUrl);
    jamonWriter.flush();
  }

  // All arguments must be in ImplData before constructImpl, because the implementation copies the
  // URLs in its constructor. reset() afterwards clears them for the next render.
  public void renderNoFlush(java.io.Writer jamonWriter, TimeControlModel timeControlModel, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTimeControlModel(timeControlModel);
    implData.setActiveDataUrl(activeDataUrl);
    implData.setRecentDataUrl(recentDataUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
