/*
 * Proxy for the HBase region health canary report page. A caller passes the event, its time
 * window, the unhealthy counts, the host links, the canary errors and the per-table results to
 * render or renderNoFlush. These store the values in ImplData, ask the TemplateManager for the
 * implementation object and have it write the page. The implementation reads ImplData only when it
 * is constructed, so every setter call must come before constructImpl, and reset follows the
 * write. makeRenderer and makeParentRenderer capture the same arguments for later rendering: the
 * first flushes at the end, and the second leaves flushing to the enclosing EventsBase layout.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.HBaseRegionHealthCanaryEventBuilder;

import java.util.List;
import java.util.NavigableMap;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * The eleven required arguments appear in the same order as the parameters of render,
 * renderNoFlush, makeRenderer and makeParentRenderer. The optional ones have no field in this
 * class's ImplData, which adds only the eleven required fields. inheritanceDepth matches the
 * child_render_4 body hook that the implementation overrides.
 */
@org.jamon.annotations.Template(
  signature="1D8BFD387755499788BAD0BAD7511B11",
  requiredArguments={
    @org.jamon.annotations.Argument(name="event", type="Event"),
    @org.jamon.annotations.Argument(name="startTime", type="Instant"),
    @org.jamon.annotations.Argument(name="endTime", type="Instant"),
    @org.jamon.annotations.Argument(name="canaryDuration", type="Duration"),
    @org.jamon.annotations.Argument(name="numUnhealthyRegions", type="int"),
    @org.jamon.annotations.Argument(name="numUnhealthyTables", type="int"),
    @org.jamon.annotations.Argument(name="numUnhealthyHosts", type="int"),
    @org.jamon.annotations.Argument(name="service", type="String"),
    @org.jamon.annotations.Argument(name="hostLinks", type="NavigableMap<String,String>"),
    @org.jamon.annotations.Argument(name="canaryErrors", type="List<String>"),
    @org.jamon.annotations.Argument(name="tableResults", type="List<HBaseTableHealthResults>")},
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
public class EventHBaseRegionHealthCanaryReport
  extends EventsBase
{
  // Used when the page is rendered through a given TemplateManager, which later builds the
  // implementation through constructImpl.
  public EventHBaseRegionHealthCanaryReport(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass template pass its own template path in place of this one.
  protected EventHBaseRegionHealthCanaryReport(String p_path) {
    super(p_path);
  }
  
  // Binds the proxy to this template's own path without needing a TemplateManager argument.
  public EventHBaseRegionHealthCanaryReport() {
    super("/com/wellerix/server/web/cmf/events/EventHBaseRegionHealthCanaryReport");
  }
  
  // Holds the arguments of one render call. Each field is a plain set and get with no copying and
  // no null check, so the lists and the map stay shared with the caller and should not change
  // while the page renders.
  public static class ImplData extends com.wellerix.server.web.cmf.events.EventsBase.ImplData { public void setEvent(Event p_event) {
      m_event = p_event;
    }
    private Event m_event;
    public Event getEvent() { return m_event; }
    
    public void setStartTime(Instant p_startTime) {
      m_startTime = p_startTime;
    }
    private Instant m_startTime;
    public Instant getStartTime() { return m_startTime; }
    
    public void setEndTime(Instant p_endTime) {
      m_endTime = p_endTime;
    }
    private Instant m_endTime;
    public Instant getEndTime() { return m_endTime; }
    
    public void setCanaryDuration(Duration p_canaryDuration) {
      m_canaryDuration = p_canaryDuration;
    }
    private Duration m_canaryDuration;
    public Duration getCanaryDuration() { return m_canaryDuration; }
    
    public void setNumUnhealthyRegions(int p_numUnhealthyRegions) {
      m_numUnhealthyRegions = p_numUnhealthyRegions;
    }
    private int m_numUnhealthyRegions;
    public int getNumUnhealthyRegions() { return m_numUnhealthyRegions; }
    
    public void setNumUnhealthyTables(int p_numUnhealthyTables) {
      m_numUnhealthyTables = p_numUnhealthyTables;
    }
    private int m_numUnhealthyTables;
    public int getNumUnhealthyTables() { return m_numUnhealthyTables; }
    
    public void setNumUnhealthyHosts(int p_numUnhealthyHosts) {
      m_numUnhealthyHosts = p_numUnhealthyHosts;
    }
    private int m_numUnhealthyHosts;
    public int getNumUnhealthyHosts() { return m_numUnhealthyHosts; }
    
    public void setService(String p_service) {
      m_service = p_service;
    }
    private String m_service;
    public String getService() { return m_service; }
    
    public void setHostLinks(NavigableMap<String,String> p_hostLinks) {
      m_hostLinks = p_hostLinks;
    }
    private NavigableMap<String,String> m_hostLinks;
    public NavigableMap<String,String> getHostLinks() { return m_hostLinks; }
    
    public void setCanaryErrors(List<String> p_canaryErrors) {
      m_canaryErrors = p_canaryErrors;
    }
    private List<String> m_canaryErrors;
    public List<String> getCanaryErrors() { return m_canaryErrors; }
    
    public void setTableResults(List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> p_tableResults) {
      m_tableResults = p_tableResults;
    }
    private List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> m_tableResults;
    public List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> getTableResults() { return m_tableResults; }
  }
  
  // Called by the proxy base to create the argument holder, so the downcast in getImplData holds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  // The contract the implementation class must meet. Its renderNoFlush takes only the writer,
  // because all arguments already sit in ImplData.
  public interface Intf extends com.wellerix.server.web.cmf.events.EventsBase.Intf {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Builds an implementation of a caller-chosen class by reflection. That class needs a public
  // constructor taking exactly (TemplateManager, this template's ImplData); otherwise
  // NoSuchMethodException is thrown and arrives wrapped in a RuntimeException. An exception thrown
  // inside that constructor comes back as InvocationTargetException, so it is wrapped too, even if
  // it is unchecked.
  @Override @SuppressWarnings({"unchecked", "rawtypes"})
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
        return (org.jamon.AbstractTemplateImpl)
            p_class.getConstructor(org.jamon.TemplateManager.class, EventHBaseRegionHealthCanaryReport.ImplData.class)
            .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      // Unchecked failures from the constructor lookup itself pass through unchanged.
      throw(e);
    } catch (Exception e) {
      throw(new RuntimeException(e));
    }
  }
  
  // Default path with no reflection: builds the known implementation class directly from the same
  // two arguments.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new EventHBaseRegionHealthCanaryReportImpl(getTemplateManager(), getImplData());
  }
  
  
  // Captures the arguments now and renders later. Each renderTo call goes through render, so the
  // writer is flushed at the end of every call.
  public org.jamon.Renderer makeRenderer(final Event event, final Instant startTime, final Instant endTime, final Duration canaryDuration, final int numUnhealthyRegions, final int numUnhealthyTables, final int numUnhealthyHosts, final String service, final NavigableMap<String,String> hostLinks, final List<String> canaryErrors, final List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> tableResults) {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException {
        EventHBaseRegionHealthCanaryReport.this.render(jamonWriter, event, startTime, endTime, canaryDuration, numUnhealthyRegions, numUnhealthyTables, numUnhealthyHosts, service, hostLinks, canaryErrors, tableResults);
      }
    };
  }
  
  
  // Writes the page and then flushes the writer; use renderNoFlush when the caller manages
  // flushing.
  public void render(java.io.Writer jamonWriter, Event event, Instant startTime, Instant endTime, Duration canaryDuration, int numUnhealthyRegions, int numUnhealthyTables, int numUnhealthyHosts, String service, NavigableMap<String,String> hostLinks, List<String> canaryErrors, List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> tableResults)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, event, startTime, endTime, canaryDuration, numUnhealthyRegions, numUnhealthyTables, numUnhealthyHosts, service, hostLinks, canaryErrors, tableResults);
    jamonWriter.flush();
  }
  
  // Copies each argument into ImplData, then has the TemplateManager build the implementation,
  // whose constructor reads these values into final fields. A value set after constructImpl would
  // not reach this render. reset runs only if the write returns normally, so an IOException leaves
  // the arguments stored until the next call overwrites them.
  public void renderNoFlush(java.io.Writer jamonWriter, Event event, Instant startTime, Instant endTime, Duration canaryDuration, int numUnhealthyRegions, int numUnhealthyTables, int numUnhealthyHosts, String service, NavigableMap<String,String> hostLinks, List<String> canaryErrors, List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> tableResults)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setEvent(event);
    implData.setStartTime(startTime);
    implData.setEndTime(endTime);
    implData.setCanaryDuration(canaryDuration);
    implData.setNumUnhealthyRegions(numUnhealthyRegions);
    implData.setNumUnhealthyTables(numUnhealthyTables);
    implData.setNumUnhealthyHosts(numUnhealthyHosts);
    implData.setService(service);
    implData.setHostLinks(hostLinks);
    implData.setCanaryErrors(canaryErrors);
    implData.setTableResults(tableResults);
    // The cast holds only if the TemplateManager returns an object implementing this template's
    // Intf, such as EventHBaseRegionHealthCanaryReportImpl.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Returns a child renderer for the EventsBase layout. When the layout calls renderChild, the
  // page is written into the layout's writer through renderNoFlush, which leaves any flush to the
  // layout.
  public EventsBase.ParentRenderer makeParentRenderer(final Event event, final Instant startTime, final Instant endTime, final Duration canaryDuration, final int numUnhealthyRegions, final int numUnhealthyTables, final int numUnhealthyHosts, final String service, final NavigableMap<String,String> hostLinks, final List<String> canaryErrors, final List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> tableResults) {
    return new EventsBase.ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException {
        EventHBaseRegionHealthCanaryReport.this.renderNoFlush(jamonWriter, event, startTime, endTime, canaryDuration, numUnhealthyRegions, numUnhealthyTables, numUnhealthyHosts, service, hostLinks, canaryErrors, tableResults);
      }
    };
  }
}
