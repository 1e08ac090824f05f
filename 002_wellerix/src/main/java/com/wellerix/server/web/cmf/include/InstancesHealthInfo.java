/*
 * Jamon proxy for a template that takes a DbService and two collections of ValidationMessage, one
 * for errors and one for warnings. render and renderNoFlush store the three arguments in ImplData,
 * have the TemplateManager construct InstancesHealthInfoImpl, write its output and then call
 * reset(). The ImplData must be filled before that construction step. render adds a flush after
 * writing, and makeRenderer postpones the whole call until renderTo is invoked.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.config.ValidationMessage;

import java.util.Collection;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Declares the three required arguments in the same order as the render parameters; there are no
 * optional arguments or inner methods.
 */
@Template(
  signature = "638EC147E68ADBF0035226BF59681694",
  requiredArguments = {
    @Argument(name = "service", type = "DbService"),
    @Argument(name = "validationErrors", type = "Collection<ValidationMessage>"),
    @Argument(name = "validationWarnings", type = "Collection<ValidationMessage>")
  }
)
public class InstancesHealthInfo
  extends AbstractTemplateProxy
{
  public InstancesHealthInfo(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Carries the three arguments from renderNoFlush to the implementation; each starts as null
  // until set.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
    /**
     * Both collections are kept as the references passed in, with no copy made here.
     */
    private Collection<ValidationMessage> m_validationErrors;
    public void setValidationErrors(Collection<ValidationMessage> validationErrors)
    {
      m_validationErrors = validationErrors;
    }
    public Collection<ValidationMessage> getValidationErrors()
    {
      return m_validationErrors;
    }
    private Collection<ValidationMessage> m_validationWarnings;
    public void setValidationWarnings(Collection<ValidationMessage> validationWarnings)
    {
      m_validationWarnings = validationWarnings;
    }
    public Collection<ValidationMessage> getValidationWarnings()
    {
      return m_validationWarnings;
    }
  }
  // Contract that renderNoFlush casts the constructed implementation to.
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Supplies this subclass so the cast in getImplData() succeeds.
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
  
  // Reflective construction of an alternate implementation, which needs a public (TemplateManager,
  // ImplData) constructor. Runtime exceptions pass through, and checked ones are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  // Default implementation used when no other class is requested.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new InstancesHealthInfoImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the three arguments; nothing is written until renderTo runs, and that path flushes.
  public org.jamon.Renderer makeRenderer(final DbService service, final Collection<ValidationMessage> validationErrors, final Collection<ValidationMessage> validationWarnings)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        InstancesHealthInfo.this.render(jamonWriter, service, validationErrors, validationWarnings);
      }
    };
  }
  // renderNoFlush followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, DbService service, Collection<ValidationMessage> validationErrors, Collection<ValidationMessage> validationWarnings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, validationErrors, validationWarnings);
    jamonWriter.flush();
  }
  // Overwrites all three values on every call before construction, so each render uses only its
  // own arguments. reset() runs only if rendering does not throw.
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, Collection<ValidationMessage> validationErrors, Collection<ValidationMessage> validationWarnings)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setValidationErrors(validationErrors);
    implData.setValidationWarnings(validationWarnings);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // Lets a subclass use a different template path.
  protected InstancesHealthInfo(String path)
  {
    super(path);
  }
  // Binds the proxy to this template's fixed path.
  public InstancesHealthInfo()
  {
    super("/com/wellerix/server/web/cmf/include/InstancesHealthInfo");
  }
}
