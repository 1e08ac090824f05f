/*
 * Jamon proxy for a template that takes one required FlumeComponentsSummary. A caller builds it
 * with a TemplateManager, or with the default or given path, then calls render, renderNoFlush, or
 * makeRenderer for deferred output. renderNoFlush stores the summary in ImplData, has the
 * TemplateManager build the implementation, renders through its Intf, then resets the proxy.
 * render adds a flush afterwards.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.flume.FlumeComponentsSummary;

@org.jamon.annotations.Template(
  signature="74502F520521EECD54299CB1578BDFBE",
  requiredArguments=
  {
    @org.jamon.annotations.Argument(name = "flumeSummary", type = "FlumeComponentsSummary")
  }
)
public class FlumeMetricsTables
  extends org.jamon.AbstractTemplateProxy
{
  public FlumeMetricsTables(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected FlumeMetricsTables(String p_path)
  {
    super(p_path);
  }

  public FlumeMetricsTables()
  {
    super("/com/wellerix/server/web/cmf/include/FlumeMetricsTables");
  }


  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private FlumeComponentsSummary flumeSummary;
    public void setFlumeSummary(FlumeComponentsSummary p_flumeSummary)
    {
      flumeSummary = p_flumeSummary;
    }
    public FlumeComponentsSummary getFlumeSummary()
    {
      return flumeSummary;
    }
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer p_jamonWriter)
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

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection needs a public constructor taking exactly (TemplateManager, ImplData); runtime
      // exceptions pass through unchanged, and checked ones such as a missing constructor are
      // wrapped in RuntimeException.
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
    // The default implementation class is FlumeMetricsTablesImpl, built with this proxy's manager
    // and data.
    return new FlumeMetricsTablesImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final FlumeComponentsSummary flumeSummary)
  {
    // The summary is captured now and rendered only when renderTo is called, using render, so
    // output is flushed.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer p_jamonWriter)
        throws java.io.IOException
      {
        render(p_jamonWriter
          , flumeSummary);
      }
    };
  }

  public void render(
    java.io.Writer p_jamonWriter
    , FlumeComponentsSummary flumeSummary
  )
    throws java.io.IOException
  {
    renderNoFlush(p_jamonWriter
      , flumeSummary
    );
    p_jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer p_jamonWriter
    , FlumeComponentsSummary flumeSummary
  )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setFlumeSummary(flumeSummary);
    FlumeMetricsTables.Intf instance = (FlumeMetricsTables.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_jamonWriter);
    // reset runs only after rendering returns normally; an IOException from the writer propagates
    // before it.
    reset();
  }

}
