/*
 * Renders a table of hosts and their assigned roles through a Jamon template proxy. Seven required
 * arguments, including the roles-by-host map, health state, user settings, nameservice and column
 * list, go in through renderNoFlush. One optional flag, showNameserviceCol, is set beforehand with
 * a fluent setter. Both paths fill the shared ImplData, which HostRoleAssignmentTableImpl is built
 * from. The proxy is then reset after each render, so the optional flag has to be set again before
 * every render.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.HostRoleAssignmentTableColumn;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

@org.jamon.annotations.Template(
    signature="BC88389720E126E6EEE553FDFDB164D4",
    requiredArguments={ @org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry"), @org.jamon.annotations.Argument(name="rolesByHost", type="Map<DbHost,List<DbRole>>"), @org.jamon.annotations.Argument(name="hostHealthAndState", type="HostHealthAndState"), @org.jamon.annotations.Argument(name="userSettings", type="Map<String,String>"), @org.jamon.annotations.Argument(name="nameservice", type="String"), @org.jamon.annotations.Argument(name="assignmentCols", type="List<HostRoleAssignmentTableColumn>"), @org.jamon.annotations.Argument(name="enableHA", type="boolean") },
    optionalArguments={ @org.jamon.annotations.Argument(name="showNameserviceCol", type="boolean") })
public class HostRoleAssignmentTable
  extends org.jamon.AbstractTemplateProxy
{

  // Binds the proxy to the template manager that constructs the implementation at render time.
  public HostRoleAssignmentTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass proxy pass its own template path.
  protected HostRoleAssignmentTable(String p_path)
  {
    super(p_path);
  }

  // Uses this template's fixed path to locate the implementation.
  public HostRoleAssignmentTable()
  {
    super("/com/wellerix/server/web/cmf/include/HostRoleAssignmentTable");
  }

  // Holds every argument for one render. The required values are plain stored fields, while the
  // optional one also records whether it was ever set.
  static public class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
      public void setShr(ServiceHandlerRegistry p_shr)
      {
          m_shr = p_shr;
      }
      public ServiceHandlerRegistry getShr()
      {
          return m_shr;
      }
      private ServiceHandlerRegistry m_shr;
      public void setRolesByHost(Map<DbHost,List<DbRole>> p_rolesByHost)
      {
          m_rolesByHost = p_rolesByHost;
      }
      public Map<DbHost,List<DbRole>> getRolesByHost()
      {
          return m_rolesByHost;
      }
      private Map<DbHost,List<DbRole>> m_rolesByHost;
      public void setHostHealthAndState(HostHealthAndState p_hostHealthAndState)
      {
          m_hostHealthAndState = p_hostHealthAndState;
      }
      public HostHealthAndState getHostHealthAndState()
      {
          return m_hostHealthAndState;
      }
      private HostHealthAndState m_hostHealthAndState;
      public void setUserSettings(Map<String,String> p_userSettings)
      {
          m_userSettings = p_userSettings;
      }
      public Map<String,String> getUserSettings()
      {
          return m_userSettings;
      }
      private Map<String,String> m_userSettings;
      public void setNameservice(String p_nameservice)
      {
          m_nameservice = p_nameservice;
      }
      public String getNameservice()
      {
          return m_nameservice;
      }
      private String m_nameservice;
      public void setAssignmentCols(List<HostRoleAssignmentTableColumn> p_assignmentCols)
      {
          m_assignmentCols = p_assignmentCols;
      }
      public List<HostRoleAssignmentTableColumn> getAssignmentCols()
      {
          return m_assignmentCols;
      }
      private List<HostRoleAssignmentTableColumn> m_assignmentCols;
      /**
       * This is a primitive field, so it reads false until set; renderNoFlush always sets it.
       */
      public void setEnableHA(boolean p_enableHA)
      {
          m_enableHA = p_enableHA;
      }
      public boolean getEnableHA()
      {
          return m_enableHA;
      }
      private boolean m_enableHA;
      /**
       * Every call marks the value as non-default, even with false. For example,
       * setShowNameserviceCol(false) leaves the value false and the flag true, while never calling
       * it leaves both false. That lets the implementation tell an explicit false from an unset
       * one.
       */
      public void setShowNameserviceCol(boolean p_showNameserviceCol)
      {
          m_showNameserviceCol = p_showNameserviceCol;
          m_showNameserviceCol__IsNotDefault = true;
      }
      public boolean getShowNameserviceCol()
      {
          return m_showNameserviceCol;
      }
      private boolean m_showNameserviceCol;
      public boolean getShowNameserviceCol__IsNotDefault()
      {
          return m_showNameserviceCol__IsNotDefault;
      }
      private boolean m_showNameserviceCol__IsNotDefault;
  }
  // The implementation takes only the writer and reads every argument from ImplData.
  static public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer p_writer)
      throws IOException
      ;
  }

  // Supplies this template's ImplData type, which getImplData casts back to.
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

  protected boolean showNameserviceCol;
  // Stores the flag in ImplData and returns this proxy for chaining. It must be called before
  // render or renderNoFlush, and again before each later render, since renderNoFlush resets the
  // proxy afterwards.
  public final HostRoleAssignmentTable setShowNameserviceCol(boolean p_showNameserviceCol)
  {
    getImplData().setShowNameserviceCol(p_showNameserviceCol);
    return this;
  }
  // Needs a public (TemplateManager, ImplData) constructor on the class. Runtime exceptions are
  // rethrown as-is and checked ones are wrapped. A failure inside that constructor therefore
  // surfaces as a RuntimeException wrapping an InvocationTargetException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class })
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
  // Builds HostRoleAssignmentTableImpl directly with the same manager and argument holder.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostRoleAssignmentTableImpl(getTemplateManager(), getImplData());
  }
  // Captures the seven required arguments and renders nothing until renderTo. Each renderTo call
  // renders and flushes, but it does not set the optional flag, so the proxy's current ImplData
  // decides it.
  public org.jamon.Renderer makeRenderer(final ServiceHandlerRegistry shr, final Map<DbHost,List<DbRole>> rolesByHost, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final String nameservice, final List<HostRoleAssignmentTableColumn> assignmentCols, final boolean enableHA)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(Writer p_writer)
        throws IOException
      {
        HostRoleAssignmentTable.this.render(p_writer, shr, rolesByHost, hostHealthAndState, userSettings, nameservice, assignmentCols, enableHA);
      }
    };
  }
  // Same as renderNoFlush followed by a flush of the writer.
  public void render(Writer p_writer, ServiceHandlerRegistry shr, Map<DbHost,List<DbRole>> rolesByHost, HostHealthAndState hostHealthAndState, Map<String,String> userSettings, String nameservice, List<HostRoleAssignmentTableColumn> assignmentCols, boolean enableHA)
    throws IOException
  {
    renderNoFlush(p_writer, shr, rolesByHost, hostHealthAndState, userSettings, nameservice, assignmentCols, enableHA);
    p_writer.flush();
  }
  // Sets the seven required arguments but leaves any optional flag set earlier in place. All of
  // them must be stored before constructImpl, because the implementation is built from this
  // ImplData.
  public void renderNoFlush(Writer p_writer, ServiceHandlerRegistry shr, Map<DbHost,List<DbRole>> rolesByHost, HostHealthAndState hostHealthAndState, Map<String,String> userSettings, String nameservice, List<HostRoleAssignmentTableColumn> assignmentCols, boolean enableHA)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setShr(shr);
    implData.setRolesByHost(rolesByHost);
    implData.setHostHealthAndState(hostHealthAndState);
    implData.setUserSettings(userSettings);
    implData.setNameservice(nameservice);
    implData.setAssignmentCols(assignmentCols);
    implData.setEnableHA(enableHA);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_writer);
    // Clears the proxy's argument state after rendering, including the optional flag, so nothing
    // leaks into the next call.
    reset();
  }
}
