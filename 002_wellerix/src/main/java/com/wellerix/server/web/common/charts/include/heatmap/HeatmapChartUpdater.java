/*
 * Entry point for rendering the heatmap updater script. A caller passes the four required
 * arguments through render, renderNoFlush or makeRenderer, and they are stored in ImplData. The
 * template manager then builds a HeatmapChartUpdaterImpl that reads them and writes the output.
 * ImplData is the state the two classes share, so the arguments must be stored before the
 * implementation is constructed, and reset() follows each render so they are not left behind for a
 * later call.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import org.joda.time.Instant;

@org.jamon.annotations.Template(
  signature="023A53D15F9E6323FA10E53558A88927",
  requiredArguments=
  {
    @org.jamon.annotations.Argument(name="entity", type="HeatmapEntity"),
    @org.jamon.annotations.Argument(name="instant", type="Instant"),
    @org.jamon.annotations.Argument(name="currentMode", type="boolean"),
    @org.jamon.annotations.Argument(name="key", type="String")
  })
public class HeatmapChartUpdater
  extends org.jamon.AbstractTemplateProxy
{
  
  public HeatmapChartUpdater(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HeatmapChartUpdater(String p_path)
  {
    super(p_path);
  }
  
  public HeatmapChartUpdater()
  {
    super("/com/wellerix/server/web/common/charts/include/heatmap/HeatmapChartUpdater");
  }
  
  // Holds the four required arguments on their way from the proxy to the implementation. Unlike
  // optional arguments they carry no default flags, so an unset field stays null or false.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setEntity(HeatmapEntity entity) { m_entity = entity; }
    public HeatmapEntity getEntity() { return m_entity; }
    private HeatmapEntity m_entity;
    public void setInstant(Instant instant) { m_instant = instant; }
    public Instant getInstant() { return m_instant; }
    private Instant m_instant;
    public void setCurrentMode(boolean currentMode) { m_currentMode = currentMode; }
    public boolean getCurrentMode() { return m_currentMode; }
    private boolean m_currentMode;
    public void setKey(String key) { m_key = key; }
    public String getKey() { return m_key; }
    private String m_key;
  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData();}
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  @SuppressWarnings("unchecked")
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
            return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
          }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HeatmapChartUpdaterImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments in a Renderer so the output can be written later. Each renderTo call
  // runs render and therefore flushes the writer.
  public org.jamon.Renderer makeRenderer(final HeatmapEntity entity, final Instant instant, final boolean currentMode, final String key)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HeatmapChartUpdater.this.render(jamonWriter, entity, instant, currentMode, key);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, HeatmapEntity entity, Instant instant, boolean currentMode, String key)
    throws java.io.IOException
  { 
    renderNoFlush(jamonWriter, entity, instant, currentMode, key);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, HeatmapEntity entity, Instant instant, boolean currentMode, String key)
    throws java.io.IOException
  {
    
    // All four arguments must be set before constructImpl, because the implementation copies them
    // in its constructor.
    ImplData implData = getImplData();
    implData.setEntity(entity);
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    implData.setKey(key);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
