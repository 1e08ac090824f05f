/*
 * Jamon template proxy for a debug page that takes a list of events. The caller passes the list to
 * render or renderNoFlush; renderNoFlush stores it in ImplData, has the template manager build the
 * implementation, which reads the list in its constructor, renders, and then calls reset.
 * makeRenderer and makeParentRenderer capture the list so rendering can run later, the first
 * flushing afterwards and the second leaving flushing to the enclosing template.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.event.Event;

import java.util.List;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Jamon metadata: the event list is the only required argument and becomes the extra parameter of
 * each render entry point.
 */
@Template(
    signature = "B5A32D4E8C921E922C496739F0042ED3",
    requiredArguments = { @Argument(name = "events", type = "List<Event>") },
    optionalArguments = {
      @Argument(name = "pageId", type = "String"),
      @Argument(name = "pageClass", type = "String"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "allowNoLicense", type = "boolean"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "selectedAppTab", type = "String") },
    methods = {
      @Method(name = "bodyclass"),
      @Method(name = "renderTitleBar"),
      @Method(name = "pageclass"),
      @Method(name = "title") },
    inheritanceDepth = 3)
public class AlertsDebug
  extends DebugBase
{

  // Binds the proxy to the manager that later builds the implementation.
  public AlertsDebug(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AlertsDebug(java.lang.String p_path)
  {
    super(p_path);
  }

  public AlertsDebug()
  {
    // Uses this template's own path as its identity.
    super("/com/wellerix/server/web/cmf/debug/AlertsDebug");
  }

  // Holds the event list from renderNoFlush until the implementation's constructor reads it; the
  // list reference is stored as given.
  public static class ImplData
    extends DebugBase.ImplData
  {
    private List<Event> m_events;

    public void setEvents(List<Event> p_events)
    {
      m_events = p_events;
    }

    public List<Event> getEvents()
    {
      return m_events;
    }

  }

  public interface Intf
    extends DebugBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Returning this subclass keeps the cast in getImplData valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires the implementation class to declare a (TemplateManager, ImplData) constructor; a
      // missing one surfaces as a wrapped RuntimeException.
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    // Builds the implementation directly, without reflection.
    return new AlertsDebugImpl(this.getTemplateManager(), getImplData());
  }

  // The list is captured when the renderer is made, so changes before rendering are reflected.
  public org.jamon.Renderer makeRenderer(final List<Event> events)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AlertsDebug.this.render(jamonWriter, events);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, List<Event> events)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, events);
    // Flushes after the page is fully written.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, List<Event> events)
    throws java.io.IOException
  {
    ImplData implData = getImplData();

    // Stored before constructImpl, since the implementation reads it during construction.
    implData.setEvents(events);

    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called only after rendering, once the implementation holds its own reference.
    reset();
  }

  public ParentRenderer makeParentRenderer(final List<Event> events)
  {
    return new ParentRenderer()
    {
      @Override protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Skips flushing so the enclosing template decides when output is written out.
        AlertsDebug.this.renderNoFlush(jamonWriter, events);
      }
    };
  }

}
