/*
 * Template proxy for the file search result list view. It takes eight required arguments, covering
 * the service, query terms, path, four action URLs and watched-directory JSON, plus an optional
 * tableId. render and renderNoFlush store the required arguments in ImplData, ask the template
 * manager to build the implementation from that data, let it write the output, and then call
 * reset(). The optional tableId is supplied separately through the fluent setTableId before
 * rendering. ImplData also records whether it was ever set, so the implementation can tell a
 * supplied value from an unset one, even when the supplied value is null.
 */
package com.wellerix.server.web.headlamp.hdfs.include;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * tableId is optional for the whole template but required by the renderScript method, which
 * receives it as its own argument.
 */
@Template(signature = "3F5717C2A6FB7BF383242914442ED9BB",
    requiredArguments = {
      @Argument(name = "service", type = "DbService"),
      @Argument(name = "queryTermsJson", type = "String"),
      @Argument(name = "path", type = "String"),
      @Argument(name = "searchUrl", type = "String"),
      @Argument(name = "addWatchedDirUrl", type = "String"),
      @Argument(name = "removeWatchedDirUrl", type = "String"),
      @Argument(name = "setQuotaUrl", type = "String"),
      @Argument(name = "watchedDirsJson", type = "String")
},
    optionalArguments = { @Argument(name = "tableId", type = "String") },
    methods = {
      @Method(name = "renderFilterRow"),
      @Method(name = "renderScript",
          requiredArguments = { @Argument(name = "tableId", type = "String") }),
      @Method(name = "renderHeaderRow")
})
public class FileSearchResultListView
  extends org.jamon.AbstractTemplateProxy
{
  protected String tableId;

  // Holds the arguments for one render. The setters store values as given, with no validation.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    public void setQueryTermsJson(String p_queryTermsJson)
    {
      m_queryTermsJson = p_queryTermsJson;
    }
    private String m_queryTermsJson;
    public String getQueryTermsJson()
    {
      return m_queryTermsJson;
    }
    public void setPath(String p_path)
    {
      m_path = p_path;
    }
    private String m_path;
    public String getPath()
    {
      return m_path;
    }
    public void setSearchUrl(String p_searchUrl)
    {
      m_searchUrl = p_searchUrl;
    }
    private String m_searchUrl;
    public String getSearchUrl()
    {
      return m_searchUrl;
    }
    public void setAddWatchedDirUrl(String p_addWatchedDirUrl)
    {
      m_addWatchedDirUrl = p_addWatchedDirUrl;
    }
    private String m_addWatchedDirUrl;
    public String getAddWatchedDirUrl()
    {
      return m_addWatchedDirUrl;
    }
    public void setRemoveWatchedDirUrl(String p_removeWatchedDirUrl)
    {
      m_removeWatchedDirUrl = p_removeWatchedDirUrl;
    }
    private String m_removeWatchedDirUrl;
    public String getRemoveWatchedDirUrl()
    {
      return m_removeWatchedDirUrl;
    }
    public void setSetQuotaUrl(String p_setQuotaUrl)
    {
      m_setQuotaUrl = p_setQuotaUrl;
    }
    private String m_setQuotaUrl;
    public String getSetQuotaUrl()
    {
      return m_setQuotaUrl;
    }
    public void setWatchedDirsJson(String p_watchedDirsJson)
    {
      m_watchedDirsJson = p_watchedDirsJson;
    }
    private String m_watchedDirsJson;
    public String getWatchedDirsJson()
    {
      return m_watchedDirsJson;
    }
    public void setTableId(String p_tableId)
    {
      m_tableId = p_tableId;
      // The flag is set even when p_tableId is null, so an explicit null still counts as supplied.
      m_tableId__IsNotDefault = true;
    }
    private String m_tableId;
    public String getTableId()
    {
      return m_tableId;
    }
    /**
     * False until setTableId has been called on this ImplData. The plain getter alone cannot
     * distinguish "never set" from "set to null".
     */
    public boolean getTableId__IsNotDefault()
    {
      return m_tableId__IsNotDefault;
    }
    private boolean m_tableId__IsNotDefault;
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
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

  // Returns this so it can be chained, for example new
  // FileSearchResultListView(manager).setTableId("results").render(writer, ...). It must come
  // before render, because the implementation is constructed from whatever ImplData holds at that
  // moment.
  public final FileSearchResultListView setTableId(String p_tableId)
  {
    ((ImplData) getImplData()).setTableId(p_tableId
    );
    return this;
  }

  // Looks up a constructor taking (TemplateManager, ImplData) by reflection. A missing constructor
  // or failed instantiation is wrapped in a RuntimeException, and runtime exceptions are rethrown
  // unchanged.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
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


  // Builds FileSearchResultListViewImpl directly, without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new FileSearchResultListViewImpl(getTemplateManager(), getImplData());
  }

  protected FileSearchResultListView(String path)
  {
    super(path);
  }

  public FileSearchResultListView(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  /**
  * Create a default renderer
  */
  public FileSearchResultListView()
  {
    // The template manager uses this path to find the template.
    super("/com/wellerix/server/web/headlamp/hdfs/include/FileSearchResultListView");
  }

  // Captures only the eight required arguments. tableId is not a parameter here and is read from
  // this proxy's ImplData when renderTo eventually calls render.
  public org.jamon.Renderer makeRenderer(final DbService p_service, final String p_queryTermsJson, final String p_path, final String p_searchUrl, final String p_addWatchedDirUrl, final String p_removeWatchedDirUrl, final String p_setQuotaUrl, final String p_watchedDirsJson)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, p_service, p_queryTermsJson, p_path, p_searchUrl, p_addWatchedDirUrl, p_removeWatchedDirUrl, p_setQuotaUrl, p_watchedDirsJson);
      }
    };
  }

  public void render(Writer jamonWriter, DbService p_service, String p_queryTermsJson, String p_path, String p_searchUrl, String p_addWatchedDirUrl, String p_removeWatchedDirUrl, String p_setQuotaUrl, String p_watchedDirsJson)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_service, p_queryTermsJson, p_path, p_searchUrl, p_addWatchedDirUrl, p_removeWatchedDirUrl, p_setQuotaUrl, p_watchedDirsJson);
    // Flushes once the whole view is written. renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbService p_service, String p_queryTermsJson, String p_path, String p_searchUrl, String p_addWatchedDirUrl, String p_removeWatchedDirUrl, String p_setQuotaUrl, String p_watchedDirsJson)
    throws IOException
  {
    // None of these setters touches tableId, so a value set earlier through setTableId is still
    // present when the implementation is constructed below.
    ImplData implData = getImplData();
    implData.setService(p_service);
    implData.setQueryTermsJson(p_queryTermsJson);
    implData.setPath(p_path);
    implData.setSearchUrl(p_searchUrl);
    implData.setAddWatchedDirUrl(p_addWatchedDirUrl);
    implData.setRemoveWatchedDirUrl(p_removeWatchedDirUrl);
    implData.setSetQuotaUrl(p_setQuotaUrl);
    implData.setWatchedDirsJson(p_watchedDirsJson);
    // Must follow all eight setters, since the implementation takes its arguments from ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
