/*
 * Proxy half of a Jamon template that renders a service's configuration page inside the
 * ServiceBase page layout. A caller may set the optional requiredAuthorities and title through the
 * chained setters, then calls render or renderNoFlush with the seven required arguments.
 * renderNoFlush copies those arguments into ImplData, has the TemplateManager build the
 * implementation, and renders it. ImplData is the state passed from this proxy to
 * ServiceConfig2Impl, and its __IsNotDefault flags tell the implementation which optional values
 * the caller set. makeRenderer and makeParentRenderer capture the arguments and postpone the same
 * rendering until a writer is supplied.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Template for service configuration.
 */
@Template(
  signature = "60469F0346073424CA1881ACFD41AC55",
  inheritanceDepth = 4,
  requiredArguments={
    /** Service to be configured. */
    @Argument(name = "service", type = "DbService"),
    /** Service handler. */
    @Argument(name = "serviceHandler", type = "ServiceHandler"),
    /** URL for the JSON-serialized configuration metadata. */
    @Argument(name = "metadataJsonUrl", type = "String"),
    /** URL for a JSON-serialized list of all clusters. */
    @Argument(name = "allClustersJsonUrl", type = "String"),
    /** Whether this service spans multiple clusters. */
    @Argument(name = "multiClusterService", type = "boolean"),
    /** List of other clusters containing the service. */
    @Argument(name = "otherClustersWithService", type = "List<DbCluster>"),
    /** User settings. */
    @Argument(name = "userSettings", type = "Map<String,String>")
  },
  optionalArguments = {
    /** Page id. */
    @Argument(name = "pageId", type = "String"),
    /** Path type for the page */
    @Argument(name = "selectedPathType", type = "CmfPath.Type"),
    /** Time control model. */
    @Argument(name = "timeControlModel", type = "TimeControlModel"),
    /** Extra class for the page. */
    @Argument(name = "pageClass", type = "String"),
    /** Whether a user is logged in. */
    @Argument(name = "loggedIn", type = "boolean"),
    /** Whether to allow a user without a valid license to view the page. */
    @Argument(name = "allowNoLicense", type = "boolean"),
    /** The minimum time to wait before refreshing this page. */
    @Argument(name = "minUpdateIntervalInMS", type = "int"),
    /** Class to be added to the body tag. */
    @Argument(name = "bodyClass", type = "String"),
    /** Tab that should be shown selected. */
    @Argument(name = "selectedAppTab", type = "String"),
    /** Set of authorities required to view the page. */
    @Argument(name = "requiredAuthorities", type = "Set<String>"),
    /** Title. */
    @Argument(name = "title", type = "String"),
  },
  methods={
    @Method(name = "bodyclass"),
    @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"),
    @Method(name = "title")
  })
public class ServiceConfig2 extends ServiceBase
{
  protected Set<String> requiredAuthorities;
  protected String title;
  // Binds the proxy to the TemplateManager that renderNoFlush later asks to build the
  // implementation.
  public ServiceConfig2(org.jamon.TemplateManager p_context)
  {
    super(p_context);
  }
  // Lets a subclass supply its own template path instead of the fixed one used by the no-argument
  // constructor.
  protected ServiceConfig2(String p_path)
  {
    super(p_path);
  }
  public ServiceConfig2()
  {
    super("/com/cloudera/server/web/cmf/ServiceConfig2");
  }
  @SuppressWarnings("hiding")
  public static class ImplData extends ServiceBase.ImplData
  {
    /**
     * The required arguments have plain setters with no default flag, because renderNoFlush sets
     * all of them on every render.
     */
    private String m_metadataJsonUrl;
    public void setMetadataJsonUrl(String p_metadataJsonUrl)
    {
      m_metadataJsonUrl = p_metadataJsonUrl;
    }
    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }
    private String m_allClustersJsonUrl;
    public void setAllClustersJsonUrl(String p_allClustersJsonUrl)
    {
      m_allClustersJsonUrl = p_allClustersJsonUrl;
    }
    public String getAllClustersJsonUrl()
    {
      return m_allClustersJsonUrl;
    }
    private boolean m_multiClusterService;
    public void setMultiClusterService(boolean p_multiClusterService)
    {
      m_multiClusterService = p_multiClusterService;
    }
    public boolean getMultiClusterService()
    {
      return m_multiClusterService;
    }
    private List<DbCluster> m_otherClustersWithService;
    public void setOtherClustersWithService(List<DbCluster> p_otherClustersWithService)
    {
      m_otherClustersWithService = p_otherClustersWithService;
    }
    public List<DbCluster> getOtherClustersWithService()
    {
      return m_otherClustersWithService;
    }
    private Map<String,String> m_userSettings;
    public void setUserSettings(Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
    private Set<String> m_requiredAuthorities;
    public void setRequiredAuthorities(Set<String> p_requiredAuthorities)
    {
      // Marks the value as explicitly given, so ServiceConfig2Impl keeps it instead of applying
      // its default; passing null still counts as given.
      m_requiredAuthorities = p_requiredAuthorities;
      m_requiredAuthorities__IsNotDefault = true;
    }
    public Set<String> getRequiredAuthorities()
    {
      return m_requiredAuthorities;
    }
    /**
     * Stays false until setRequiredAuthorities is called, which is how the implementation tells
     * "not supplied" apart from "supplied as null".
     */
    private boolean m_requiredAuthorities__IsNotDefault;
    public boolean getRequiredAuthorities__IsNotDefault()
    {
      return m_requiredAuthorities__IsNotDefault;
    }
    private String m_title;
    public void setTitle(String p_title)
    {
      // As with requiredAuthorities, any call here, even with null, stops the implementation from
      // substituting its translated default title.
      m_title = p_title;
      m_title__IsNotDefault = true;
    }
    public String getTitle()
    {
      return m_title;
    }
    private boolean m_title__IsNotDefault;
    public boolean getTitle__IsNotDefault()
    {
      return m_title__IsNotDefault;
    }
  }
  // Contract the implementation fulfils: it renders using only the data already stored in
  // ImplData, so the writer is its only parameter.
  public interface Intf extends ServiceBase.Intf
  {
    void renderNoFlush(Writer p_writer) throws IOException;
  }
  // Overridden so the base proxy creates this subclass's ImplData; the cast in getImplData depends
  // on it.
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
  public final ServiceConfig2 setRequiredAuthorities(Set<String> p_requiredAuthorities)
  {
    // Returns this so optional arguments can be chained before rendering, as in
    // setTitle("Roles").render(...).
    getImplData().setRequiredAuthorities(p_requiredAuthorities);
    return this;
  }
  public final ServiceConfig2 setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }
  // Used when the TemplateManager chooses the implementation class itself; that class must have a
  // public (TemplateManager, ImplData) constructor.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged, while checked reflection failures, such as a
      // missing constructor, are wrapped below so callers need not declare them.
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
    // Default construction, used when no other implementation class is chosen.
    return new ServiceConfig2Impl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final String metadataJsonUrl, final String allClustersJsonUrl, final boolean multiClusterService, final List<DbCluster> otherClustersWithService, final Map<String,String> userSettings)
  {
    // Nothing is rendered when this is created; the captured arguments are used only once renderTo
    // receives a writer, and that path goes through render, so it also flushes.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      @SuppressWarnings("hiding")
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceConfig2 .this.render(jamonWriter, service, serviceHandler, metadataJsonUrl, allClustersJsonUrl, multiClusterService, otherClustersWithService, userSettings);
      }
    };
  }
  public void render(java.io.Writer p_writer, DbService service, ServiceHandler serviceHandler, String metadataJsonUrl, String allClustersJsonUrl, boolean multiClusterService, List<DbCluster> otherClustersWithService, Map<String,String> userSettings)
    throws java.io.IOException
  {
     renderNoFlush(p_writer, service, serviceHandler, metadataJsonUrl, allClustersJsonUrl, multiClusterService, otherClustersWithService, userSettings);
    // Only the top-level render flushes; nested rendering goes through renderNoFlush so that the
    // enclosing output decides when to flush.
    p_writer.flush();
  }
  public void renderNoFlush(java.io.Writer p_writer, DbService service, ServiceHandler serviceHandler, String metadataJsonUrl, String allClustersJsonUrl, boolean multiClusterService, List<DbCluster> otherClustersWithService, Map<String,String> userSettings)
    throws java.io.IOException
  {
    // ImplData must be filled before constructImpl runs, because the implementation's constructor
    // copies these values into final fields at construction time.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setAllClustersJsonUrl(allClustersJsonUrl);
    implData.setMultiClusterService(multiClusterService);
    implData.setOtherClustersWithService(otherClustersWithService);
    implData.setUserSettings(userSettings);
    // The TemplateManager returns an AbstractTemplateImpl, and the cast works because
    // ServiceConfig2Impl implements Intf.
    Intf instance = (com.wellerix.server.web.cmf.ServiceConfig2.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_writer);
    reset();
  }
  /**
   * Creates a parent renderer that renders this template as its child.
   */
  public ServiceBase.ParentRenderer makeParentRenderer(final String metadataJsonUrl, final String allClustersJsonUrl, final boolean multiClusterService, final List<DbCluster> otherClustersWithService, final Map<String,String> userSettings)
  {
    // The five page-specific arguments are captured now, while service and serviceHandler arrive
    // later from the ServiceBase parent when it renders its child.
    return new ServiceBase.ParentRenderer()
    {
      @Override
      @SuppressWarnings("hiding")
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws java.io.IOException
      {
        // Calls renderNoFlush rather than render, so the parent layout keeps control of flushing.
        ServiceConfig2 .this.renderNoFlush(jamonWriter, service, serviceHandler, metadataJsonUrl, allClustersJsonUrl, multiClusterService, otherClustersWithService, userSettings);
      }
    };
  }
}
