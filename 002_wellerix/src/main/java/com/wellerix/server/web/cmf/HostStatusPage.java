/*
 * Collects the seven arguments of the host status page and hands rendering to HostStatusPageImpl
 * through the Jamon template manager. render, renderNoFlush and the Renderer from makeRenderer all
 * end in renderNoFlush. That method stores each argument in the ImplData, has the manager build
 * the implementation from that data, renders it and calls reset(). The host travels in the
 * inherited HostBase.ImplData; the other six are fields of this ImplData.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import java.util.Map;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

/**
 * The status page of a host: an error message when there is one, the host's summary, the status of each of its roles, a link to the host monitor and the container of the host's chart view.
 */
@org.jamon.annotations.Template(signature="EDA247AE5B310E995486CBF5E3E0FCD5", requiredArguments={ @org.jamon.annotations.Argument(name="host", type="DbHost"), @org.jamon.annotations.Argument(name="rolesStatus", type="Map<DbRole,RoleStatus>"), @org.jamon.annotations.Argument(name="errorMessage", type="String"), @org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry"), @org.jamon.annotations.Argument(name="hmonLink", type="String"), @org.jamon.annotations.Argument(name="useDefaultView", type="boolean"), @org.jamon.annotations.Argument(name="view", type="View") }, inheritanceDepth=4)
public class HostStatusPage
  extends HostBase
{
  // Argument holder read by HostStatusPageImpl's constructor. Each setter must run before the
  // implementation is constructed, since the implementation keeps its own copies of the values.
  public static class ImplData
    extends HostBase.ImplData
  {
    public void setRolesStatus(Map<DbRole,RoleStatus> p_rolesStatus)
    {
      m_rolesStatus = p_rolesStatus;
    }
    /**
     * Roles to show; a role may map to a null RoleStatus, in which case its status cell is left
     * blank.
     */
    private Map<DbRole,RoleStatus> m_rolesStatus;
    public Map<DbRole,RoleStatus> getRolesStatus()
    {
      return m_rolesStatus;
    }

    public void setErrorMessage(String p_errorMessage)
    {
      m_errorMessage = p_errorMessage;
    }
    /**
     * Null means no error alert is rendered.
     */
    private String m_errorMessage;
    public String getErrorMessage()
    {
      return m_errorMessage;
    }

    public void setShr(ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }

    public void setHmonLink(String p_hmonLink)
    {
      m_hmonLink = p_hmonLink;
    }
    /**
     * Null means the host monitor link is left out.
     */
    private String m_hmonLink;
    public String getHmonLink()
    {
      return m_hmonLink;
    }

    public void setUseDefaultView(boolean p_useDefaultView)
    {
      m_useDefaultView = p_useDefaultView;
    }
    /**
     * Written into the page as the data-default-view attribute of the view container.
     */
    private boolean m_useDefaultView;
    public boolean getUseDefaultView()
    {
      return m_useDefaultView;
    }

    public void setView(View p_view)
    {
      m_view = p_view;
    }
    /**
     * May be null; the container's view name is then empty.
     */
    private View m_view;
    public View getView()
    {
      return m_view;
    }
  }
  public interface Intf
    extends HostBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected HostStatusPage(String path)
  {
    super(path);
  }

  public HostStatusPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  public HostStatusPage()
  {
    super("/com/wellerix/server/web/cmf/HostStatusPage");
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

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor, so
  // any implementation class must declare that constructor; checked exceptions come back wrapped
  // in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostStatusPageImpl(getTemplateManager(), getImplData());
  }

  // The renderer captures all seven arguments and renders only when renderTo is called, so they
  // must still be valid then.
  public org.jamon.Renderer makeRenderer(final DbHost host, final Map<DbRole,RoleStatus> rolesStatus, final String errorMessage, final ServiceHandlerRegistry shr, final String hmonLink, final boolean useDefaultView, final View view)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostStatusPage.this.render(jamonWriter, host, rolesStatus, errorMessage, shr, hmonLink, useDefaultView, view);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbHost host, Map<DbRole,RoleStatus> rolesStatus, String errorMessage, ServiceHandlerRegistry shr, String hmonLink, boolean useDefaultView, View view)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, rolesStatus, errorMessage, shr, hmonLink, useDefaultView, view);
    jamonWriter.flush();
  }

  // Every argument is set before construction because HostStatusPageImpl copies them in its
  // constructor.
  public void renderNoFlush(java.io.Writer jamonWriter, DbHost host, Map<DbRole,RoleStatus> rolesStatus, String errorMessage, ServiceHandlerRegistry shr, String hmonLink, boolean useDefaultView, View view)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setHost(host);
    implData.setRolesStatus(rolesStatus);
    implData.setErrorMessage(errorMessage);
    implData.setShr(shr);
    implData.setHmonLink(hmonLink);
    implData.setUseDefaultView(useDefaultView);
    implData.setView(view);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
