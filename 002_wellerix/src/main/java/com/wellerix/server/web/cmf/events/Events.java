/*
 * Proxy for the Events page template. Callers pass the service-name map and time control model,
 * which are stored on an ImplData shared with the implementation. The template manager then builds
 * the implementation (EventsImpl by default) and renders it. ImplData extends the base page's
 * data, and the annotation lists loggedIn and selectedAppTab as optional arguments alongside the
 * title and bodyclass methods.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

@org.jamon.annotations.Template(
  signature="F844DBC1E65CF27DC93AAF19E8A0FA4E",
  requiredArguments={
    @org.jamon.annotations.Argument(name="displayNameToServiceNames", type="Map<String,String>"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
  methods={
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="bodyclass")},
  inheritanceDepth=3)
public class Events
  extends  EventsBase
{

  public Events(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses supply their own template path.
  protected Events(String p_path)
  {
    super(p_path);
  }
  public Events()
  {
    super("/com/wellerix/server/web/cmf/events/Events");
  }
  // Creates the Events-specific ImplData; the downcast in getImplData depends on this.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new Events.ImplData();
  }

  @Override public Events.ImplData getImplData()
  {
    return (Events.ImplData) super.getImplData();
  }



  // Reflectively calls the chosen class's (TemplateManager, Events.ImplData) constructor. Runtime
  // exceptions pass through unchanged, while checked reflection failures, such as a missing
  // constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
             .getConstructor(new Class [] { org.jamon.TemplateManager.class, Events.ImplData.class })
             .newInstance(new Object [] { getTemplateManager(), getImplData()});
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
    return new EventsImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments in a Renderer whose renderTo calls render, so output is flushed after
  // writing.
  public org.jamon.Renderer makeRenderer(final Map<String,String> displayNameToServiceNames, final TimeControlModel timeControlModel)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        Events.this.render(jamonWriter, displayNameToServiceNames, timeControlModel);
      }
    };
  }
  public void render(final Writer jamonWriter, Map<String,String> displayNameToServiceNames, TimeControlModel timeControlModel)
    throws IOException
  {
    renderNoFlush(jamonWriter, displayNameToServiceNames, timeControlModel);
    jamonWriter.flush();
  }
  // The arguments must be set on ImplData before constructImpl, because the implementation's
  // constructor copies them from it. reset runs only after rendering completes, so an IOException
  // from the implementation skips it.
  public void renderNoFlush(final Writer jamonWriter, Map<String,String> displayNameToServiceNames, TimeControlModel timeControlModel)
    throws IOException
  {
    Events.ImplData implData = getImplData();
    implData.setDisplayNameToServiceNames(displayNameToServiceNames);
    implData.setTimeControlModel(timeControlModel);
    Events.Intf instance;
    instance = (Events.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Used when Events is itself extended: the returned ParentRenderer renders this template through
  // renderNoFlush with the captured arguments, without flushing.
  public EventsBase.ParentRenderer makeParentRenderer(final Map<String,String> displayNameToServiceNames, final TimeControlModel timeControlModel)
  {
    return new EventsBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        Events.this.renderNoFlush(jamonWriter, displayNameToServiceNames, timeControlModel);
      }
    };
  }
  // Carries the two required arguments from the proxy's setters to EventsImpl's constructor; no
  // null checks are applied to either value.
  public static class ImplData
    extends  EventsBase.ImplData
  {

    // displayNameToServiceNames
    private Map<String,String> m_displayNameToServiceNames;
    public void setDisplayNameToServiceNames(Map<String,String> displayNameToServiceNames)
    {
      m_displayNameToServiceNames = displayNameToServiceNames;
    }
    public Map<String,String> getDisplayNameToServiceNames()
    {
      return m_displayNameToServiceNames;
    }

    // timeControlModel
    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
    }
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }

  }
  // renderNoFlush takes only a writer because every argument is read from ImplData.
  public interface Intf
    extends  EventsBase.Intf
  {


    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
