/*
 * Holds the arguments of the HDFS directory-usage report template and starts its rendering.
 * Callers set optional search and sort options through the chained setters. They then call render,
 * renderNoFlush, makeRenderer or makeParentRenderer with the required cluster, service,
 * nameservice and four URLs. renderNoFlush copies these into the shared ImplData, asks the
 * template manager for an implementation built from that data, writes it and resets. ImplData
 * records, for each optional argument, whether a caller set it, so the implementation fills
 * defaults only for untouched ones.
 */
package com.wellerix.server.web.cmf.reports.diskUsage;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonCollection;
import com.wellerix.server.web.headlamp.hdfs.FileSearchMetadata;
import com.wellerix.server.web.reports.ReportsBase;

/**
 * Declares the template's contract to the Jamon runtime: the required arguments in call order, the
 * optional arguments, and the overridable methods, including renderTitleBreadcrumbs with its own
 * four required arguments. Cluster heads the required list although ImplData here declares no
 * setter for it; renderNoFlush sets it through the inherited setCluster.
 */
@org.jamon.annotations.Template(
    signature="FE0AC842F5236166129696333920C251",
    inheritanceDepth=4,
    requiredArguments={
        @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),
        @org.jamon.annotations.Argument(name = "service", type = "DbService"),
        @org.jamon.annotations.Argument(name = "nameservice", type = "String"),
        @org.jamon.annotations.Argument(name = "setQuotaUrl", type = "String"),
        @org.jamon.annotations.Argument(name = "addWatchedDirsUrl", type = "String"),
        @org.jamon.annotations.Argument(name = "removeWatchedDirsUrl", type = "String"),
        @org.jamon.annotations.Argument(name = "listWatchedDirsUrl", type = "String")},
    optionalArguments={
        @org.jamon.annotations.Argument(name = "pageId", type = "String"),
        @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
        @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
        @org.jamon.annotations.Argument(name = "showParent", type = "boolean"),
        @org.jamon.annotations.Argument(name = "sortReverse", type = "boolean"),
        @org.jamon.annotations.Argument(name = "filterable", type = "boolean"),
        @org.jamon.annotations.Argument(name = "searchUrl", type = "String"),
        @org.jamon.annotations.Argument(name = "searchType", type = "String"),
        @org.jamon.annotations.Argument(name = "sortBy", type = "String"),
        @org.jamon.annotations.Argument(name = "metadatas", type = "JsonCollection<FileSearchMetadata>"),
        @org.jamon.annotations.Argument(name = "queryTermsJson", type = "String"),
        @org.jamon.annotations.Argument(name = "searchOnLoad", type = "boolean")},
    methods={
        @org.jamon.annotations.Method(name = "bodyclass"),
        @org.jamon.annotations.Method(name = "renderTitleBar"),
        @org.jamon.annotations.Method(name = "pageclass"),
        @org.jamon.annotations.Method(name = "title"),
        @org.jamon.annotations.Method(name = "renderTitleBreadcrumbs",
            requiredArguments={
                @org.jamon.annotations.Argument(name = "title", type = "String"),
                @org.jamon.annotations.Argument(name = "service", type = "DbService"),
                @org.jamon.annotations.Argument(name = "nameservice", type = "String"),
                @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>")})})
public class HdfsReportsPage
  extends ReportsBase
{
  protected boolean showParent;
  protected boolean sortReverse;
  protected boolean filterable;
  protected String searchUrl;
  protected String searchType;
  protected String sortBy;
  protected JsonCollection<FileSearchMetadata> metadatas;
  protected String queryTermsJson;
  protected boolean searchOnLoad;
  
  // Used when a template manager supplies the proxy. The no-argument constructor below binds the
  // fixed template path instead, and the protected path constructor lets a subclass name its own
  // path.
  public HdfsReportsPage(org.jamon.TemplateManager p_manager)
  { super(p_manager); }

  protected HdfsReportsPage(String p_path)
  { super(p_path); }
  
  public HdfsReportsPage()
  { super("/com/wellerix/server/web/cmf/reports/diskUsage/HdfsReportsPage"); }
  
  // Carries every argument value from the proxy to the implementation. Required arguments are
  // plain fields, and each optional one pairs its value with an __IsNotDefault flag.
  public static class ImplData
    extends ReportsBase.ImplData
  {
    
    /**
     * Required argument with no default ever filled in; it holds whatever renderNoFlush last
     * passed, including null.
     */
    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
    
    private String m_nameservice;
    public void setNameservice(String nameservice)
    {
      m_nameservice = nameservice;
    }
    public String getNameservice()
    {
      return m_nameservice;
    }
    
    private String m_setQuotaUrl;
    public void setSetQuotaUrl(String setQuotaUrl)
    {
      m_setQuotaUrl = setQuotaUrl;
    }
    public String getSetQuotaUrl()
    {
      return m_setQuotaUrl;
    }
    
    private String m_addWatchedDirsUrl;
    public void setAddWatchedDirsUrl(String addWatchedDirsUrl)
    {
      m_addWatchedDirsUrl = addWatchedDirsUrl;
    }
    public String getAddWatchedDirsUrl()
    {
      return m_addWatchedDirsUrl;
    }
    
    private String m_removeWatchedDirsUrl;
    public void setRemoveWatchedDirsUrl(String removeWatchedDirsUrl)
    {
      m_removeWatchedDirsUrl = removeWatchedDirsUrl;
    }
    public String getRemoveWatchedDirsUrl()
    {
      return m_removeWatchedDirsUrl;
    }
    
    private String m_listWatchedDirsUrl;
    public void setListWatchedDirsUrl(String listWatchedDirsUrl)
    {
      m_listWatchedDirsUrl = listWatchedDirsUrl;
    }
    public String getListWatchedDirsUrl()
    {
      return m_listWatchedDirsUrl;
    }
    
    /**
     * A false value alone cannot tell "set to false" from "never set", which is why the companion
     * flag exists.
     */
    private boolean m_showParent;
    private boolean m_showParent__IsNotDefault;
    /**
     * Marks the argument as set even when the value equals the default. For example,
     * setShowParent(false) turns the flag true, and the implementation then leaves the value
     * alone.
     */
    public void setShowParent(boolean showParent)
    {
      m_showParent = showParent;
      m_showParent__IsNotDefault = true;
    }
    public boolean getShowParent()
    {
      return m_showParent;
    }
    /**
     * Read by HdfsReportsPageImpl.__jamon_setOptionalArguments: false means no caller set
     * showParent, so the default false is filled in.
     */
    public boolean getShowParent__IsNotDefault()
    {
      return m_showParent__IsNotDefault;
    }
    
    private boolean m_sortReverse;
    private boolean m_sortReverse__IsNotDefault;
    public void setSortReverse(boolean sortReverse)
    {
      m_sortReverse = sortReverse;
      m_sortReverse__IsNotDefault = true;
    }
    public boolean getSortReverse()
    {
      return m_sortReverse;
    }
    public boolean getSortReverse__IsNotDefault()
    {
      return m_sortReverse__IsNotDefault;
    }
    
    private boolean m_filterable;
    private boolean m_filterable__IsNotDefault;
    public void setFilterable(boolean filterable)
    {
      m_filterable = filterable;
      m_filterable__IsNotDefault = true;
    }
    public boolean getFilterable()
    {
      return m_filterable;
    }
    public boolean getFilterable__IsNotDefault()
    {
      return m_filterable__IsNotDefault;
    }
    
    private String m_searchUrl;
    private boolean m_searchUrl__IsNotDefault;
    public void setSearchUrl(String searchUrl)
    {
      m_searchUrl = searchUrl;
      m_searchUrl__IsNotDefault = true;
    }
    public String getSearchUrl()
    {
      return m_searchUrl;
    }
    public boolean getSearchUrl__IsNotDefault()
    {
      return m_searchUrl__IsNotDefault;
    }
    
    private String m_searchType;
    private boolean m_searchType__IsNotDefault;
    public void setSearchType(String searchType)
    {
      m_searchType = searchType;
      m_searchType__IsNotDefault = true;
    }
    public String getSearchType()
    {
      return m_searchType;
    }
    public boolean getSearchType__IsNotDefault()
    {
      return m_searchType__IsNotDefault;
    }
    
    private String m_sortBy;
    private boolean m_sortBy__IsNotDefault;
    public void setSortBy(String sortBy)
    {
      m_sortBy = sortBy;
      m_sortBy__IsNotDefault = true;
    }
    public String getSortBy()
    {
      return m_sortBy;
    }
    public boolean getSortBy__IsNotDefault()
    {
      return m_sortBy__IsNotDefault;
    }
    
    private JsonCollection<FileSearchMetadata> m_metadatas;
    private boolean m_metadatas__IsNotDefault;
    public void setMetadatas(JsonCollection<FileSearchMetadata> metadatas)
    {
      m_metadatas = metadatas;
      m_metadatas__IsNotDefault = true;
    }
    public JsonCollection<FileSearchMetadata> getMetadatas()
    {
      return m_metadatas;
    }
    public boolean getMetadatas__IsNotDefault()
    {
      return m_metadatas__IsNotDefault;
    }
    
    private String m_queryTermsJson;
    private boolean m_queryTermsJson__IsNotDefault;
    public void setQueryTermsJson(String queryTermsJson)
    {
      m_queryTermsJson = queryTermsJson;
      m_queryTermsJson__IsNotDefault = true;
    }
    public String getQueryTermsJson()
    {
      return m_queryTermsJson;
    }
    public boolean getQueryTermsJson__IsNotDefault()
    {
      return m_queryTermsJson__IsNotDefault;
    }
    
    private boolean m_searchOnLoad;
    private boolean m_searchOnLoad__IsNotDefault;
    public void setSearchOnLoad(boolean searchOnLoad)
    {
      m_searchOnLoad = searchOnLoad;
      m_searchOnLoad__IsNotDefault = true;
    }
    public boolean getSearchOnLoad()
    {
      return m_searchOnLoad;
    }
    public boolean getSearchOnLoad__IsNotDefault()
    {
      return m_searchOnLoad__IsNotDefault;
    }
    
  }
  // Contract the proxy casts to in renderNoFlush. It extends the parent interface with a render
  // that takes only the writer, because every argument already sits in ImplData.
  public interface Intf
    extends ReportsBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Supplies this page's ImplData type so that the downcast in getImplData holds. A subclass
  // overriding it must return an HdfsReportsPage.ImplData, or that cast throws ClassCastException.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  { return new ImplData(); }
  
  @Override
  public ImplData getImplData()
  { return ((ImplData) super.getImplData()); }
  
  
  // Each chained setter writes straight into the current ImplData and returns this, as in
  // setSortBy(x).setSortReverse(true).render(...). Options must therefore be set before the render
  // call that should use them.
  public final HdfsReportsPage setShowParent(boolean p_showParent)
  {
    getImplData().setShowParent(p_showParent);
    return this;
  }
  
  public final HdfsReportsPage setSortReverse(boolean p_sortReverse)
  {
    getImplData().setSortReverse(p_sortReverse);
    return this;
  }
  
  public final HdfsReportsPage setFilterable(boolean p_filterable)
  {
    getImplData().setFilterable(p_filterable);
    return this;
  }
  
  public final HdfsReportsPage setSearchUrl(String p_searchUrl)
  {
    getImplData().setSearchUrl(p_searchUrl);
    return this;
  }
  
  public final HdfsReportsPage setSearchType(String p_searchType)
  {
    getImplData().setSearchType(p_searchType);
    return this;
  }
  
  public final HdfsReportsPage setSortBy(String p_sortBy)
  {
    getImplData().setSortBy(p_sortBy);
    return this;
  }
  
  public final HdfsReportsPage setMetadatas(JsonCollection<FileSearchMetadata> p_metadatas)
  {
    getImplData().setMetadatas(p_metadatas);
    return this;
  }
  
  public final HdfsReportsPage setQueryTermsJson(String p_queryTermsJson)
  {
    getImplData().setQueryTermsJson(p_queryTermsJson);
    return this;
  }
  
  public final HdfsReportsPage setSearchOnLoad(boolean p_searchOnLoad)
  {
    getImplData().setSearchOnLoad(p_searchOnLoad);
    return this;
  }
  
  // Builds an implementation of the given class through its public (TemplateManager, ImplData)
  // constructor, passing this proxy's manager and data. getConstructor finds only public
  // constructors, so the class must declare that one.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      // Runtime failures from the lookup pass through unchanged.
      throw e;
    }
    catch(Exception e)
    {
      // Checked failures are wrapped because this method declares none. These include
      // NoSuchMethodException and InvocationTargetException, and the latter also carries any
      // runtime exception thrown by the constructor itself.
      throw new RuntimeException(e);
    }
  }
  
  // Default implementation, built directly without reflection from this proxy's manager and
  // ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  { return new HdfsReportsPageImpl(this.getTemplateManager(), getImplData()); }
  
  // Captures the required arguments in a renderer without writing anything. Output happens only
  // when renderTo is called, through render, so the writer is flushed at the end. Optional
  // arguments are read from ImplData at that later moment, not at this call.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final DbService service, final String nameservice, final String setQuotaUrl, final String addWatchedDirsUrl, final String removeWatchedDirsUrl, final String listWatchedDirsUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HdfsReportsPage.this.render(jamonWriter, cluster, service, nameservice, setQuotaUrl, addWatchedDirsUrl, removeWatchedDirsUrl, listWatchedDirsUrl);
      }
    };
  }
  
  // Writes the page and then flushes, for callers that own the writer; nested use goes through
  // renderNoFlush.
  public void render(final java.io.Writer jamonWriter, final DbCluster cluster, final DbService service, final String nameservice, final String setQuotaUrl, final String addWatchedDirsUrl, final String removeWatchedDirsUrl, final String listWatchedDirsUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster, service, nameservice, setQuotaUrl, addWatchedDirsUrl, removeWatchedDirsUrl, listWatchedDirsUrl);
    
    jamonWriter.flush();
    
  }
  
  // Order matters here: every required argument must be in ImplData before the implementation is
  // constructed, because its constructor copies them into final fields.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster cluster, final DbService service, final String nameservice, final String setQuotaUrl, final String addWatchedDirsUrl, final String removeWatchedDirsUrl, final String listWatchedDirsUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setService(service);
    implData.setNameservice(nameservice);
    implData.setSetQuotaUrl(setQuotaUrl);
    implData.setAddWatchedDirsUrl(addWatchedDirsUrl);
    implData.setRemoveWatchedDirsUrl(removeWatchedDirsUrl);
    implData.setListWatchedDirsUrl(listWatchedDirsUrl);
    // The template manager chooses the implementation class and returns it. The cast to Intf fails
    // if that implementation does not implement HdfsReportsPage.Intf.
    Intf instance = (Intf) ((org.jamon.TemplateManager) getTemplateManager()).constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy after writing, so arguments from this call are not carried into the next
    // one.
    reset();
  }
  
  // Lets a child template use this page as its parent. The cluster is left out here and supplied
  // later through the ParentRenderer's renderChild, while the other required arguments are
  // captured now. It renders through renderNoFlush, so nothing is flushed at this level.
  public ReportsBase.ParentRenderer makeParentRenderer(final DbService service, final String nameservice, final String setQuotaUrl, final String addWatchedDirsUrl, final String removeWatchedDirsUrl, final String listWatchedDirsUrl)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbCluster cluster)
        throws java.io.IOException
      {
        HdfsReportsPage.this.renderNoFlush(jamonWriter, cluster, service, nameservice, setQuotaUrl, addWatchedDirsUrl, removeWatchedDirsUrl, listWatchedDirsUrl);
      }
    };
  }
  
}
