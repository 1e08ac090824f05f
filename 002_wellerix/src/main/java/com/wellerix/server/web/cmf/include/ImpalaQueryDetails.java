/*
 * Renders the Impala query details fragment by passing five values to a separate implementation
 * class: the query, its runtime profile tree, a host cache, attribute metadata keyed by name, and
 * a humanizer. Callers can use render, renderNoFlush, or a deferred Renderer from makeRenderer,
 * and all three end in renderNoFlush. renderNoFlush stores the arguments in the shared ImplData,
 * asks the TemplateManager for an implementation built from that ImplData, writes through it, then
 * calls reset. The arguments must be in ImplData before construction, because the implementation
 * is created with that same ImplData object.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.ipe.model.impala.ImpalaHumanizer;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.server.web.cmf.impala.ImpalaHostCache;

import java.util.Map;

/**
 * Declares the five required arguments and no optional ones. Their names and types must stay in
 * step with the ImplData properties and with the parameters of render and renderNoFlush.
 */
@org.jamon.annotations.Template(
    requiredArguments =
    {
      @org.jamon.annotations.Argument(name = "query", type = "ImpalaQuery"),
      @org.jamon.annotations.Argument(name = "profileTree", type = "ImpalaRuntimeProfileTree"),
      @org.jamon.annotations.Argument(name = "hostCache", type = "ImpalaHostCache"),
      @org.jamon.annotations.Argument(name = "attributeMetadata", type = "Map<String,AvroFilterMetadata>"),
      @org.jamon.annotations.Argument(name = "humanizer", type = "ImpalaHumanizer")
    },
    optionalArguments =
    {

    },
  signature = "67F40855DCE0529AEFD5991841B29767"
)
public class ImpalaQueryDetails
  extends org.jamon.AbstractTemplateProxy
{
  public ImpalaQueryDetails(org.jamon.TemplateManager p_manager)
  { super(p_manager); }

  protected ImpalaQueryDetails(String p_path)
  { super(p_path); }

  public ImpalaQueryDetails()
  { super("/com/wellerix/server/web/cmf/include/ImpalaQueryDetails"); }

  // Carries the arguments from renderNoFlush to the implementation. The setters store values as
  // given, with no defaults or checks, so nulls pass through.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setQuery(ImpalaQuery query)
    { m_query = query; }
    private ImpalaQuery m_query;
    public ImpalaQuery getQuery()
    { return m_query; }

    public void setProfileTree(ImpalaRuntimeProfileTree profileTree)
    { m_profileTree = profileTree; }
    private ImpalaRuntimeProfileTree m_profileTree;
    public ImpalaRuntimeProfileTree getProfileTree()
    { return m_profileTree; }

    public void setHostCache(ImpalaHostCache hostCache)
    { m_hostCache = hostCache; }
    private ImpalaHostCache m_hostCache;
    public ImpalaHostCache getHostCache()
    { return m_hostCache; }

    public void setAttributeMetadata(Map<String,AvroFilterMetadata> attributeMetadata)
    { m_attributeMetadata = attributeMetadata; }
    private Map<String,AvroFilterMetadata> m_attributeMetadata;
    public Map<String,AvroFilterMetadata> getAttributeMetadata()
    { return m_attributeMetadata; }

    public void setHumanizer(ImpalaHumanizer humanizer)
    { m_humanizer = humanizer; }
    private ImpalaHumanizer m_humanizer;
    public ImpalaHumanizer getHumanizer()
    { return m_humanizer; }

  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImpalaQueryDetails.ImplData();
  }

  // The cast relies on makeImplData creating this class's ImplData.
  @Override
  public ImpalaQueryDetails.ImplData getImplData()
  {
    return (ImpalaQueryDetails.ImplData) super.getImplData();
  }


  // Builds an implementation by reflection, which needs p_class to have a public constructor
  // taking a TemplateManager and this class's ImplData. Runtime exceptions pass through unchanged,
  // and checked ones, such as a missing constructor, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    { throw e; }
    catch (Exception e)
    { throw new RuntimeException(e); }
  }
  // When no class is chosen, ImpalaQueryDetailsImpl is built directly from the current ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  { return new ImpalaQueryDetailsImpl(getTemplateManager(), getImplData()); }
  static public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Captures the arguments now but writes nothing until renderTo is called. Each renderTo runs a
  // full render, including the flush.
  public org.jamon.Renderer makeRenderer(final ImpalaQuery query, final ImpalaRuntimeProfileTree profileTree, final ImpalaHostCache hostCache, final Map<String,AvroFilterMetadata> attributeMetadata, final ImpalaHumanizer humanizer)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ImpalaQueryDetails.this.render(jamonWriter, query, profileTree, hostCache, attributeMetadata, humanizer);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final ImpalaQuery query, final ImpalaRuntimeProfileTree profileTree, final ImpalaHostCache hostCache, final Map<String,AvroFilterMetadata> attributeMetadata, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, query, profileTree, hostCache, attributeMetadata, humanizer);
    // Flushing is the only step render adds to renderNoFlush.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final ImpalaQuery query, final ImpalaRuntimeProfileTree profileTree, final ImpalaHostCache hostCache, final Map<String,AvroFilterMetadata> attributeMetadata, final ImpalaHumanizer humanizer)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setQuery(query);
    implData.setProfileTree(profileTree);
    implData.setHostCache(hostCache);
    implData.setAttributeMetadata(attributeMetadata);
    implData.setHumanizer(humanizer);
    // Construction comes after all five setters because the implementation is handed this ImplData
    // when it is built.
    ImpalaQueryDetails.Intf instance = (ImpalaQueryDetails.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset is reached only after the implementation has finished writing; an IOException from the
    // writer skips it.
    reset();
  }
}
