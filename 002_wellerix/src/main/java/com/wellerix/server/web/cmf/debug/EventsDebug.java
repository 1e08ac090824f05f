/*
 * Proxy for a debug page listing events, built on the DebugBase template, with the event list as
 * its only required argument. render and renderNoFlush put the list in ImplData, build an
 * implementation through the TemplateManager, let it write, and then reset. makeRenderer delays
 * that call until renderTo runs. makeParentRenderer lets a DebugBase ParentRenderer call
 * renderNoFlush as its child content. EventsDebugImpl is the default implementation.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.event.Event;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature = "B5A32D4E8C921E922C496739F0042ED3",
  inheritanceDepth = 3,
  requiredArguments = { @org.jamon.annotations.Argument(name = "events", type = "List<Event>") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  }
)
public class EventsDebug
  extends DebugBase
{
  // Adds the event list to what DebugBase.ImplData holds. EventsDebugImpl reads the list once, in
  // its constructor.
  public static class ImplData
    extends DebugBase.ImplData
  {
    private java.util.List<com.wellerix.cmf.event.Event> m_events;
    
    public void setEvents(java.util.List<com.wellerix.cmf.event.Event> p_events) { m_events = p_events; }
    
    public java.util.List<com.wellerix.cmf.event.Event> getEvents() { return m_events; }
  }
  
  public EventsDebug(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected EventsDebug(String p_path) { super(p_path); }
  
  public EventsDebug()
  {
    super("/com/wellerix/server/web/cmf/debug/EventsDebug");
  }
  
  public static abstract interface Intf
    extends DebugBase.Intf
  {
    public abstract void renderNoFlush(Writer writer)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData() { return (ImplData)super.getImplData(); }
  
  // Calls the class's (TemplateManager, EventsDebug.ImplData) constructor by reflection, passing
  // this proxy's manager and ImplData. Checked failures, such as a missing constructor, become
  // RuntimeException. Unchecked ones are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl)p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, EventsDebug.ImplData.class })
        
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { throw e;
    } catch (Exception e) {
      throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EventsDebugImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final java.util.List<Event> events)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        EventsDebug.this.render(jamonWriter, events);
      }
    };
  }
  
  public void render(Writer jamonWriter, java.util.List<Event> events) throws IOException
  {
    renderNoFlush(jamonWriter, events);
    jamonWriter.flush();
  }
  


  // setEvents must come before constructImpl, since the implementation copies the list when it is
  // constructed. reset runs only if rendering completes without an exception.
  public void renderNoFlush(Writer jamonWriter, java.util.List<Event> events) throws IOException
  {
    ImplData implData = getImplData();
    implData.setEvents(events);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // The list is captured here. renderChild calls renderNoFlush, so this path never flushes the
  // writer itself.
  public DebugBase.ParentRenderer makeParentRenderer(final java.util.List<Event> events)
  {
    return new DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter) throws IOException {
        EventsDebug.this.renderNoFlush(jamonWriter, events);
      }
    };
  }
}
