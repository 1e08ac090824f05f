/*
 * Renders the services table body by storing the caller's arguments in a per-proxy ImplData holder
 * and handing that holder to the implementation that writes the HTML. The optional message and
 * showCommands values must be set through the chaining setters on the same instance before render
 * or renderNoFlush, because rendering reads the holder at that moment and calls reset()
 * afterwards. renderNoFlush fills in the three required arguments and obtains an Intf from the
 * TemplateManager. It then renders into the writer, and render adds a flush on top of that.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.ServiceHealthAndState;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The three required arguments are passed to render on each call, while the two optional ones come
 * from setters and receive their defaults in ServicesTableBodyImpl when left unset.
 */
@Template(signature = "2994F8D5577E358FCCD4A792C3B25B08", requiredArguments = {
  @Argument(name = "serviceHelpersForCluster", type = "Collection<ServiceTableHelper>"),
  @Argument(name = "serviceHealthAndState", type = "ServiceHealthAndState"),
  @Argument(name = "currentMode", type = "boolean")
},  optionalArguments = {
  @Argument(name = "message", type = "String"),
  @Argument(name = "showCommands", type = "boolean")
})
public class
  ServicesTableBody
  extends AbstractTemplateProxy
{
  // Same output as renderNoFlush, followed by a flush of the writer so the caller sees the markup
  // immediately.
  public void render(Writer jamonWriter, Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster, ServiceHealthAndState serviceHealthAndState, boolean currentMode) throws IOException
  {
    renderNoFlush(jamonWriter, serviceHelpersForCluster, serviceHealthAndState, currentMode);
    jamonWriter.flush();
  }

  // Writes the required arguments into the shared ImplData before constructing the implementation,
  // since the implementation copies every value out of that holder in its constructor.
  public void renderNoFlush(Writer jamonWriter, final Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster, final ServiceHealthAndState serviceHealthAndState, final boolean currentMode) throws IOException
  {
    final TemplateManager jamonLocalTemplateManager = getTemplateManager();
    ImplData __jamon_impl = getImplData();
    __jamon_impl.setServiceHelpersForCluster(serviceHelpersForCluster);
    __jamon_impl.setServiceHealthAndState(serviceHealthAndState);
    __jamon_impl.setCurrentMode(currentMode);
    // The cast relies on the constructed object implementing ServicesTableBody.Intf, as
    // ServicesTableBodyImpl does.
    Intf instance = (Intf) jamonLocalTemplateManager.constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called only after rendering has finished, so the implementation has already taken its copies
    // of the arguments.
    reset();
  }
  
  public interface Intf extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Supplies the subclass holder so that the cast in getImplData and the typed setters below
  // always find a ServicesTableBody.ImplData.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Marks the message as explicitly set, so the implementation keeps it instead of substituting an
  // empty string; returns this for chaining.
  public final ServicesTableBody setMessage(String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }
  protected String message;
  
  // Unless called, the implementation defaults showCommands to true.
  public final ServicesTableBody setShowCommands(boolean p_showCommands)
  {
    getImplData().setShowCommands(p_showCommands);
    return this;
  }
  protected boolean showCommands;
  
  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions propagate unchanged, and checked ones such as NoSuchMethodException are
  // wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { TemplateManager.class, ImplData.class } )
        .newInstance(getTemplateManager(), getImplData());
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

  // Direct construction path, sharing this proxy's manager and holder.
  protected AbstractTemplateImpl constructImpl()
  {
    return new ServicesTableBodyImpl(getTemplateManager(), getImplData());
  }

  // Each renderTo call goes through render, so it flushes and uses whatever optional values were
  // set on this proxy before the call.
  public Renderer makeRenderer(final Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster, final ServiceHealthAndState serviceHealthAndState, final boolean currentMode)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ServicesTableBody.this.render(jamonWriter, serviceHelpersForCluster, serviceHealthAndState, currentMode);
      }
    };
  }

  protected ServicesTableBody(String p_path)
  {
    super(p_path);
  }
  public ServicesTableBody(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // The path string identifies this template to the base proxy.
  public ServicesTableBody()
  {
    super("/com/wellerix/server/web/cmf/include/ServicesTableBody");
  }
  // For optional arguments, an __IsNotDefault flag is set by the setter, so an explicit "" or
  // false stays distinguishable from a value that was never set.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    
    public void setServiceHelpersForCluster(Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster) { m_serviceHelpersForCluster = serviceHelpersForCluster; }
    public Collection<ControllerUtils.ServiceTableHelper> getServiceHelpersForCluster() { return m_serviceHelpersForCluster; }
    private Collection<ControllerUtils.ServiceTableHelper> m_serviceHelpersForCluster;
    
    public void setServiceHealthAndState(ServiceHealthAndState serviceHealthAndState) { m_serviceHealthAndState = serviceHealthAndState; }
    public ServiceHealthAndState getServiceHealthAndState() { return m_serviceHealthAndState; }
    private ServiceHealthAndState m_serviceHealthAndState;
    
    public void setCurrentMode(boolean currentMode) { m_currentMode = currentMode; }
    public boolean getCurrentMode() { return m_currentMode; }
    private boolean m_currentMode;
    
    public void setMessage(String message) { m_message = message; m_message__IsNotDefault = true; }
    public String getMessage() { return m_message; }
    public boolean getMessage__IsNotDefault() { return m_message__IsNotDefault; }
    private boolean m_message__IsNotDefault;
    private String m_message;
    
    public void setShowCommands(boolean showCommands) { m_showCommands = showCommands; m_showCommands__IsNotDefault = true; }
    public boolean getShowCommands() { return m_showCommands; }
    public boolean getShowCommands__IsNotDefault() { return m_showCommands__IsNotDefault; }
    private boolean m_showCommands__IsNotDefault;
    private boolean m_showCommands;
  }
}
