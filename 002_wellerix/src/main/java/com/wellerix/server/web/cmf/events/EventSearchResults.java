/*
 * Renders event search results through a Jamon template proxy, taking the search result, a chart
 * XML URL, paging values, a full-page flag, the total result count and a service-name map. Each
 * render call first copies these arguments into a nested ImplData holder. The template manager
 * then builds an implementation over that holder, and the implementation writes to the given
 * Writer. The proxy calls reset() once rendering finishes, and makeRenderer wraps the same call so
 * it can run later against any Writer.
 */
package com.wellerix.server.web.cmf.events;

import java.util.Map;

/**
 * The annotation declares the seven required arguments, in the order render takes them, and no
 * optional arguments.
 */
@org.jamon.annotations.Template(
  signature="C81DAA859F070CDC910467B525B21412",
  requiredArguments={
  @org.jamon.annotations.Argument(name = "result", type = "EventSearchResult"),
  @org.jamon.annotations.Argument(name = "chartXMLURL", type = "String"),
  @org.jamon.annotations.Argument(name = "numResultsPerPage", type = "int"),
  @org.jamon.annotations.Argument(name = "currentPage", type = "int"),
  @org.jamon.annotations.Argument(name = "fullPage", type = "boolean"),
  @org.jamon.annotations.Argument(name = "totalResults", type = "int"),
  @org.jamon.annotations.Argument(name = "serviceNameToDisplayNames", type = "Map<String,String>")},
  optionalArguments={})
public class EventSearchResults
  extends org.jamon.AbstractTemplateProxy
{
  // Uses the given TemplateManager to build the implementation that does the rendering.
  public EventSearchResults(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass bind the proxy to a different template path.
  protected EventSearchResults(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's own path.
  public EventSearchResults()
  {
    super("/com/wellerix/server/web/cmf/events/EventSearchResults");
  }

  // Carries the render arguments from renderNoFlush to the implementation. The setters store
  // values as given with no checks, so a null result or map reaches the implementation unchanged.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    public void setResult(EventSearchResult result)
    {
      m_result = result;
    }
    public EventSearchResult getResult()
    {
      return m_result;
    }
    private EventSearchResult m_result;

    public void setChartXMLURL(String chartXMLURL)
    {
      m_chartXMLURL = chartXMLURL;
    }
    public String getChartXMLURL()
    {
      return m_chartXMLURL;
    }
    private String m_chartXMLURL;

    public void setNumResultsPerPage(int numResultsPerPage)
    {
      m_numResultsPerPage = numResultsPerPage;
    }
    public int getNumResultsPerPage()
    {
      return m_numResultsPerPage;
    }
    private int m_numResultsPerPage;

    public void setCurrentPage(int currentPage)
    {
      m_currentPage = currentPage;
    }
    public int getCurrentPage()
    {
      return m_currentPage;
    }
    private int m_currentPage;

    public void setFullPage(boolean fullPage)
    {
      m_fullPage = fullPage;
    }
    public boolean getFullPage()
    {
      return m_fullPage;
    }
    private boolean m_fullPage;

    public void setTotalResults(int totalResults)
    {
      m_totalResults = totalResults;
    }
    public int getTotalResults()
    {
      return m_totalResults;
    }
    private int m_totalResults;

    public void setServiceNameToDisplayNames(Map<String,String> serviceNameToDisplayNames)
    {
      m_serviceNameToDisplayNames = serviceNameToDisplayNames;
    }
    public Map<String,String> getServiceNameToDisplayNames()
    {
      return m_serviceNameToDisplayNames;
    }
    private Map<String,String> m_serviceNameToDisplayNames;

  }
  // Every implementation built in renderNoFlush is cast to this interface.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // The base class calls this method to create its holder, which is why the cast in getImplData
  // can succeed.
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

  // Looks up a constructor taking (TemplateManager, ImplData) by reflection and invokes it.
  // Runtime exceptions are rethrown unchanged, while checked ones are wrapped in RuntimeException,
  // for example NoSuchMethodException when the class lacks that constructor.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance( new Object [] { getTemplateManager(), getImplData() } );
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

  // The default implementation receives the same manager and holder.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EventSearchResultsImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments and renders nothing until renderTo is called.
  public org.jamon.Renderer makeRenderer(final EventSearchResult result, final String chartXMLURL, final int numResultsPerPage, final int currentPage, final boolean fullPage, final int totalResults, final Map<String,String> serviceNameToDisplayNames)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, result, chartXMLURL, numResultsPerPage, currentPage, fullPage, totalResults, serviceNameToDisplayNames);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final EventSearchResult result, final String chartXMLURL, final int numResultsPerPage, final int currentPage, final boolean fullPage, final int totalResults, final Map<String,String> serviceNameToDisplayNames)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, result, chartXMLURL, numResultsPerPage, currentPage, fullPage, totalResults, serviceNameToDisplayNames);
    // Flushing happens only here; callers of renderNoFlush must flush the Writer themselves.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final EventSearchResult result, final String chartXMLURL, final int numResultsPerPage, final int currentPage, final boolean fullPage, final int totalResults, final Map<String,String> serviceNameToDisplayNames)
    throws java.io.IOException
  {
    // All seven values must be stored before the implementation is built, because it reads them
    // from this holder.
    getImplData().setResult(result);
    getImplData().setChartXMLURL(chartXMLURL);
    getImplData().setNumResultsPerPage(numResultsPerPage);
    getImplData().setCurrentPage(currentPage);
    getImplData().setFullPage(fullPage);
    getImplData().setTotalResults(totalResults);
    getImplData().setServiceNameToDisplayNames(serviceNameToDisplayNames);
    ((Intf) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // Runs after output is written, so the stored arguments are used by this call only.
    reset();
  }

}
