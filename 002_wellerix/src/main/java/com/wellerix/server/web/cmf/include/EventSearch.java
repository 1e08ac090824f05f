/*
 * Jamon proxy for a template with one required argument, eventServerLogsUrl, and no optional ones.
 * The argument travels through makeRenderer, render or renderNoFlush, and is stored on this
 * proxy's ImplData just before the template manager builds the implementation. The implementation
 * is EventSearchImpl by default, and it receives that same ImplData. After a successful render the
 * proxy is reset.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateProxy;

@org.jamon.annotations.Template(
  signature="BEA524B919E5AB096FCA6B9F04E12168",
  requiredArguments={
    @org.jamon.annotations.Argument(name="eventServerLogsUrl", type="String")
  },
  optionalArguments={
    
  }
)
public class EventSearch 
  extends AbstractTemplateProxy
{



  public EventSearch(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected EventSearch(String p_path)
  {
    super(p_path);
  }


  public EventSearch()
  {
    super("/com/wellerix/server/web/cmf/include/EventSearch");
  }


  // Holds the logs URL, which stays null until renderNoFlush stores the value passed in.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    public void setEventServerLogsUrl(String p_eventServerLogsUrl)
    {
      m_eventServerLogsUrl = p_eventServerLogsUrl;
    }
    private String m_eventServerLogsUrl;
    public String getEventServerLogsUrl()
    {
      return m_eventServerLogsUrl;
    }

  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;


  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.include.EventSearch.ImplData();
  }

  @Override
  public com.wellerix.server.web.cmf.include.EventSearch.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.include.EventSearch.ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // A replacement implementation must declare a constructor taking (TemplateManager,
      // EventSearch.ImplData). A missing one surfaces as a RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.EventSearch.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.EventSearchImpl(getTemplateManager(), getImplData());
  }

  // Captures the URL now but renders only when renderTo runs, and each run stores the URL on the
  // proxy's ImplData again.
  public org.jamon.Renderer makeRenderer(final String eventServerLogsUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        EventSearch.this.render(jamonWriter, eventServerLogsUrl);
      }
    };
  }

  public void render(Writer jamonWriter, final String eventServerLogsUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, eventServerLogsUrl);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, final String eventServerLogsUrl)
    throws IOException
  {
    EventSearch.ImplData implData = getImplData();
    // Must come before constructImpl(this), because the implementation is built from this ImplData
    // and takes its argument values from it.
    implData.setEventServerLogsUrl(eventServerLogsUrl);
    com.wellerix.server.web.cmf.include.EventSearch.Intf instance = (com.wellerix.server.web.cmf.include.EventSearch.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
