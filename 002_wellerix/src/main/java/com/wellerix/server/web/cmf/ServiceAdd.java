/*
 * Jamon proxy for the add-service page. Callers pass the service handlers and an optional error
 * message, which are stored in an ImplData holder; the template manager then builds the page
 * implementation from that holder and has it write the HTML. render adds a flush to renderNoFlush,
 * and makeRenderer and makeParentRenderer wrap the same call for later use, the second without a
 * flush so a parent layout can embed the page. Arguments must be stored before the implementation
 * is built, because it copies them in its constructor.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.ContentBase;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * Metadata Jamon reads to match this proxy with its implementation: both arguments are required,
 * and the listed methods are the overridable blocks inherited from the base page.
 */
@org.jamon.annotations.Template(
  signature="4E0CB34440656C4A4BF2FDD7F670C039",
  inheritanceDepth=2,
  requiredArguments={@org.jamon.annotations.Argument(name="serviceHandlers",
                                                     type="Collection<ServiceHandler>"),
                     @org.jamon.annotations.Argument(name="errorMessage",
                                                     type="String")},
  methods={@org.jamon.annotations.Method(name="extraheader"),
           @org.jamon.annotations.Method(name="title"),
           @org.jamon.annotations.Method(name="cmfJS"),
           @org.jamon.annotations.Method(name="cmfCSS"),
           @org.jamon.annotations.Method(name="extrafooter"),
           @org.jamon.annotations.Method(name="bodyclass")})
public class ServiceAdd
  extends com.wellerix.server.web.common.ContentBase
{
  
  
  public ServiceAdd(org.jamon.TemplateManager templateManager)
  {
    super(templateManager);
  }
  
  
  public ServiceAdd()
  {
    super("/com/wellerix/server/web/cmf/ServiceAdd");
  }
  
  // Carries one call's arguments from the proxy to the implementation; in a fresh holder both
  // fields are null until renderNoFlush sets them.
  public static class ImplData extends com.wellerix.server.web.common.ContentBase.ImplData
  {
    
    public void setServiceHandlers(Collection<ServiceHandler> p_serviceHandlers)
    {
      m_serviceHandlers = p_serviceHandlers;
    }
    
    private Collection<ServiceHandler> m_serviceHandlers;
    public Collection<ServiceHandler> getServiceHandlers()
    {
      return m_serviceHandlers;
    }
    
    
    public void setErrorMessage(String p_errorMessage)
    {
      m_errorMessage = p_errorMessage;
    }
    
    private String m_errorMessage;
    public String getErrorMessage()
    {
      return m_errorMessage;
    }
    
    
  }
  protected interface Intf
    extends ContentBase.Intf
  {
    
    void renderNoFlush(Writer jamonWriter)
    throws IOException;
    
  }
  
  // Returns this subclass so that the cast in getImplData holds for every holder created here.
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Reflective path used by the template manager, which needs a public constructor taking
  // (TemplateManager, ImplData). Unchecked failures pass through unchanged, while checked ones
  // come out wrapped in a RuntimeException; that includes the InvocationTargetException that
  // carries any exception thrown inside that constructor.
  @SuppressWarnings("unchecked")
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
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceAddImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now and renders them, with a flush, only when renderTo is called.
  public org.jamon.Renderer makeRenderer(Collection<ServiceHandler> p_serviceHandlers, String p_errorMessage)
  {
    final Collection<ServiceHandler> serviceHandlers = p_serviceHandlers;
    final String errorMessage = p_errorMessage;
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(Writer jamonWriter)
      throws IOException
      {
        ServiceAdd.this.render(jamonWriter, serviceHandlers, errorMessage);
      }
      
    };
  }
  public void render(Writer jamonWriter, Collection<ServiceHandler> p_serviceHandlers, String p_errorMessage)
  throws IOException
  {
    renderNoFlush(jamonWriter, p_serviceHandlers, p_errorMessage);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, Collection<ServiceHandler> p_serviceHandlers, String p_errorMessage)
  throws IOException
  {
    final ImplData  __jamon_implData = getImplData();
    __jamon_implData.setServiceHandlers(p_serviceHandlers);
    __jamon_implData.setErrorMessage(p_errorMessage);
    // The implementation is built only after both setters have run, so its constructor sees this
    // call's values; reset runs once rendering returns.
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    reset();
  }
  
  public ContentBase.ParentRenderer makeParentRenderer(Collection<ServiceHandler> p_serviceHandlers, String p_errorMessage)
  {
    final Collection<ServiceHandler> serviceHandlers = p_serviceHandlers;
    final String errorMessage = p_errorMessage;
    return new ContentBase.ParentRenderer() {
      
      @Override
      protected void renderChild(Writer jamonWriter)
      throws IOException
      {
        ServiceAdd.this.renderNoFlush(jamonWriter, serviceHandlers, errorMessage);
      }
      
    };
  }
  
}
