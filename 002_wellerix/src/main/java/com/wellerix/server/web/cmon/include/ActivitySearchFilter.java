/*
 * Proxy for the Jamon template that renders an activity search filter from a metric context, a
 * rule choices string and a context query model. A caller creates it with a TemplateManager and
 * calls render, renderNoFlush or makeRenderer. renderNoFlush stores the three arguments in
 * ImplData and has the manager build an implementation from that data. It then lets the
 * implementation write and resets the proxy. render adds a flush, and makeRenderer delays the
 * whole call until renderTo.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmon.ContextQueryModel;

import org.jamon.TemplateManager;

/**
 * The required arguments are declared in the same order that render, renderNoFlush and
 * makeRenderer take them.
 */
@org.jamon.annotations.Template(signature="BA13510E8E25D7870010E8CB78371F83", requiredArguments={@org.jamon.annotations.Argument(name="contextEnum", type="MetricContextEnum"), @org.jamon.annotations.Argument(name="ruleChoices", type="String"), @org.jamon.annotations.Argument(name="queryModel", type="ContextQueryModel")}, methods={@org.jamon.annotations.Method(name="renderCannedQueries")})
public class ActivitySearchFilter
  extends org.jamon.AbstractTemplateProxy
{
  public ActivitySearchFilter(TemplateManager p_manager) { super(p_manager); }
  
  protected ActivitySearchFilter(String p_path) { super(p_path); }
  

  public ActivitySearchFilter() { super("/com/wellerix/server/web/cmon/include/ActivitySearchFilter"); }
  

  // Holds the context enum, rule choices and query model from the moment renderNoFlush sets them
  // until the implementation is constructed from this object.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private CMONSchema.MetricContextEnum m_contextEnum;
    

    public void setContextEnum(CMONSchema.MetricContextEnum p_contextEnum) { m_contextEnum = p_contextEnum; }
    public CMONSchema.MetricContextEnum getContextEnum() { return m_contextEnum; }
    
    private String m_ruleChoices;
    
    public void setRuleChoices(String p_ruleChoices) { m_ruleChoices = p_ruleChoices; }
    public String getRuleChoices() { return m_ruleChoices; }
    
    private ContextQueryModel m_queryModel;
    
    public void setQueryModel(ContextQueryModel p_queryModel) { m_queryModel = p_queryModel; }
    public ContextQueryModel getQueryModel() { return m_queryModel;
    }
  }
  

  public static abstract interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  

  // Creates this ImplData subtype, so the narrowing cast in getImplData succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData)super.getImplData(); }
  
  // Constructs any implementation class through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged, and checked ones, such as NoSuchMethodException,
  // become a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return (org.jamon.AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  // The default implementation receives the manager and the ImplData as they stand when it is
  // called.
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ActivitySearchFilterImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer writes nothing until renderTo, which then renders and flushes with the
  // captured arguments.
  public org.jamon.Renderer makeRenderer(final CMONSchema.MetricContextEnum contextEnum, final String ruleChoices, final ContextQueryModel queryModel) {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException {
        render(jamonWriter, contextEnum, ruleChoices, queryModel);
      }
    };
  }
  
  // Writes the filter, then flushes so the output reaches the writer's destination.
  public void render(java.io.Writer jamonWriter, CMONSchema.MetricContextEnum contextEnum, String ruleChoices, ContextQueryModel queryModel) throws java.io.IOException {
    renderNoFlush(jamonWriter, contextEnum, ruleChoices, queryModel);
    jamonWriter.flush();
  }
  

  // The implementation is built only after all three setters run, because it is given this
  // ImplData; reset then clears the proxy's state.
  public void renderNoFlush(java.io.Writer jamonWriter, CMONSchema.MetricContextEnum contextEnum, String ruleChoices, ContextQueryModel queryModel)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setContextEnum(contextEnum);
    implData.setRuleChoices(ruleChoices);
    implData.setQueryModel(queryModel);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
