/*
 * Defines the caller-facing Jamon template proxy for a modal dialog in which the user picks a
 * metric. It adds one required argument, `metrics`, to the optional arguments inherited from
 * ModalDialogBase. Each render path stores `metrics` in ImplData and asks the TemplateManager for
 * an implementation instance. That instance reads ImplData in its constructor and writes the
 * markup, then the proxy is reset. Because the argument lives on the proxy between these steps, a
 * call must finish before the next one stores new values.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.server.web.cmf.MetricMapsContainer;

@org.jamon.annotations.Template(
  signature="0191632E9D8F1E733C28C47A541B0E70",
  requiredArguments={@org.jamon.annotations.Argument(name = "metrics", type = "MetricMapsContainer")},
  optionalArguments={@org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
                     @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
                     @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
                     @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
                     @org.jamon.annotations.Argument(name = "templateId", type = "String"),
                     @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
                     @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),
                     @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
                     @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
                     @org.jamon.annotations.Argument(name = "id", type = "String"),
                     @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
                     @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
                     @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")},
  methods={@org.jamon.annotations.Method(name = "cancelButton"),
           @org.jamon.annotations.Method(name = "footer"),
           @org.jamon.annotations.Method(name = "dismissButton",
                      requiredArguments={@org.jamon.annotations.Argument(name = "label", type = "String"),
                                         @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
           @org.jamon.annotations.Method(name = "closeButton",
                      optionalArguments={@org.jamon.annotations.Argument(name = "clazz", type = "String")}),
           @org.jamon.annotations.Method(name = "subtitle"),
           @org.jamon.annotations.Method(name = "end"),
           @org.jamon.annotations.Method(name = "title")},
  inheritanceDepth=1)
public class SelectMetricDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // Carries argument values from the proxy to the implementation; the optional dialog arguments
  // come from the base ImplData.
  static public class ImplData 
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  
    /**
     * Stays null until renderNoFlush stores the caller's value; the implementation copies it once,
     * in its constructor.
     */
    private MetricMapsContainer m_metrics = null;
    public void setMetrics(MetricMapsContainer p_metrics)
    {
      m_metrics = p_metrics;
    }
    public MetricMapsContainer getMetrics()
    {
      return m_metrics;
    }
  }
  public interface Intf extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(
      java.io.Writer jamonWriter)
    throws java.io.IOException;
  }
  public SelectMetricDialog(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  protected SelectMetricDialog(String path)
  {
    super(path);
  }
  
  public SelectMetricDialog()
  {
    super("/com/wellerix/server/web/cmf/charts/SelectMetricDialog");
  }
  
  // Called by the base proxy to create its data holder; returning this subclass is what lets the
  // cast in getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Reflective path used when the template manager selects the implementation class. The class
  // must have a public constructor taking (TemplateManager, ImplData). Checked failures such as
  // NoSuchMethodException are wrapped in RuntimeException, and runtime exceptions are rethrown
  // unchanged.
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct path that always builds the default implementation with this proxy's manager and
    // data.
    return new SelectMetricDialogImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(
    MetricMapsContainer metrics
  )
  {
    // Nothing renders until renderTo is called; at that point it goes through render, so the
    // writer is flushed.
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        SelectMetricDialog.this.render(jamonWriter
          , metrics
        );
      }
    };
  }
  public void render(
    java.io.Writer jamonWriter
    , MetricMapsContainer metrics
  )
  throws java.io.IOException
  {
    renderNoFlush(jamonWriter
      , metrics
    );
    // Only this entry point flushes; renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }
  public void renderNoFlush(
    java.io.Writer jamonWriter
    , MetricMapsContainer metrics
  )
  throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must precede constructImpl, because the implementation constructor reads metrics from
    // ImplData and keeps that value.
    implData.setMetrics(metrics);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // Runs only after the instance has copied its values and finished writing.
    reset();
  }
  
  // Lets an enclosing layout render this dialog as its child; it calls renderNoFlush so the outer
  // writer decides when to flush.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(MetricMapsContainer metrics)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        SelectMetricDialog.this.renderNoFlush(jamonWriter
          , metrics
        );
      }
    };
  }
}
