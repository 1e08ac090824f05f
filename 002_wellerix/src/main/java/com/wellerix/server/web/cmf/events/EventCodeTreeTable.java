/*
 * Proxy for a template that takes no arguments; its annotation declares two template methods, one
 * taking a parent ID and an event code and one taking an event category. Rendering goes through
 * renderNoFlush: the template manager builds the implementation over the empty ImplData, the
 * implementation writes its output, and the proxy is reset. render adds a flush afterwards, and
 * makeRenderer defers that same call.
 */
package com.wellerix.server.web.cmf.events;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature="16641E4377F3F072614EBF98F7B441F9",
  methods={@org.jamon.annotations.Method(name="individualEventCodeCheckbox", requiredArguments={@org.jamon.annotations.Argument(name="parentID", type = "String"),
                                                                       @org.jamon.annotations.Argument(name="code", type = "EventCode")}),
           @org.jamon.annotations.Method(name="eventCategoryRow", requiredArguments=@org.jamon.annotations.Argument(name="category", type = "EventCategory"))}
)
public class EventCodeTreeTable
  extends org.jamon.AbstractTemplateProxy
{
  public EventCodeTreeTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected EventCodeTreeTable(String p_path)
  {
    super(p_path);
  }
  
  public EventCodeTreeTable()
  {
    super("/com/wellerix/server/web/cmf/events/EventCodeTreeTable");
  }
  
  // Adds no fields; it exists so constructImpl can find an implementation constructor by this
  // exact parameter type.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The chosen class needs a public constructor taking a TemplateManager and this ImplData;
      // checked reflection failures become unchecked exceptions, and runtime ones are rethrown
      // unchanged.
      return p_class.getConstructor(
        org.jamon.TemplateManager.class, EventCodeTreeTable.ImplData.class)
        .newInstance(
          getTemplateManager(), getImplData());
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EventCodeTreeTableImpl(getTemplateManager(), getImplData());
    }
  
  
  public org.jamon.Renderer makeRenderer()
  {
      // The Renderer holds no arguments, so each renderTo call renders the same output and
      // flushes.
      return new org.jamon.AbstractRenderer() {
        @Override
        public void renderTo(Writer jamonWriter)
          throws IOException
        {
          render(jamonWriter);
          }
        };
      }
  
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter
                );
    jamonWriter.flush();
    }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // With no arguments there is nothing to store before the implementation is built; reset still
    // runs afterwards so the proxy is ready for another render.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    reset();
    }
  
}
