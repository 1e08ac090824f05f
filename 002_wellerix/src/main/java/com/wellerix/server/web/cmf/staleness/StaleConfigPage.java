/*
 * Stale-configuration page template proxy built on Jamon and extending ClustersBase. Its five
 * required arguments (cluster, management service, service filter, required authority, return URL)
 * are stored in ImplData. renderNoFlush then asks the TemplateManager to build the implementation,
 * which copies them in its constructor, writes the output and resets the proxy. The arguments must
 * therefore be set before the implementation is constructed. render adds a flush, while
 * makeRenderer and makeParentRenderer capture the arguments and defer that same call until output
 * is requested.
 */
package com.wellerix.server.web.cmf.staleness;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.ClustersBase;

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

/**
 * The annotation lists the required arguments in the order the render methods take them, plus the
 * optional arguments and overridable methods.
 */
@Template(
  signature = "CE2911022D7062C7A996DAFC270924C5",
  inheritanceDepth = 3,
  requiredArguments = {
    @Argument(
      name = "cluster",
      type = "DbCluster"
    ),
    @Argument(
      name = "mgmtService",
      type = "DbService"
    ),
    @Argument(
      name = "serviceFilter",
      type = "String"
    ),
    @Argument(
      name = "requiredAuthority",
      type = "String"
    ),
    @Argument(
      name = "returnUrl",
      type = "String"
    )
  },
  optionalArguments = {
    @Argument(
      name = "pageId",
      type = "String"
    ),
    @Argument(
      name = "pageClass",
      type = "String"
    ),
    @Argument(
      name = "loggedIn",
      type = "boolean"
    ),
    @Argument(
      name = "allowNoLicense",
      type = "boolean"
    ),
    @Argument(
      name = "bodyClass",
      type = "String"
    ),
    @Argument(
      name = "selectedAppTab",
      type = "String"
    )
  },
  methods = {
    @Method(
      name = "bodyclass"
    ),
    @Method(
      name = "renderTitleBar"
    ),
    @Method(
      name = "pageclass"
    ),
    @Method(
      name = "title"
    )
  }
)
public class StaleConfigPage
  extends ClustersBase
{
  public StaleConfigPage(TemplateManager p_templateManager)
  { super(p_templateManager); }

  protected StaleConfigPage(String p_path)
  { super(p_path); }

  // The no-argument form uses this fixed template path.
  public StaleConfigPage()
  { super("/com/wellerix/server/web/cmf/staleness/StaleConfigPage"); }

  // Mutable argument holder shared by the proxy and the implementation. It is refilled on each
  // renderNoFlush, so one proxy should not render concurrently.
  public static class ImplData
    extends ClustersBase.ImplData
  {

    public void setCluster(DbCluster p_cluster)
    { m_cluster = p_cluster; }
    private DbCluster m_cluster;
    public DbCluster getCluster() { return m_cluster; }


    public void setMgmtService(DbService p_mgmtService)
    { m_mgmtService = p_mgmtService; }
    private DbService m_mgmtService;
    public DbService getMgmtService() { return m_mgmtService; }


    public void setServiceFilter(String p_serviceFilter)
    { m_serviceFilter = p_serviceFilter; }
    private String m_serviceFilter;
    public String getServiceFilter() { return m_serviceFilter; }


    public void setRequiredAuthority(String p_requiredAuthority)
    { m_requiredAuthority = p_requiredAuthority; }
    private String m_requiredAuthority;
    public String getRequiredAuthority() { return m_requiredAuthority; }


    public void setReturnUrl(String p_returnUrl)
    { m_returnUrl = p_returnUrl; }
    private String m_returnUrl;
    public String getReturnUrl() { return m_returnUrl; }

  }
  public interface Intf
    extends ClustersBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  protected AbstractTemplateProxy.ImplData makeImplData()
  { return new ImplData(); }

  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }

  // Finds the (TemplateManager, ImplData) constructor reflectively. RuntimeExceptions pass through
  // unchanged, while checked reflective failures, such as a missing constructor or one that
  // throws, are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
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

  // The default implementation is StaleConfigPageImpl.
  protected AbstractTemplateImpl constructImpl()
  { return new StaleConfigPageImpl(getTemplateManager(), getImplData()); }

  public Renderer makeRenderer(final DbCluster cluster, final DbService mgmtService, final String serviceFilter, final String requiredAuthority, final String returnUrl)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        StaleConfigPage.this.render(jamonWriter, cluster, mgmtService, serviceFilter, requiredAuthority, returnUrl);
      }
    };
  }

  // Flushes only after a full render. renderNoFlush leaves flushing to an enclosing output when
  // the page is embedded.
  public void render(Writer jamonWriter, DbCluster cluster, DbService mgmtService, String serviceFilter, String requiredAuthority, String returnUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, cluster, mgmtService, serviceFilter, requiredAuthority, returnUrl);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, DbService mgmtService, String serviceFilter, String requiredAuthority, String returnUrl)
    throws IOException
  {
    // All five setters must run before constructImpl, because the implementation reads its fields
    // only once, in its constructor.
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setMgmtService(mgmtService);
    implData.setServiceFilter(serviceFilter);
    implData.setRequiredAuthority(requiredAuthority);
    implData.setReturnUrl(returnUrl);
    // The constructed object must implement StaleConfigPage.Intf, or this cast throws
    // ClassCastException.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after a successful render. If rendering throws, the arguments remain in
    // ImplData.
    reset();
  }

  public ParentRenderer makeParentRenderer(final DbCluster cluster, final DbService mgmtService, final String serviceFilter, final String requiredAuthority, final String returnUrl)
  {
    return new ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        StaleConfigPage.this.renderNoFlush(jamonWriter, cluster, mgmtService, serviceFilter, requiredAuthority, returnUrl);
      }
    };
  }

}
