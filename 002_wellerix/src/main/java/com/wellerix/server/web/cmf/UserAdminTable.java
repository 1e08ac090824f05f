/*
 * Proxy for the user administration table template. Callers chain the setters to store the error
 * message, the username list and the two per-user flag maps in an ImplData, then call render or
 * renderNoFlush. Rendering asks the template manager to build the implementation from that
 * ImplData and write the HTML. Only after that does it call reset, so an exception while rendering
 * skips the reset. makeRenderer and makeParentRenderer wrap the same renderNoFlush path; the
 * latter lets the SettingsBase parent render this table as its child content.
 */
package com.wellerix.server.web.cmf;

import java.util.ArrayList;
import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Template that renders the list of users in User Administration.
 */

@Template(
    signature="534B30510A75614D362CBD2C7DDABBB6",
    inheritanceDepth=3,
    optionalArguments={
      @Argument(name="loggedIn", type="boolean"),
      @Argument(name="selectedAppTab", type="String"),
      @Argument(name="error", type="String"),
      @Argument(name="usernameToExternal", type="Map<String,Boolean>"),
      @Argument(name="usernameToIsadmin", type="Map<String,Boolean>"),
      @Argument(name="usernames", type="ArrayList<String>")},
    methods={
      @Method(name="title"),
      @Method(name="bodyclass")})
public class UserAdminTable extends SettingsBase
{
  protected String error;
  protected Map<String,Boolean> usernameToExternal;
  protected Map<String,Boolean> usernameToIsadmin;
  protected ArrayList<String> usernames;

  public UserAdminTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected UserAdminTable(String p_path)
  {
    super(p_path);
  }

  public UserAdminTable()
  {
    // The public no-argument form binds the proxy to this template's fixed path.
    super("/com/wellerix/server/web/cmf/UserAdminTable");
  }

  // Stores each argument next to an __IsNotDefault flag. A setter raises the flag even when it is
  // given null, which lets the implementation tell an explicit null from a never-set argument and
  // apply defaults only to the latter.
  public static class ImplData
    extends SettingsBase.ImplData
  {
    private String m_error;
    private boolean m_error__IsNotDefault;
    public void setError(String error)
    {
      m_error = error;
      m_error__IsNotDefault = true;

    }
    public String getError()
    {
      return m_error;
    }
    public boolean getError__IsNotDefault()
    {
      return m_error__IsNotDefault;
    }
    private Map<String,Boolean> m_usernameToExternal;
    private boolean m_usernameToExternal__IsNotDefault;
    public void setUsernameToExternal(Map<String,Boolean> usernameToExternal)
    {
      m_usernameToExternal = usernameToExternal;
      m_usernameToExternal__IsNotDefault = true;

    }
    public Map<String,Boolean> getUsernameToExternal()
    {
      return m_usernameToExternal;
    }
    public boolean getUsernameToExternal__IsNotDefault()
    {
      return m_usernameToExternal__IsNotDefault;
    }
    private Map<String,Boolean> m_usernameToIsadmin;
    private boolean m_usernameToIsadmin__IsNotDefault;
    public void setUsernameToIsadmin(Map<String,Boolean> usernameToIsadmin)
    {
      m_usernameToIsadmin = usernameToIsadmin;
      m_usernameToIsadmin__IsNotDefault = true;

    }
    public Map<String,Boolean> getUsernameToIsadmin()
    {
      return m_usernameToIsadmin;
    }
    public boolean getUsernameToIsadmin__IsNotDefault()
    {
      return m_usernameToIsadmin__IsNotDefault;
    }
    private ArrayList<String> m_usernames;
    private boolean m_usernames__IsNotDefault;
    public void setUsernames(ArrayList<String> usernames)
    {
      m_usernames = usernames;
      m_usernames__IsNotDefault = true;

    }
    public ArrayList<String> getUsernames()
    {
      return m_usernames;
    }
    public boolean getUsernames__IsNotDefault()
    {
      return m_usernames__IsNotDefault;
    }
  }
  public interface Intf
    extends SettingsBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException;
  }

  // Supplies this subclass's ImplData so that the downcast in getImplData holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }



  // Each setter writes through to ImplData and returns this, so calls chain, for example new
  // UserAdminTable().setUsernames(names).setError(msg).
  public final UserAdminTable setError(String p_error)
  {
    getImplData().setError(p_error);
    return this;
  }
  public final UserAdminTable setUsernameToExternal(Map<String,Boolean> p_usernameToExternal)
  {
    getImplData().setUsernameToExternal(p_usernameToExternal);
    return this;
  }
  public final UserAdminTable setUsernameToIsadmin(Map<String,Boolean> p_usernameToIsadmin)
  {
    getImplData().setUsernameToIsadmin(p_usernameToIsadmin);
    return this;
  }
  public final UserAdminTable setUsernames(ArrayList<String> p_usernames)
  {
    getImplData().setUsernames(p_usernames);
    return this;
  }

  // Reflective route: p_class must declare a public constructor taking (TemplateManager,
  // ImplData). Unchecked exceptions pass through unchanged, while checked ones such as
  // NoSuchMethodException are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class
           .getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
           .newInstance( new Object [] { getTemplateManager(), getImplData() } );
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The direct route always builds UserAdminTableImpl with the current ImplData.
    return new UserAdminTableImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }

  // Flushes the writer after writing; use renderNoFlush when the caller manages flushing itself.
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The manager decides which implementation to build, and the cast requires that it implements
    // UserAdminTable.Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering returned normally.
    reset();
  }

  public SettingsBase.ParentRenderer makeParentRenderer()
  {
    return new SettingsBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Delegates to the full renderNoFlush, so the child path also builds the implementation
        // and calls reset afterwards.
        UserAdminTable.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
