package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

/**
 * Jamon proxy for the frame of the pages of one host, beneath the hosts pages. The required
 * argument host is passed to makeParentRenderer; the defaults of the optional ones are filled in by
 * HostBaseImpl.
 */
@org.jamon.annotations.Template(
  signature = "6C1B0E5A2F8D4C3B9A7E1D0F2B4C6A81",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "host", type = "DbHost") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel") },
  inheritanceDepth = 3,
  methods = { 
    @org.jamon.annotations.Method(name = "bodyclass"), 
    @org.jamon.annotations.Method(name = "renderTitleBar"), 
    @org.jamon.annotations.Method(name = "pageclass"), 
    @org.jamon.annotations.Method(name = "title") }
)
public abstract class HostBase
  extends HostsBase
{
  protected CmfPath.Type selectedPathType;
  protected TimeControlModel timeControlModel;

  // Holds the argument values for one render. Each optional argument has an __IsNotDefault flag
  // that tells "never set" apart from "set to the default value".
  public static class ImplData
    extends HostsBase.ImplData
  {
    public void setHost(DbHost host)
    {
      m_host = host;
    }
    private DbHost m_host;
    public DbHost getHost()
    {
      return m_host;
    }
    
    public void setSelectedPathType(CmfPath.Type selectedPathType)
    {
      m_selectedPathType = selectedPathType;
      // The flag is raised even for a null argument, so an explicit null is kept and not replaced
      // by the default.
      m_selectedPathType__IsNotDefault = true;
    }
    private CmfPath.Type m_selectedPathType;
    public CmfPath.Type getSelectedPathType()
    {
      return m_selectedPathType;
    }
    private boolean m_selectedPathType__IsNotDefault;
    public boolean getSelectedPathType__IsNotDefault()
    {
      return m_selectedPathType__IsNotDefault;
    }
    
    
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
      m_timeControlModel__IsNotDefault = true;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault()
    {
      return m_timeControlModel__IsNotDefault;
    }
    
  }
  public HostBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected HostBase(String p_path)
  {
    super(p_path);
  }
  // Narrows the return type. The cast only holds if the ImplData handed to the superclass is a
  // HostBase.ImplData; any other kind throws ClassCastException here.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Writes into the shared ImplData and returns this for chaining. A later call overwrites an
  // earlier one.
  public final HostBase setSelectedPathType(CmfPath.Type p_selectedPathType)
  {
    getImplData().setSelectedPathType(p_selectedPathType);
    return this;
  }
  public final HostBase setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }
  // Lets a template extending this one be rendered inside the host frame. Its setters forward
  // to the enclosing HostBase, so setting a value through the renderer or on the template
  // changes the same state.
  abstract public class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    public final ParentRenderer setPageId(String p_pageId)
    {
      HostBase.this.setPageId(p_pageId);
      return this;
    }
    public final ParentRenderer setPageClass(String p_pageClass)
    {
      HostBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      HostBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      HostBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final ParentRenderer setBodyClass(String p_bodyClass)
    {
      HostBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      HostBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    public final ParentRenderer setSelectedPathType(CmfPath.Type p_selectedPathType)
    {
      HostBase.this.setSelectedPathType(p_selectedPathType);
      return this;
    }
    public final ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      HostBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }
    /**
     * Binds the required host at this point and adapts to the parent's renderer type.
     */
    public HostsBase.ParentRenderer makeParentRenderer(final DbHost host)
    {
      return new HostsBase.ParentRenderer()
      {
        @Override
        protected void renderChild(final Writer jamonWriter)
          throws IOException
        {
          HostBase.ParentRenderer.this.renderChild(jamonWriter, host);
        }
      };
    }
    /**
     * Implemented by the extending template to write its own body.
     */
    protected abstract void renderChild(final Writer jamonWriter, final DbHost host)
      throws IOException;
  }
  public interface Intf
    extends HostsBase.Intf
  {
  }
}
