/*
 * Proxy for the event search page, with a TimeControlModel and an event server logs URL as its two
 * required arguments. render and renderNoFlush store both values in ImplData, have the
 * TemplateManager build an object implementing Intf and let it write the page, then call reset.
 * The values must be set before constructImpl, because the implementation is built from the holder
 * at that point. makeRenderer defers this and flushes at the end; makeParentRenderer lets the
 * EventsBase layout pull the page in as its child without flushing.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.common.TimeControlModel;

@org.jamon.annotations.Template(
  signature="C66C0CEDA35846D9ACAF126A50B033CC",
  requiredArguments={
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="eventServerLogsUrl", type="String")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
  methods={
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title")},
  inheritanceDepth=4)
public class EventSearchPage
  extends EventsBase
{
  // Used when rendering through a given TemplateManager, which later calls back into
  // constructImpl.
  public EventSearchPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass template supply its own template path.
  protected EventSearchPage(String p_path) {
    super(p_path);
  }
  
  // Binds the proxy to this template's own path.
  public EventSearchPage() {
    super("/com/wellerix/server/web/cmf/events/EventSearchPage");
  }
  
  // Holds the two arguments by reference with no null checks, so a null value is passed to the
  // implementation unchanged.
  public static class ImplData extends com.wellerix.server.web.cmf.events.EventsBase.ImplData { public void setTimeControlModel(TimeControlModel p_timeControlModel) {
      m_timeControlModel = p_timeControlModel;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    
    public void setEventServerLogsUrl(String p_eventServerLogsUrl) {
      m_eventServerLogsUrl = p_eventServerLogsUrl;
    }
    private String m_eventServerLogsUrl;
    public String getEventServerLogsUrl() { return m_eventServerLogsUrl; }
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  public interface Intf extends com.wellerix.server.web.cmf.events.EventsBase.Intf {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // The reflective build needs a public constructor taking (TemplateManager,
  // EventSearchPage.ImplData). Checked reflection failures, including exceptions thrown inside
  // that constructor, are wrapped in RuntimeException; unchecked ones from the lookup itself are
  // rethrown as they are.
  @Override @SuppressWarnings({"unchecked", "rawtypes"})
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
        return (org.jamon.AbstractTemplateImpl)
            p_class.getConstructor(org.jamon.TemplateManager.class, EventSearchPage.ImplData.class)
            .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw(e);
    } catch (Exception e) {
      throw(new RuntimeException(e));
    }
  }
  
  // Default path: builds EventSearchPageImpl directly, with no reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new EventSearchPageImpl(getTemplateManager(), getImplData());
  }
  
  
  // Defers rendering. Each renderTo call runs render, so it flushes the writer when done.
  public org.jamon.Renderer makeRenderer(final TimeControlModel timeControlModel, final String eventServerLogsUrl) {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException {
        EventSearchPage.this.render(jamonWriter, timeControlModel, eventServerLogsUrl);
      }
    };
  }
  
  
  public void render(java.io.Writer jamonWriter, TimeControlModel timeControlModel, String eventServerLogsUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeControlModel, eventServerLogsUrl);
    jamonWriter.flush();
  }
  
  // Order matters here: both setters run before constructImpl, and reset runs only after a normal
  // return. A failed write leaves both arguments stored until the next call replaces them.
  public void renderNoFlush(java.io.Writer jamonWriter, TimeControlModel timeControlModel, String eventServerLogsUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTimeControlModel(timeControlModel);
    implData.setEventServerLogsUrl(eventServerLogsUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Child renderer for the EventsBase layout. renderChild writes this page into the layout's
  // writer and leaves flushing to the layout.
  public EventsBase.ParentRenderer makeParentRenderer(final TimeControlModel timeControlModel, final String eventServerLogsUrl) {
    return new EventsBase.ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException {
        EventSearchPage.this.renderNoFlush(jamonWriter, timeControlModel, eventServerLogsUrl);
      }
    };
  }
}
