/*
 * Template proxy for a debug page that shows a single event. A caller passes the event to `render`
 * or `renderNoFlush`, which stores it in this proxy's `ImplData`. The proxy then has the
 * `TemplateManager` build the implementation, renders it and resets the proxy. The event may be
 * null, since the implementation renders a fallback message for that case.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.event.Event;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "8B62BFEE9A686190D76EA1BFC89EB3F7", inheritanceDepth = 3,
  requiredArguments = { @Argument(name = "event", type = "Event") },
  optionalArguments = { @Argument(name = "pageId", type = "String"),
    @Argument(name = "pageClass", type = "String"), @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"), @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String") },
  methods = { @Method(name = "bodyclass"), @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"), @Method(name = "title") })
public class SingleEventDebug extends DebugBase
{
  // Holds the required event argument so the implementation constructor can read it together with
  // the base page's optional arguments.
  public static class ImplData extends DebugBase.ImplData
  {
    private Event m_event;

    public void setEvent(Event event)
    {
      m_event = event;

    }

    public Event getEvent()
    {
      return m_event;
    }
  }

  public SingleEventDebug(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected SingleEventDebug(String path)
  {
    super(path);
  }

  public SingleEventDebug()
  {
    // The no-argument form locates the template by its fixed classpath path.
    super("/com/wellerix/server/web/cmf/debug/SingleEventDebug");
  }

  public static interface Intf extends DebugBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective construction requires a public constructor taking `(TemplateManager, ImplData)`;
  // runtime exceptions propagate unchanged, and checked reflection failures are wrapped in
  // `RuntimeException`.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] {
        TemplateManager.class, ImplData.class
      }).newInstance(new Object[] {
        getTemplateManager(), getImplData()
      });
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

  protected AbstractTemplateImpl constructImpl()
  {
    return new SingleEventDebugImpl(getTemplateManager(), getImplData());
  }

  // The renderer captures `event` and delegates to `render`, so each use flushes the writer.
  public Renderer makeRenderer(final Event event)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        SingleEventDebug.this.render(jamonWriter, event);
      }
    };
  }

  public void render(Writer jamonWriter, Event event)
    throws IOException
  {
    renderNoFlush(jamonWriter, event);
    jamonWriter.flush();
  }

  // The event is stored before the implementation is built because its constructor copies it.
  // `reset()` afterwards replaces the ImplData so the event is not reused by a later render.
  public void renderNoFlush(Writer jamonWriter, Event event)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setEvent(event);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Intended for embedding in a parent template: it renders without flushing and leaves the writer
  // open to the parent.
  public ParentRenderer makeParentRenderer(final Event event)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        SingleEventDebug.this.renderNoFlush(jamonWriter, event);
      }

    };
  }

}
