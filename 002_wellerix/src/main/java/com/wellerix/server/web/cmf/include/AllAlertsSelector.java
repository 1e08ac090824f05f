/*
 * Caller-facing proxy for the Jamon template that draws one alert-type selector row. It can
 * optionally draw an accordion of alert contexts below that row. Callers may chain setClosed and
 * setAccordionOptionsToTargetIds, then call render or renderNoFlush with the required type. Every
 * argument is collected in the ImplData object returned by getImplData. renderNoFlush stores the
 * type, has the TemplateManager build the implementation from this proxy, renders it, and then
 * calls reset. Defaults for optional arguments that were never set are filled in by the
 * implementation, which reads the __IsNotDefault flags kept here.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.AlertData;

import java.util.Map;

@org.jamon.annotations.Template(
    signature="01F1D130C01BB68A3D782275CFBE2794",
    requiredArguments={
        @org.jamon.annotations.Argument(name="type",
            type="AlertItemType")},
    optionalArguments={
        @org.jamon.annotations.Argument(name="closed",
            type="boolean"),
        @org.jamon.annotations.Argument(name="accordionOptionsToTargetIds",
            type="Map<AlertData,String>")})
public class AllAlertsSelector
  extends org.jamon.AbstractTemplateProxy
{
  // This holder carries the arguments from the proxy to the implementation's constructor. Each
  // optional argument is paired with a flag that records whether a caller supplied it.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
        public void setType(AlertData.AlertItemType p_type) { m_type = p_type; }
        private AlertData.AlertItemType m_type;
        public AlertData.AlertItemType getType() { return m_type; }
        
        /**
         * The flag is set even when the value passed is false. Because of that, an explicit false
         * survives, while an untouched flag lets the implementation apply its default of true.
         */
        public void setClosed(boolean p_closed) {
          m_closed = p_closed;
          m_closed__IsNotDefault = true;
        }
        private boolean m_closed;
        public boolean getClosed() { return m_closed; }
        private boolean m_closed__IsNotDefault;
        public boolean getClosed__IsNotDefault() {
          return m_closed__IsNotDefault;
        }
        
        /**
         * A null passed here still counts as explicitly set. It has the same effect as the
         * default, because the implementation also defaults this argument to null.
         */
        public void setAccordionOptionsToTargetIds(Map<AlertData, String> p_accordionOptionsToTargetIds) {
          m_accordionOptionsToTargetIds = p_accordionOptionsToTargetIds;
          m_accordionOptionsToTargetIds__IsNotDefault = true;
        }
        private Map<AlertData, String> m_accordionOptionsToTargetIds;
        public Map<AlertData, String> getAccordionOptionsToTargetIds() { return m_accordionOptionsToTargetIds; }
        private boolean m_accordionOptionsToTargetIds__IsNotDefault;
        public boolean getAccordionOptionsToTargetIds__IsNotDefault() {
          return m_accordionOptionsToTargetIds__IsNotDefault;
        }
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  protected boolean closed;
  protected Map<AlertData, String> accordionOptionsToTargetIds;
  public AllAlertsSelector(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AllAlertsSelector(String p_path)
  {
    super(p_path);
  }
  
  public AllAlertsSelector() {
    super("/com/wellerix/server/web/cmf/include/AllAlertsSelector");
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  // The setters return this so that calls can be chained before render, for example new
  // AllAlertsSelector().setClosed(false).render(w, type).
  public final AllAlertsSelector setClosed(boolean p_closed)
  {
    getImplData().setClosed(p_closed);
    return this;
  }
  
  public final AllAlertsSelector setAccordionOptionsToTargetIds(Map<AlertData, String> p_accordionOptionsToTargetIds)
  {
    getImplData().setAccordionOptionsToTargetIds(p_accordionOptionsToTargetIds);
    return this;
  }
  
  // The requested class must declare a public constructor taking (TemplateManager, ImplData).
  // Runtime exceptions from the reflective call are rethrown unchanged. Checked ones, such as
  // NoSuchMethodException or InvocationTargetException, are wrapped in RuntimeException.
  @SuppressWarnings("unchecked")
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        ImplData.class).newInstance(
        getTemplateManager(),
        getImplData());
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
  
  // This is the direct path used when no alternate implementation class is requested. It builds
  // AllAlertsSelectorImpl with this proxy's current ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AllAlertsSelectorImpl(getTemplateManager(), getImplData());
  }
  
  // The renderer captures the type and renders through this proxy when renderTo is called.
  // Optional values therefore come from whatever the ImplData holds at that moment, not when the
  // renderer was made.
  public org.jamon.Renderer makeRenderer(final AlertData.AlertItemType type)
  {
    return new org.jamon.AbstractRenderer() {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter, type);
        }
      };
  }
  
  // Same as renderNoFlush, but flushes the writer afterwards.
  public void render(final java.io.Writer jamonWriter, final AlertData.AlertItemType type)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, type);
    jamonWriter.flush();
  }
  
  // The type is written into the shared ImplData before the implementation is constructed, because
  // the implementation's constructor copies every field at that point. reset runs only if
  // rendering returns normally; an IOException from the writer propagates before reaching it.
  public void renderNoFlush(final java.io.Writer jamonWriter, final AlertData.AlertItemType type)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setType(type);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    reset();
  }
}
