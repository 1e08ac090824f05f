/*
 * Renders the wizard step that asks which hosts should run a service, acting as the Jamon proxy
 * for WizardServiceAddHostsImpl. A caller passes six values to render, renderNoFlush, makeRenderer
 * or makeParentRenderer. renderNoFlush copies them into the one ImplData that getImplData returns,
 * asks the TemplateManager to build an implementation (which calls back into a constructImpl
 * method here), and lets that implementation write the page. Because every call goes through that
 * shared ImplData, overlapping calls on one proxy would overwrite each other's arguments.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;

/**
 * requiredArguments lists the six values every render call must supply, in the same order as the
 * parameters of render and renderNoFlush.
 */
@org.jamon.annotations.Template(
    signature="B3CD3AA45AAA22777F10AA7702736DA1",
    inheritanceDepth=4,
    requiredArguments={ @org.jamon.annotations.Argument(name="service", type="DbService") ,  @org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler") ,  @org.jamon.annotations.Argument(name="hosts", type="List<DbHost>") ,  @org.jamon.annotations.Argument(name="roleTypeHostIds", type="Set<String>") ,  @org.jamon.annotations.Argument(name="remainingServiceIds", type="String") ,  @org.jamon.annotations.Argument(name="errorMessage", type="String") }, 
    methods={ @org.jamon.annotations.Method(name="wizardHelpBoilerplate")  ,  @org.jamon.annotations.Method(name="extraheader")  ,  @org.jamon.annotations.Method(name="title")  ,  @org.jamon.annotations.Method(name="helpAppLink")  ,  @org.jamon.annotations.Method(name="cmfJS")  ,  @org.jamon.annotations.Method(name="cmfCSS")  ,  @org.jamon.annotations.Method(name="supportAppLink")  ,  @org.jamon.annotations.Method(name="extrafooter")  ,  @org.jamon.annotations.Method(name="logoutAppLink")  ,  @org.jamon.annotations.Method(name="bodyclass") }
)
public class WizardServiceAddHosts
  extends com.wellerix.server.web.cmf.WizardBase
{
  
  public WizardServiceAddHosts(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Identifies the template by its path string rather than by a supplied TemplateManager.
  public WizardServiceAddHosts()
  {
    super("/com/wellerix/server/web/cmf/WizardServiceAddHosts");
  }
  
  // Carries the render arguments from renderNoFlush to the implementation's constructor. Each
  // setter stores the reference as given, so the hosts list and the id set are shared with the
  // caller, not copied.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    
    public void setService(com.wellerix.cmf.model.DbService service)
    {
      m_service = service;
    }
    private com.wellerix.cmf.model.DbService m_service;
    public com.wellerix.cmf.model.DbService getService()
    {
      return m_service;
    }
    
    public void setServiceHandler(com.wellerix.cmf.service.ServiceHandler serviceHandler)
    {
      m_serviceHandler = serviceHandler;
    }
    private com.wellerix.cmf.service.ServiceHandler m_serviceHandler;
    public com.wellerix.cmf.service.ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    
    public void setHosts(java.util.List<DbHost> hosts)
    {
      m_hosts = hosts;
    }
    /**
     * Declared with the fully qualified DbHost while the accessors use the imported name; both are
     * the same type.
     */
    private java.util.List<com.wellerix.cmf.model.DbHost> m_hosts;
    public java.util.List<DbHost> getHosts()
    {
      return m_hosts;
    }
    
    public void setRoleTypeHostIds(java.util.Set<String> roleTypeHostIds)
    {
      m_roleTypeHostIds = roleTypeHostIds;
    }
    private java.util.Set<String> m_roleTypeHostIds;
    public java.util.Set<String> getRoleTypeHostIds()
    {
      return m_roleTypeHostIds;
    }
    
    public void setRemainingServiceIds(String remainingServiceIds)
    {
      m_remainingServiceIds = remainingServiceIds;
    }
    private String m_remainingServiceIds;
    public String getRemainingServiceIds()
    {
      return m_remainingServiceIds;
    }
    
    public void setErrorMessage(String errorMessage)
    {
      m_errorMessage = errorMessage;
    }
    private String m_errorMessage;
    public String getErrorMessage()
    {
      return m_errorMessage;
    }
    
  }
  // The contract the built implementation must meet: renderNoFlush below casts to it, so an
  // implementation class that does not implement Intf fails there with ClassCastException.
  protected interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // Overrides the base factory so the data object has this template's setters, which lets the cast
  // in getImplData hold.
  @Override
  protected WizardServiceAddHosts.ImplData makeImplData()
  {
    return new WizardServiceAddHosts.ImplData();
  }
  
  // Narrows the base result to this template's ImplData so renderNoFlush can call the typed
  // setters without casting.
  @Override
  public WizardServiceAddHosts.ImplData getImplData()
  {
    return (WizardServiceAddHosts.ImplData) super.getImplData();
  }
  
  // Builds an implementation of a class chosen by the TemplateManager. The class must have a
  // public constructor taking exactly (TemplateManager, WizardServiceAddHosts.ImplData); it
  // receives the ImplData that renderNoFlush has just filled.
  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, WizardServiceAddHosts.ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unwrapped. One thrown inside the constructor still arrives
      // wrapped, because reflection reports it as an InvocationTargetException that the next
      // clause catches.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures, such as a missing constructor or an inaccessible class,
      // become unchecked so the signature needs no throws clause.
      throw new RuntimeException(e);
    }
  }
    // Direct construction without reflection, bound to WizardServiceAddHostsImpl and the same
    // shared ImplData.
    @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new WizardServiceAddHostsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the six arguments now and renders only when renderTo is called. That goes through
  // render, so the writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final java.util.List<DbHost> hosts, final java.util.Set<String> roleTypeHostIds, final String remainingServiceIds, final String errorMessage)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardServiceAddHosts.this.render(jamonWriter, service, serviceHandler, hosts, roleTypeHostIds, remainingServiceIds, errorMessage);
      }
    };
  }
  // Same as renderNoFlush followed by one flush. The flush is skipped if rendering throws.
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final java.util.List<DbHost> hosts, final java.util.Set<String> roleTypeHostIds, final String remainingServiceIds, final String errorMessage)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, hosts, roleTypeHostIds, remainingServiceIds, errorMessage);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final java.util.List<DbHost> hosts, final java.util.Set<String> roleTypeHostIds, final String remainingServiceIds, final String errorMessage)
    throws java.io.IOException
  {
    // All six setters must run before constructImpl, because the implementation copies the values
    // out of ImplData in its constructor.
    WizardServiceAddHosts.ImplData implData = getImplData();
    
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setHosts(hosts);
    implData.setRoleTypeHostIds(roleTypeHostIds);
    implData.setRemainingServiceIds(remainingServiceIds);
    implData.setErrorMessage(errorMessage);
    
    // The manager calls back into constructImpl here, and the result is cast to Intf to reach the
    // no-argument renderNoFlush.
    WizardServiceAddHosts.Intf instance = (WizardServiceAddHosts.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only after the body has been written; an IOException or runtime exception from
    // rendering skips it.
    reset();
  }
  // Lets a parent wizard template render this page as its child. It uses renderNoFlush so flushing
  // is left to whatever drives the parent render.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final java.util.List<DbHost> hosts, final java.util.Set<String> roleTypeHostIds, final String remainingServiceIds, final String errorMessage)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardServiceAddHosts.this.renderNoFlush(jamonWriter, service, serviceHandler, hosts, roleTypeHostIds, remainingServiceIds, errorMessage);
      }
    };
  }
}
