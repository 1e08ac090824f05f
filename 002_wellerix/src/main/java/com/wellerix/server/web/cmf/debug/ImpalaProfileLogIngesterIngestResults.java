/*
 * Proxy for a Jamon template that shows the outcome of a log replay, from three required values:
 * the replayer's Results, an ingest ID and a query search URL. renderNoFlush stores them in
 * ImplData, has the TemplateManager build the implementation from that ImplData, lets it write the
 * page and then calls reset. makeRenderer and makeParentRenderer capture the three values in final
 * locals so the page can be rendered later, with or without a flush. The optional page arguments
 * are inherited from DebugBase.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.Writer;

@org.jamon.annotations.Template(
    signature="25B89F97B8F9E834F6A1121FF84CF47B",
    inheritanceDepth=3,
    requiredArguments={ 
        @org.jamon.annotations.Argument(name="results", type="Results")
        ,@org.jamon.annotations.Argument(name="ingestID", type="String")
        ,@org.jamon.annotations.Argument(name="querySearchURL", type="String")
    },
    optionalArguments={ 
        @org.jamon.annotations.Argument(name="pageId", type="String")
        ,@org.jamon.annotations.Argument(name="pageClass", type="String")
        ,@org.jamon.annotations.Argument(name="loggedIn", type="boolean")
        ,@org.jamon.annotations.Argument(name="allowNoLicense", type="boolean")
        ,@org.jamon.annotations.Argument(name="bodyClass", type="String")
        ,@org.jamon.annotations.Argument(name="selectedAppTab", type="String")
    },
    methods={ 
        @org.jamon.annotations.Method(name="bodyclass")
        ,@org.jamon.annotations.Method(name="renderTitleBar")
        ,@org.jamon.annotations.Method(name="pageclass")
        ,@org.jamon.annotations.Method(name="title")
    })
public class ImpalaProfileLogIngesterIngestResults
  extends com.wellerix.server.web.cmf.debug.DebugBase
{
  public ImpalaProfileLogIngesterIngestResults(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected ImpalaProfileLogIngesterIngestResults(String p_path)
  {
    super(p_path);
  }
  
  public ImpalaProfileLogIngesterIngestResults()
  {
    super("/com/wellerix/server/web/cmf/debug/ImpalaProfileLogIngesterIngestResults");
  }
  
  // Holds the three required arguments from the moment renderNoFlush sets them until the
  // implementation's constructor reads them. The setters do no checks, so nulls pass through.
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
    public void setResults(com.wellerix.cmon.firehose.ImpalaQueryLogReplayer.Results results)
    {
      m_results = results;
    }
    private com.wellerix.cmon.firehose.ImpalaQueryLogReplayer.Results m_results;
    public com.wellerix.cmon.firehose.ImpalaQueryLogReplayer.Results getResults() 
    {
      return m_results;
    }
    
    public void setIngestID(String ingestID)
    {
      m_ingestID = ingestID;
    }
    private String m_ingestID;
    public String getIngestID() 
    {
      return m_ingestID;
    }
    
    public void setQuerySearchURL(String querySearchURL)
    {
      m_querySearchURL = querySearchURL;
    }
    private String m_querySearchURL;
    public String getQuerySearchURL() 
    {
      return m_querySearchURL;
    }
    
  }
  
  public static interface Intf
    extends com.wellerix.server.web.cmf.debug.DebugBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // The chosen class must have a public constructor taking a TemplateManager and this ImplData. A
  // RuntimeException thrown by that constructor arrives wrapped in InvocationTargetException, so
  // it is wrapped once more rather than rethrown directly.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class  }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new ImpalaProfileLogIngesterIngestResultsImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer keeps the given references, not copies of Results, so it shows their
  // state at the time renderTo runs; each renderTo also flushes.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmon.firehose.ImpalaQueryLogReplayer.Results results, final String ingestID, final String querySearchURL)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        ImpalaProfileLogIngesterIngestResults.this.render( jamonWriter, results, ingestID, querySearchURL);
      }
    }
    ;
  }
  
  public void render(Writer jamonWriter, com.wellerix.cmon.firehose.ImpalaQueryLogReplayer.Results results, String ingestID, String querySearchURL)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, results, ingestID, querySearchURL);
    jamonWriter.flush();
  }
  
  // The setters must run before constructImpl, because the implementation copies the values from
  // ImplData in its constructor; setting them afterwards would not affect this render.
  public void renderNoFlush(Writer jamonWriter, com.wellerix.cmon.firehose.ImpalaQueryLogReplayer.Results results, String ingestID, String querySearchURL)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setResults(results);
    implData.setIngestID(ingestID);
    implData.setQuerySearchURL(querySearchURL);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not reached if the implementation throws.
    reset();
  }
  
  // Used by an enclosing template: renderChild writes this page with the three values captured
  // here, without flushing.
  public com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer makeParentRenderer(final com.wellerix.cmon.firehose.ImpalaQueryLogReplayer.Results results, final String ingestID, final String querySearchURL)
  {
    return new com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws java.io.IOException
      {
        ImpalaProfileLogIngesterIngestResults.this.renderNoFlush(jamonWriter, results, ingestID, querySearchURL);
      }
    }
    ;
  }
}
