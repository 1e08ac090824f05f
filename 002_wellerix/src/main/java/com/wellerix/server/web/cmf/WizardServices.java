/*
 * Acts as the Jamon proxy for the wizard's service-selection page, whose one required argument is
 * a collection of ServiceHandler objects. render and renderNoFlush put that collection into the
 * proxy's single ImplData, have the TemplateManager build the implementation through a
 * constructImpl method, let it write the page, and then call reset. makeRenderer defers a flushed
 * render, while makeParentRenderer lets a parent wizard template render this page as its child
 * without flushing.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceHandler;

import java.util.Collection;

/**
 * The one required argument, serviceHandlers, is the only value each render call passes after the
 * writer.
 */
@org.jamon.annotations.Template(
    signature="2191969AAB052CE51D583EAFAE56228B",
    inheritanceDepth=4,
    requiredArguments={ @org.jamon.annotations.Argument(name="serviceHandlers", type="Collection<ServiceHandler>") }, 
    methods={ @org.jamon.annotations.Method(name="wizardHelpBoilerplate")  ,  @org.jamon.annotations.Method(name="extraheader")  ,  @org.jamon.annotations.Method(name="title")  ,  @org.jamon.annotations.Method(name="helpAppLink")  ,  @org.jamon.annotations.Method(name="cmfJS")  ,  @org.jamon.annotations.Method(name="cmfCSS")  ,  @org.jamon.annotations.Method(name="supportAppLink")  ,  @org.jamon.annotations.Method(name="extrafooter")  ,  @org.jamon.annotations.Method(name="logoutAppLink")  ,  @org.jamon.annotations.Method(name="bodyclass") }
)
public class WizardServices
  extends com.wellerix.server.web.cmf.WizardBase
{
  
  public WizardServices(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public WizardServices()
  {
    super("/com/wellerix/server/web/cmf/WizardServices");
  }
  
  // Passes serviceHandlers from renderNoFlush to the implementation's constructor. The setter
  // keeps the caller's collection itself, not a copy.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    
    public void setServiceHandlers(Collection<ServiceHandler> serviceHandlers)
    {
      m_serviceHandlers = serviceHandlers;
    }
    private Collection<ServiceHandler> m_serviceHandlers;
    public Collection<ServiceHandler> getServiceHandlers()
    {
      return m_serviceHandlers;
    }
    
  }
  // renderNoFlush casts the manager's product to this interface, so the implementation class must
  // implement it.
  protected interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  @Override
  protected WizardServices.ImplData makeImplData()
  {
    return new WizardServices.ImplData();
  }
  
  @Override
  public WizardServices.ImplData getImplData()
  {
    return (WizardServices.ImplData) super.getImplData();
  }
  
  // Looks up a public (TemplateManager, WizardServices.ImplData) constructor on the class the
  // manager supplies. Checked reflection errors become RuntimeException, while runtime exceptions
  // pass through unwrapped. An exception thrown by the constructor itself still arrives wrapped,
  // because it comes back as an InvocationTargetException.
  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, WizardServices.ImplData.class })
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
    // Builds WizardServicesImpl directly from the same shared ImplData.
    @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new WizardServicesImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the collection now; rendering and the final flush happen only when renderTo is
  // called.
  public org.jamon.Renderer makeRenderer(final Collection<ServiceHandler> serviceHandlers)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardServices.this.render(jamonWriter, serviceHandlers);
      }
    };
  }
  // A render followed by one flush, which is skipped if rendering throws.
  public void render(final java.io.Writer jamonWriter, final Collection<ServiceHandler> serviceHandlers)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, serviceHandlers);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final Collection<ServiceHandler> serviceHandlers)
    throws java.io.IOException
  {
    WizardServices.ImplData implData = getImplData();
    
    // Must come before constructImpl, because the implementation takes its values from ImplData
    // when it is constructed.
    implData.setServiceHandlers(serviceHandlers);
    
    WizardServices.Intf instance = (WizardServices.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called only after the page has been written. An exception during rendering skips it, leaving
    // the collection in ImplData.
    reset();
  }
  // The parent's renderChild writes this page through renderNoFlush, so this template never
  // flushes the parent's writer.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final Collection<ServiceHandler> serviceHandlers)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardServices.this.renderNoFlush(jamonWriter, serviceHandlers);
      }
    };
  }
}
