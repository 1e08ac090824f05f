/*
 * Renders the file-search filter form through a template proxy that takes three required
 * arguments: the canned queries, the search field metadata and the query-terms JSON. render and
 * renderNoFlush store the arguments in ImplData. The template manager then builds an Intf
 * implementation from that data, the implementation writes the markup, and reset() is called.
 * render also flushes the writer. makeRenderer captures the same arguments and delays the call
 * until renderTo runs. Because the arguments pass through the proxy's ImplData, they must be set
 * before the implementation is constructed.
 */
package com.wellerix.server.web.headlamp.hdfs.include;

import com.wellerix.enterprise.JsonCollection;
import com.wellerix.server.web.headlamp.hdfs.CannedQuery;
import com.wellerix.server.web.headlamp.hdfs.FileSearchMetadata;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "EDF2B468528FC294ABA428780762AE72",
    requiredArguments = {
      @Argument(name = "cannedQueries",
          type = "JsonCollection<CannedQuery>"),
      @Argument(name = "metadatas",
          type = "JsonCollection<FileSearchMetadata>"),
      @Argument(name = "queryTermsJson", type = "String")
})
public class FileSearchFilter
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the arguments for one render. Each setter stores the reference as given, with no null
  // check.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCannedQueries(JsonCollection<CannedQuery> p_cannedQueries)
    {
      m_cannedQueries = p_cannedQueries;
    }
    private JsonCollection<CannedQuery> m_cannedQueries;
    public JsonCollection<CannedQuery> getCannedQueries()
    {
      return m_cannedQueries;
    }
    public void setMetadatas(
                             JsonCollection<FileSearchMetadata> p_metadatas)
    {
      m_metadatas = p_metadatas;
    }
    private JsonCollection<FileSearchMetadata> m_metadatas;
    public JsonCollection<FileSearchMetadata> getMetadatas()
    {
      return m_metadatas;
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
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // The superclass calls this to create its argument holder. That is why getImplData can cast the
  // result to this ImplData.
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

  // Looks up a constructor taking (TemplateManager, ImplData) by reflection. If the class lacks
  // one, the checked exception is wrapped in a RuntimeException. Runtime exceptions pass through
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


  // Builds FileSearchFilterImpl directly, without the reflective lookup.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new FileSearchFilterImpl(getTemplateManager(), getImplData());
  }

  protected FileSearchFilter(String path)
  {
    super(path);
  }

  public FileSearchFilter(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  /**
  * Create a default renderer
  */
  public FileSearchFilter()
  {
    // The template manager uses this path to locate the template.
    super("/com/wellerix/server/web/headlamp/hdfs/include/FileSearchFilter");
  }

  // Nothing is written here. The returned renderer calls render on this proxy with the captured
  // arguments each time renderTo is called.
  public org.jamon.Renderer makeRenderer(final JsonCollection<CannedQuery> p_cannedQueries, final JsonCollection<FileSearchMetadata> p_metadatas, final String p_queryTermsJson)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, p_cannedQueries, p_metadatas, p_queryTermsJson);
      }
    };
  }

  public void render(Writer jamonWriter, JsonCollection<CannedQuery> p_cannedQueries, JsonCollection<FileSearchMetadata> p_metadatas, String p_queryTermsJson)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_cannedQueries, p_metadatas, p_queryTermsJson);
    // Flushes after the full template is written. Callers embedding this output in a larger page
    // use renderNoFlush to avoid a flush per fragment.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, JsonCollection<CannedQuery> p_cannedQueries, JsonCollection<FileSearchMetadata> p_metadatas, String p_queryTermsJson)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setCannedQueries(p_cannedQueries);
    implData.setMetadatas(p_metadatas);
    implData.setQueryTermsJson(p_queryTermsJson);
    // Must follow the three setters, because the implementation's constructor copies the arguments
    // out of ImplData into its own fields.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
