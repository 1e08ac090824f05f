/*
 * Holds the arguments for the Kerberos credentials page and starts its rendering. Optional
 * arguments go in through the fluent setters before rendering, and each one records that it was
 * set explicitly. A render call then stores the five required arguments, has the template manager
 * build the implementation, by default CredentialsImpl, and renders it. Because the implementation
 * reads every argument once, when it is constructed, the optional setters must be called before
 * render, renderNoFlush or the returned renderers run.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists five required and eleven optional arguments; only the last four optional ones, from
 * message to adKdcType, have setters in this class.
 */
@org.jamon.annotations.Template(signature = "5A6E00A69DDBDBC46E1D61501CDA981A", requiredArguments = {@org.jamon.annotations.Argument(name = "menuItems", type = "List<MenuItem>"), @org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry"), @org.jamon.annotations.Argument(name = "userSettings", type = "Map<String,String>"), @org.jamon.annotations.Argument(name = "credentialsJsonUrl", type = "String"), @org.jamon.annotations.Argument(name = "badStateRoles", type = "Set<DbRole>")}, optionalArguments = {@org.jamon.annotations.Argument(name = "pageId", type = "String"), @org.jamon.annotations.Argument(name = "pageClass", type = "String"), @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "selectedTabText", type = "String"), @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"), @org.jamon.annotations.Argument(name = "message", type = "String"), @org.jamon.annotations.Argument(name = "generateLink", type = "Link"), @org.jamon.annotations.Argument(name = "state", type = "ValidationState"), @org.jamon.annotations.Argument(name = "adKdcType", type = "boolean")}, inheritanceDepth = 4, methods = {@org.jamon.annotations.Method(name = "bodyclass"), @org.jamon.annotations.Method(name = "renderTitleBar"), @org.jamon.annotations.Method(name = "pageclass"), @org.jamon.annotations.Method(name = "title")})
public class Credentials
  extends KerberosBase
{

  protected String message;
  protected Link generateLink;
  protected Validation.ValidationState state;
  protected boolean adKdcType;

  public Credentials(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Path constructor used by subclasses that render from another template path.
  protected Credentials(String p_path)
  {
    super(p_path);
  }

  // With no template manager given, the template is identified by its path.
  public Credentials()
  {
    super("/com/wellerix/server/web/cmf/Credentials");
  }

  // Holds argument values between the setter calls and construction of the implementation.
  // Required arguments have plain setters. Each optional argument also has a flag that its setter
  // turns on, which CredentialsImpl checks before filling in a default.
  public static class ImplData extends KerberosBase.ImplData
  {
    private Map<String,String> m_userSettings;
    public void setUserSettings(Map<String,String> p_userSettings)
    {
      // @Argument userSettings
      m_userSettings = p_userSettings;
    }
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
    private String m_credentialsJsonUrl;
    public void setCredentialsJsonUrl(String p_credentialsJsonUrl)
    {
      // @Argument credentialsJsonUrl
      m_credentialsJsonUrl = p_credentialsJsonUrl;
    }
    public String getCredentialsJsonUrl()
    {
      return m_credentialsJsonUrl;
    }
    private Set<DbRole> m_badStateRoles;
    public void setBadStateRoles(Set<DbRole> p_badStateRoles)
    {
      // @Argument badStateRoles
      m_badStateRoles = p_badStateRoles;
    }
    public Set<DbRole> getBadStateRoles()
    {
      return m_badStateRoles;
    }
    private String m_message;
    /**
     * Stays false until setMessage is called, even with null, so an explicit null message is kept
     * rather than replaced by the default.
     */
    private boolean m_message__IsNotDefault;
    public void setMessage(String p_message)
    {
      // @Argument message
      m_message = p_message;
      m_message__IsNotDefault = true;
    }
    public String getMessage()
    {
      return m_message;
    }
    public boolean getMessage__IsNotDefault()
    {
      return m_message__IsNotDefault;
    }
    private Link m_generateLink;
    private boolean m_generateLink__IsNotDefault;
    public void setGenerateLink(Link p_generateLink)
    {
      // @Argument generateLink
      m_generateLink = p_generateLink;
      m_generateLink__IsNotDefault = true;
    }
    public Link getGenerateLink()
    {
      return m_generateLink;
    }
    public boolean getGenerateLink__IsNotDefault()
    {
      return m_generateLink__IsNotDefault;
    }
    private Validation.ValidationState m_state;
    private boolean m_state__IsNotDefault;
    public void setState(Validation.ValidationState p_state)
    {
      // @Argument state
      m_state = p_state;
      m_state__IsNotDefault = true;
    }
    public Validation.ValidationState getState()
    {
      return m_state;
    }
    public boolean getState__IsNotDefault()
    {
      return m_state__IsNotDefault;
    }
    private boolean m_adKdcType;
    private boolean m_adKdcType__IsNotDefault;
    /**
     * If setAdKdcType is never called this flag stays false and CredentialsImpl supplies false,
     * selecting the plain credentials form action.
     */
    public void setAdKdcType(boolean p_adKdcType)
    {
      // @Argument adKdcType
      m_adKdcType = p_adKdcType;
      m_adKdcType__IsNotDefault = true;
    }
    public boolean getAdKdcType()
    {
      return m_adKdcType;
    }
    public boolean getAdKdcType__IsNotDefault()
    {
      return m_adKdcType__IsNotDefault;
    }
  }

  // Rendering contract that any implementation built by constructImpl must satisfy.
  public static interface Intf
    extends KerberosBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Makes the superclass hold a Credentials.ImplData, which the getImplData cast below relies on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new Credentials.ImplData();
  }

  @Override
  public Credentials.ImplData getImplData()
  {
    return (Credentials.ImplData) super.getImplData();
  }

  public final Credentials setMessage(String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }

  public final Credentials setGenerateLink(Link p_generateLink)
  {
    getImplData().setGenerateLink(p_generateLink);
    return this;
  }

  public final Credentials setState(Validation.ValidationState p_state)
  {
    getImplData().setState(p_state);
    return this;
  }

  public final Credentials setAdKdcType(boolean p_adKdcType)
  {
    getImplData().setAdKdcType(p_adKdcType);
    return this;
  }

  // Builds a chosen implementation class by reflection through its (TemplateManager,
  // Credentials.ImplData) constructor. Runtime exceptions pass through unchanged, and checked ones
  // such as a missing constructor are wrapped in RuntimeException.
  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, Credentials.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  // Default implementation when no other class is chosen.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new CredentialsImpl(getTemplateManager(), getImplData());
  }

  // Captures the required arguments and defers all work until renderTo is called, which then
  // renders and flushes.
  public org.jamon.Renderer makeRenderer(final List<MenuItem> menuItems, final ServiceHandlerRegistry shr, final Map<String,String> userSettings, final String credentialsJsonUrl, final Set<DbRole> badStateRoles)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Credentials.this.render(jamonWriter, menuItems, shr, userSettings, credentialsJsonUrl, badStateRoles);
      }
    };
  }

  // Same as renderNoFlush, followed by one flush of the writer.
  public void render(final java.io.Writer jamonWriter, final List<MenuItem> menuItems, final ServiceHandlerRegistry shr, final Map<String,String> userSettings, final String credentialsJsonUrl, final Set<DbRole> badStateRoles)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, menuItems, shr, userSettings, credentialsJsonUrl, badStateRoles);

    jamonWriter.flush();
  }

  // The required arguments are stored first because the implementation built through the template
  // manager copies every argument in its constructor. After rendering, reset() is called on this
  // proxy.
  public void renderNoFlush(final java.io.Writer jamonWriter, final List<MenuItem> menuItems, final ServiceHandlerRegistry shr, final Map<String,String> userSettings, final String credentialsJsonUrl, final Set<DbRole> badStateRoles)
    throws java.io.IOException
  {
    Credentials.ImplData  implData = getImplData();
    implData.setMenuItems(menuItems);
    implData.setShr(shr);
    implData.setUserSettings(userSettings);
    implData.setCredentialsJsonUrl(credentialsJsonUrl);
    implData.setBadStateRoles(badStateRoles);

    Credentials.Intf child = (Credentials.Intf) getTemplateManager().constructImpl(this);
    child.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets the KerberosBase parent render this page as its child: the parent supplies menuItems and
  // shr, while the three arguments specific to this page are captured here.
  public KerberosBase.ParentRenderer makeParentRenderer(final Map<String,String> userSettings, final String credentialsJsonUrl, final Set<DbRole> badStateRoles)
  {
    return new KerberosBase.ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter, final List<MenuItem> menuItems, final ServiceHandlerRegistry shr)
        throws java.io.IOException
      {
        Credentials.this.renderNoFlush(jamonWriter, menuItems, shr, userSettings, credentialsJsonUrl, badStateRoles);
      }
    };
  }


}
