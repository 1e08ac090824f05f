/*
 * Declares the template proxy for a role instance configuration page, built on the role-instance
 * base template. It adds four required arguments (role, role handler, metadata JSON URL and user
 * settings) and four optional ones (search query, peerless flag, required authorities and title).
 * Callers set optional values through chained setters and then call render or renderNoFlush. That
 * call stores the required arguments in the shared ImplData, asks the TemplateManager to build the
 * implementation, renders it and resets. ImplData records for each optional argument whether a
 * setter ran, and the implementation reads those flags to decide where its defaults apply.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Lists every argument the template accepts, including those inherited from the base templates,
 * plus the four overridable methods.
 */
@Template (
  signature = "DEBD2E9FCA84632541E1F4C17134494C",
  inheritanceDepth = 4,
  requiredArguments = {
    @Argument (name = "role", type = "DbRole"),
    @Argument (name = "roleHandler", type = "RoleHandler"),
    @Argument (name = "metadataJsonUrl", type = "String"),
    @Argument (name = "userSettings", type = "Map<String,String>")},
  optionalArguments = {
    @Argument (name = "pageId", type = "String"),
    @Argument (name = "pageClass", type = "String"),
    @Argument (name = "loggedIn", type = "boolean"),
    @Argument (name = "allowNoLicense", type = "boolean"),
    @Argument (name = "bodyClass", type = "String"),
    @Argument (name = "selectedPathType", type = "CmfPath.Type"),
    @Argument (name = "timeControlModel", type = "TimeControlModel"),
    @Argument (name = "selectedAppTab", type = "String"),
    @Argument (name = "searchQuery", type = "String"),
    @Argument (name = "peerless", type = "boolean"),
    @Argument (name = "requiredAuthorities", type = "Set<String>"),
    @Argument (name = "title", type = "String")},
  methods = {
    @Method (name = "bodyclass"),
    @Method (name = "renderTitleBar"),
    @Method (name = "pageclass"),
    @Method (name = "title")}
)
public class RoleInstanceConfig2
  extends com.wellerix.server.web.cmf.RoleInstanceBase
{
  public RoleInstanceConfig2(TemplateManager manager)
  {
    super(manager);
  }

  protected String searchQuery;
  protected boolean peerless;
  protected Set<String> requiredAuthorities;
  protected String title;

  // Lets a subclass supply its own template path instead of the path this class uses.
  protected RoleInstanceConfig2(String p_path)
  {
    super(p_path);
  }

  public RoleInstanceConfig2()
  {
    super("/com/cloudera/server/web/cmf/RoleInstanceConfig2");
  }

  // Carries every argument from the proxy to the implementation, and extends the base ImplData so
  // inherited and local arguments share one object.
  public static class ImplData
    extends com.wellerix.server.web.cmf.RoleInstanceBase.ImplData
  {

    /**
     * Required arguments have plain setters with no default flag, since renderNoFlush always sets
     * them before building the implementation.
     */
    public void setMetadataJsonUrl(String p_metadataJsonUrl)
    {
      m_metadataJsonUrl = p_metadataJsonUrl;
    }

    private String m_metadataJsonUrl;

    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }

    public void setUserSettings(Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }

    private Map<String,String> m_userSettings;

    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }

    /**
     * Calling a setter marks the value as not default even when it is null, false or empty, so the
     * implementation keeps it and does not substitute its own default.
     */
    public void setSearchQuery(String p_searchQuery)
    {
      m_searchQuery = p_searchQuery;
      m_searchQuery__IsNotDefault = true;
    }

    private String m_searchQuery;
    private boolean m_searchQuery__IsNotDefault;

    public String getSearchQuery()
    {
      return m_searchQuery;
    }

    public boolean getSearchQuery__IsNotDefault()
    {
      return m_searchQuery__IsNotDefault;
    }

    public void setPeerless(boolean p_peerless)
    {
      m_peerless = p_peerless;
      m_peerless__IsNotDefault = true;
    }

    private boolean m_peerless;
    private boolean m_peerless__IsNotDefault;

    public boolean getPeerless()
    {
      return m_peerless;
    }

    public boolean getPeerless__IsNotDefault()
    {
      return m_peerless__IsNotDefault;
    }

    public void setRequiredAuthorities(Set<String> p_requiredAuthorities)
    {
      m_requiredAuthorities = p_requiredAuthorities;
      m_requiredAuthorities__IsNotDefault = true;
    }

    private Set<String> m_requiredAuthorities;
    private boolean m_requiredAuthorities__IsNotDefault;

    public Set<String> getRequiredAuthorities()
    {
      return m_requiredAuthorities;
    }

    public boolean getRequiredAuthorities__IsNotDefault()
    {
      return m_requiredAuthorities__IsNotDefault;
    }

    public void setTitle(String p_title)
    {
      m_title = p_title;
      m_title__IsNotDefault = true;
    }

    private String m_title;
    private boolean m_title__IsNotDefault;

    public String getTitle()
    {
      return m_title;
    }

    public boolean getTitle__IsNotDefault()
    {
      return m_title__IsNotDefault;
    }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.RoleInstanceBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // The base proxy calls this to create its data object, which is why the downcast in getImplData
  // below holds.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Each option setter returns this so options can be chained, and they must be called before the
  // render call that should use them.
  public final RoleInstanceConfig2 setSearchQuery(String p_searchQuery)
  {
    getImplData().setSearchQuery(p_searchQuery);
    return this;
  }

  public final RoleInstanceConfig2 setPeerless(boolean p_peerless)
  {
    getImplData().setPeerless(p_peerless);
    return this;
  }

  public final RoleInstanceConfig2 setRequiredAuthorities(Set<String> p_requiredAuthorities)
  {
    getImplData().setRequiredAuthorities(p_requiredAuthorities);
    return this;
  }

  public final RoleInstanceConfig2 setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }

  // Builds a chosen implementation class by reflection, so that class needs a public constructor
  // taking exactly (TemplateManager, ImplData). Runtime exceptions pass through unchanged, while
  // checked ones such as NoSuchMethodException are wrapped in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Builds the default implementation directly, without reflection.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceConfig2Impl(this.getTemplateManager(), getImplData());
  }

  // Captures the four required arguments so the page can be rendered later into whatever Writer
  // the renderer is given.
  public Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler, final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        RoleInstanceConfig2.this.render(jamonWriter, role, roleHandler, metadataJsonUrl, userSettings);
      }
    };
  }

  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(final Writer jamonWriter, final DbRole role, final RoleHandler roleHandler, final String metadataJsonUrl, final Map<String,String> userSettings)
    throws IOException
  {
    renderNoFlush(jamonWriter, role, roleHandler, metadataJsonUrl, userSettings);
    jamonWriter.flush();
  }

  // The order matters: the arguments must be stored before constructImpl, because the
  // implementation's constructor copies its values from ImplData. reset runs only after a
  // successful render, so it is skipped if rendering throws.
  public void renderNoFlush(final Writer jamonWriter, final DbRole role, final RoleHandler roleHandler, final String metadataJsonUrl, final Map<String,String> userSettings)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setUserSettings(userSettings);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Fixes the URL and user settings now; the enclosing base template supplies the role and role
  // handler when it calls renderChild.
  public ParentRenderer makeParentRenderer(final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter, DbRole role, RoleHandler roleHandler)
        throws IOException
      {
        RoleInstanceConfig2.this.renderNoFlush(jamonWriter, role, roleHandler, metadataJsonUrl, userSettings);
      }
    };
  }

}
