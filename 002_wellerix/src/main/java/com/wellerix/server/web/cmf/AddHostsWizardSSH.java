/*
 * Jamon template proxy for the SSH step of the add-hosts wizard. Callers pass hosts, existing
 * hosts, an error message and a mode, and renderNoFlush stores them in ImplData before asking the
 * TemplateManager to build the implementation and render it. The ImplData instance is the state
 * shared by proxy and implementation, so every argument must be set before constructImpl runs.
 * makeRenderer and makeParentRenderer defer that same render call, and only render flushes the
 * writer.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares the four required arguments and the optional ones that belong to the parent templates,
 * along with how deep this template sits in the Jamon parent chain and which parent methods it may
 * call.
 */
@Template(signature="0F376CC7118D96BC5595FDE5A513097B", requiredArguments={@Argument(name="hosts", type="List<String>"), @Argument(name="existingHosts", type="List<String>"), @Argument(name="errorMessage", type="String"), @Argument(name="mode", type="Mode")}, optionalArguments={@Argument(name="useAutoOverFlow", type="boolean"), @Argument(name="loggedIn", type="boolean"), @Argument(name="selectedAppTab", type="String")}, inheritanceDepth=3, methods={@Method(name="wizardHelpBoilerplate"), @Method(name="renderProgress"), @Method(name="renderBackButton"), @Method(name="title"), @Method(name="renderPagination", requiredArguments={@Argument(name="pageCount", type="int")}), @Method(name="renderSpinner"), @Method(name="renderWizardButtons", requiredArguments={@Argument(name="pageCount", type="int")}), @Method(name="bodyclass"), @Method(name="renderReview")})
public class AddHostsWizardSSH
  extends WizardBase
{
  // Path-based constructor, used by subclass templates that render under their own path.
  protected AddHostsWizardSSH(String p_path)
  {
    super(p_path);
  }
  
  public AddHostsWizardSSH(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public AddHostsWizardSSH()
  {
    super("/com/wellerix/server/web/cmf/AddHostsWizardSSH");
  }
  
  // Argument holder that the implementation's constructor reads. Each setter stores the reference
  // as given, without copying it.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private List<String> m_hosts;
    private List<String> m_existingHosts;
    private String m_errorMessage;
    private AddHostsWizardControllerBase.Mode m_mode;
    
    public void setHosts(List<String> p_hosts)
    {
      m_hosts = p_hosts;
    }
    
    public List<String> getHosts()
    {
      return m_hosts;
    }
    
    public void setExistingHosts(List<String> p_existingHosts)
    {
      m_existingHosts = p_existingHosts;
    }
    
    public List<String> getExistingHosts()
    {
      return m_existingHosts;
    }
    
    public void setErrorMessage(String p_errorMessage)
    {
      m_errorMessage = p_errorMessage;
    }
    
    public String getErrorMessage()
    {
      return m_errorMessage;
    }
    
    public void setMode(AddHostsWizardControllerBase.Mode p_mode)
    {
      m_mode = p_mode;
    }
    
    public AddHostsWizardControllerBase.Mode getMode()
    {
      return m_mode;
    }
  }
  
  public static abstract interface Intf
    extends WizardBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Overridden so the base proxy allocates this subclass's ImplData, which the cast in getImplData
  // depends on.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Builds another implementation class by reflection. That class needs a public constructor
  // taking a TemplateManager and this ImplData type. RuntimeExceptions pass through unchanged, and
  // checked ones such as NoSuchMethodException or InvocationTargetException are wrapped in a
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> m_cons = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      AbstractTemplateImpl impl = (AbstractTemplateImpl)m_cons.newInstance(new Object[] { getTemplateManager(), getImplData() });
      return impl;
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new AddHostsWizardSSHImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now and renders only when renderTo is called. That path goes through
  // render, so it flushes the writer.
  public Renderer makeRenderer(final List<String> hosts, final List<String> existingHosts, final String errorMessage, final AddHostsWizardControllerBase.Mode mode)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        AddHostsWizardSSH.this.render(jamonWriter, hosts, existingHosts, errorMessage, mode);
      }
    };
  }
  
  public void render(Writer jamonWriter, List<String> hosts, List<String> existingHosts, String errorMessage, AddHostsWizardControllerBase.Mode mode)
    throws IOException
  {
    renderNoFlush(jamonWriter, hosts, existingHosts, errorMessage, mode);
    jamonWriter.flush();
  }
  
  // The arguments go into ImplData before constructImpl so the implementation's constructor can
  // read them. reset() runs only after a normal return, so an IOException thrown while rendering
  // skips it.
  public void renderNoFlush(Writer jamonWriter, List<String> hosts, List<String> existingHosts, String errorMessage, AddHostsWizardControllerBase.Mode mode)
    throws IOException
  {
    AddHostsWizardSSH.ImplData implData = getImplData();
    implData.setHosts(hosts);
    implData.setExistingHosts(existingHosts);
    implData.setErrorMessage(errorMessage);
    implData.setMode(mode);
    
    AddHostsWizardSSH.Intf instance = (AddHostsWizardSSH.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    reset();
  }
  
  // Wraps this template as the child of a WizardBase parent. renderChild uses renderNoFlush, which
  // leaves flushing to whoever renders the parent.
  public WizardBase.ParentRenderer makeParentRenderer(final List<String> hosts, final List<String> existingHosts, final String errorMessage, final AddHostsWizardControllerBase.Mode mode)
  {
    return new WizardBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        AddHostsWizardSSH.this.renderNoFlush(jamonWriter, hosts, existingHosts, errorMessage, mode);
      }
    };
  }
}
