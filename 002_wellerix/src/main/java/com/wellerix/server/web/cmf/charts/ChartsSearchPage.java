/*
 * Proxy for the chart builder page, whose one required argument is the Plot. View name, view
 * display name, mode, context, subject, metric and return URL are optional, and each has a
 * chainable setter on the proxy. Those setters write into the same ImplData that renderNoFlush
 * later fills with the plot. The TemplateManager then builds ChartsSearchPageImpl from that data,
 * and the ChartsBase layout above it renders the page. After each render the proxy is reset.
 * Optional values must therefore be set again before every render.
 */
package com.wellerix.server.web.cmf.charts;

import java.util.Map;
import com.wellerix.enterprise.JsonUtil;

/**
 * The chart builder page: the search form of the time-series query and the plot it starts from, with the view, subject, metric and context it was opened for.
 */
@org.jamon.annotations.Template(signature="27F36B86F1F468614D49D7B3C3C50C0B", requiredArguments={ @org.jamon.annotations.Argument(name="plot", type="Plot") }, inheritanceDepth=3)
public class ChartsSearchPage
  extends com.wellerix.server.web.cmf.charts.ChartsBase
{
  // Carries the plot together with the optional page values. ChartsBase.ImplData contributes the
  // layout's own arguments. Unset fields stay null, and the implementation writes each null as an
  // empty attribute, or as "{}" for the context.
  public static class ImplData
    extends com.wellerix.server.web.cmf.charts.ChartsBase.ImplData
  {
    public void setPlot(Plot p_plot)
    {
      m_plot = p_plot;
    }
    private Plot m_plot;
    public Plot getPlot()
    {
      return m_plot;
    }

    public void setViewDisplayName(String p_viewDisplayName)
    {
      m_viewDisplayName = p_viewDisplayName;
    }
    private String m_viewDisplayName;
    public String getViewDisplayName()
    {
      return m_viewDisplayName;
    }

    public void setViewName(String p_viewName)
    {
      m_viewName = p_viewName;
    }
    private String m_viewName;
    public String getViewName()
    {
      return m_viewName;
    }

    public void setMode(String p_mode)
    {
      m_mode = p_mode;
    }
    private String m_mode;
    public String getMode()
    {
      return m_mode;
    }

    public void setContext(Map<String,String> p_context)
    {
      m_context = p_context;
    }
    private Map<String,String> m_context;
    public Map<String,String> getContext()
    {
      return m_context;
    }

    public void setSubject(String p_subject)
    {
      m_subject = p_subject;
    }
    private String m_subject;
    public String getSubject()
    {
      return m_subject;
    }

    public void setMetric(String p_metric)
    {
      m_metric = p_metric;
    }
    private String m_metric;
    public String getMetric()
    {
      return m_metric;
    }

    public void setReturnUrl(String p_returnUrl)
    {
      m_returnUrl = p_returnUrl;
    }
    private String m_returnUrl;
    public String getReturnUrl()
    {
      return m_returnUrl;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.charts.ChartsBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected ChartsSearchPage(String path)
  {
    super(path);
  }

  public ChartsSearchPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  public ChartsSearchPage()
  {
    super("/com/wellerix/server/web/cmf/charts/ChartsSearchPage");
  }


  // Each optional setter returns this, so calls chain. An example is new
  // ChartsSearchPage(m).setViewName(v).setMode(md).render(w, plot).
  public final ChartsSearchPage setViewDisplayName(String p_viewDisplayName)
  {
    getImplData().setViewDisplayName(p_viewDisplayName);
    return this;
  }

  public final ChartsSearchPage setViewName(String p_viewName)
  {
    getImplData().setViewName(p_viewName);
    return this;
  }

  public final ChartsSearchPage setMode(String p_mode)
  {
    getImplData().setMode(p_mode);
    return this;
  }

  public final ChartsSearchPage setContext(Map<String,String> p_context)
  {
    getImplData().setContext(p_context);
    return this;
  }

  public final ChartsSearchPage setSubject(String p_subject)
  {
    getImplData().setSubject(p_subject);
    return this;
  }

  public final ChartsSearchPage setMetric(String p_metric)
  {
    getImplData().setMetric(p_metric);
    return this;
  }

  public final ChartsSearchPage setReturnUrl(String p_returnUrl)
  {
    getImplData().setReturnUrl(p_returnUrl);
    return this;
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

  // Reflective construction for a given implementation class. Unchecked exceptions are rethrown as
  // they are, and checked ones are wrapped.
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

  // Default implementation used when the TemplateManager does not choose another class.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ChartsSearchPageImpl(getTemplateManager(), getImplData());
  }

  // The plot and any optional values already set are applied only when the returned renderer runs.
  public org.jamon.Renderer makeRenderer(final Plot plot)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ChartsSearchPage.this.render(jamonWriter, plot);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, Plot plot)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, plot);
    jamonWriter.flush();
  }

  // The plot goes into ImplData last, next to the optional values set earlier through the chained
  // setters. The implementation copies all of them when it is constructed. reset() runs only after
  // rendering, so the next render starts without the earlier optional values.
  public void renderNoFlush(java.io.Writer jamonWriter, Plot plot)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setPlot(plot);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
