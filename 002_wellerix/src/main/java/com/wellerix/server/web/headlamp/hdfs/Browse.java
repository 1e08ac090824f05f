/*
 * Proxy for a page template that combines breadcrumb navigation, a file-search filter and a result
 * list for one path, built on the ReportsBase template. Five required values (service,
 * nameservice, path, searchUrl, queryTermsJson) are passed to render, renderNoFlush or one of the
 * renderer factories. Four optional values are set beforehand through chaining setters. All of
 * them end up in one ImplData, which BrowseImpl's constructor reads after filling in defaults. The
 * page is either rendered directly through the TemplateManager or, through makeParentRenderer, as
 * the child part of a ReportsBase.ParentRenderer.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonCollection;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.reports.ReportsBase;

import java.util.List;

import org.jamon.AbstractTemplateProxy;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Browse reports.
 */
@Template(
    signature = "63B6B8B8A00CDBB223FA0A12D4FBB4AE",
    inheritanceDepth = 3,
    requiredArguments = {
      @Argument(name="service", type="DbService"),
      @Argument(name="nameservice", type="String"),
      @Argument(name="path", type="String"),
      @Argument(name="searchUrl", type="String"),
      @Argument(name="queryTermsJson", type="String")},
    optionalArguments = {  
      @Argument(name="loggedIn", type="boolean"),
      @Argument(name="showBreadcrumb", type="boolean"),
      @Argument(name="selectedAppTab", type="String"),
      @Argument(name="breadcrumbs", type="List<Link>"),
      @Argument(name="metadatas", type="JsonCollection<FileSearchMetadata>"),
      @Argument(name="watchedDirsJson", type="String"),
      @Argument(name="cannedQueries", type="JsonCollection<CannedQuery>")},
    methods = {
      @Method(name="renderServiceLink",
              requiredArguments = {
                @Argument(name="service", type="DbService"),
                @Argument(name="nameservice", type="String")
              }),
      @Method(name="title"),
      @Method(name="renderManageDirsLink",
              requiredArguments = {
                @Argument(name="service", type="DbService"),
                @Argument(name="nameservice", type="String")
              },
              optionalArguments = {
                @Argument(name="primary", type="boolean")
              }),
      @Method(name="bodyclass"),
      @Method(name="renderNameservice",
              requiredArguments = {
                @Argument(name="nameservice", type="String")
              })
    })
public class Browse extends ReportsBase
{
  protected List<Link> breadcrumbs;
  // Sets the path trail. BrowseImpl shows it only when it holds more than one entry, and treats
  // the last entry as the current directory.
  public final Browse setBreadcrumbs(final List<Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }
  
  protected JsonCollection<FileSearchMetadata> metadatas;
  // Passed to the filter component together with the canned queries and queryTermsJson; if never
  // set, it is null at render time.
  public final Browse setMetadatas(final JsonCollection<FileSearchMetadata> p_metadatas)
  {
    getImplData().setMetadatas(p_metadatas);
    return this;
  }
  
  protected String watchedDirsJson;
  // Passed as the last argument to the result list; null when not set.
  public final Browse setWatchedDirsJson(final String p_watchedDirsJson)
  {
    getImplData().setWatchedDirsJson(p_watchedDirsJson);
    return this;
  }
  
  protected JsonCollection<CannedQuery> cannedQueries;
  // Goes to the filter component as its first argument; null when not set.
  public final Browse setCannedQueries(final JsonCollection<CannedQuery> p_cannedQueries)
  {
    getImplData().setCannedQueries(p_cannedQueries);
    return this;
  }
  
  // Extends the ReportsBase argument holder, so inherited optional values such as showBreadcrumb
  // live in the same object and BrowseImpl can default both sets in one pass. The five required
  // values carry no flags and are overwritten on every renderNoFlush call.
  public static class ImplData extends ReportsBase.ImplData
  {
    public void setService(final DbService p_service) { m_service = p_service; };
    public DbService getService() { return m_service; };
    private DbService m_service;
    
    public void setNameservice(final String p_nameservice) { m_nameservice = p_nameservice; };
    public String getNameservice() { return m_nameservice; };
    private String m_nameservice;
    
    public void setPath(final String p_path) { m_path = p_path; };
    public String getPath() { return m_path; };
    private String m_path;
    
    public void setSearchUrl(final String p_searchUrl) { m_searchUrl = p_searchUrl; };
    public String getSearchUrl() { return m_searchUrl; };
    private String m_searchUrl;
    
    public void setQueryTermsJson(final String p_queryTermsJson) { m_queryTermsJson = p_queryTermsJson; };
    public String getQueryTermsJson() { return m_queryTermsJson; };
    private String m_queryTermsJson;
    
    public void setBreadcrumbs(final List<Link> p_breadcrumbs)
    {
      m_breadcrumbs = p_breadcrumbs;
      m_breadcrumbs__IsNotDefault = true;
    }
    public List<Link> getBreadcrumbs() { return m_breadcrumbs; }
    public boolean getBreadcrumbs__IsNotDefault()
    {
      return m_breadcrumbs__IsNotDefault;
    }
    private List<Link> m_breadcrumbs;
    private boolean m_breadcrumbs__IsNotDefault;
    
    public void setMetadatas(final JsonCollection<FileSearchMetadata> p_metadatas)
    {
      m_metadatas = p_metadatas;
      m_metadatas__IsNotDefault = true;
    }
    public JsonCollection<FileSearchMetadata> getMetadatas() { return m_metadatas; }
    public boolean getMetadatas__IsNotDefault()
    {
      return m_metadatas__IsNotDefault;
    }
    private JsonCollection<FileSearchMetadata> m_metadatas;
    private boolean m_metadatas__IsNotDefault;
    
    public void setWatchedDirsJson(final String p_watchedDirsJson)
    {
      m_watchedDirsJson = p_watchedDirsJson;
      m_watchedDirsJson__IsNotDefault = true;
    }
    public String getWatchedDirsJson() { return m_watchedDirsJson; }
    public boolean getWatchedDirsJson__IsNotDefault()
    {
      return m_watchedDirsJson__IsNotDefault;
    }
    private String m_watchedDirsJson;
    private boolean m_watchedDirsJson__IsNotDefault;
    
    public void setCannedQueries(final JsonCollection<CannedQuery> p_cannedQueries)
    {
      m_cannedQueries = p_cannedQueries;
      m_cannedQueries__IsNotDefault = true;
    }
    public JsonCollection<CannedQuery> getCannedQueries() { return m_cannedQueries; }
    public boolean getCannedQueries__IsNotDefault()
    {
      return m_cannedQueries__IsNotDefault;
    }
    private JsonCollection<CannedQuery> m_cannedQueries;
    private boolean m_cannedQueries__IsNotDefault;
    
  }

  // Reflective creation requires the implementation class to declare a public constructor taking
  // exactly (TemplateManager, Browse.ImplData), as BrowseImpl does. Any failure surfaces as a
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          ImplData.class})
        .newInstance(new Object [] {
          getTemplateManager(),
          getImplData()});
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

  // The direct path skips reflection and always builds a BrowseImpl.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new BrowseImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering: the five values are fixed now, and render, including its flush, runs only
  // when renderTo is called.
  public org.jamon.Renderer makeRenderer(
    final DbService service, final String nameservice, final String path,
    final String searchUrl, final String queryTermsJson)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        Browse.this.render(jamonWriter, service, nameservice, path, searchUrl,
          queryTermsJson);
      }

    };
  }

  public void render(
    final java.io.Writer jamonWriter, final DbService service,
    final String nameservice, final String path, final String searchUrl,
    final String queryTermsJson)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, nameservice, path, searchUrl,
          queryTermsJson);
    jamonWriter.flush();
  }

  // Order matters here. Required values go into ImplData first, because the TemplateManager builds
  // the implementation from it and BrowseImpl copies everything out in its constructor.
  public void renderNoFlush(
    final java.io.Writer jamonWriter, final DbService service,
    final String nameservice, final String path, final String searchUrl,
    final String queryTermsJson)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    implData.setService(service);
    implData.setNameservice(nameservice);
    implData.setPath(path);
    implData.setSearchUrl(searchUrl);
    implData.setQueryTermsJson(queryTermsJson);
    final Browse.Intf instance
      = (Browse.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The type the TemplateManager's result is cast to before it writes.
  public interface Intf extends ReportsBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException;
  }

  // Unlike makeRenderer, renderChild calls renderNoFlush, so writing this page as a child does not
  // flush the writer partway through the enclosing output.
  public ReportsBase.ParentRenderer makeParentRenderer(
    final DbService service, final String nameservice, final String path,
    final String searchUrl, final String queryTermsJson)
  {
    return new ReportsBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        Browse.this.renderNoFlush(jamonWriter, service, nameservice, path,
          searchUrl, queryTermsJson);
      }

    };
  }

  public Browse(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Browse(final String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's path so the TemplateManager can locate its implementation.
  public Browse()
  {
    super("/com/wellerix/server/web/headlamp/hdfs/Browse");
  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

}
