/*
 * Jamon template proxy for the rack assignment dialog; it adds a required host list and error
 * message to the optional arguments inherited from ModalDialogBase. Each render route (render,
 * renderNoFlush, makeRenderer, makeParentRenderer) ends in renderNoFlush. That method stores both
 * arguments in ImplData and has the template manager build an AssignRacksImpl, which writes the
 * HTML. The proxy then resets its state.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation lists the required hosts and errorMessage arguments, the optional dialog
 * arguments and the overridable inner methods.
 */
@Template(signature = "C629C41B41283CFE4C1F775AACFD8ACD", inheritanceDepth = 1, requiredArguments = {
@Argument(name = "hosts", type = "List<DbHost>"), @Argument(name = "errorMessage", type = "String")}, optionalArguments = {
@Argument(name = "focusFooterButton", type = "boolean"), @Argument(name = "destroyOnClose", type = "boolean"), @Argument(name = "id", type = "String"), @Argument(name = "defaultVisible", type = "boolean"), @Argument(name = "showCloseButton", type = "boolean"), @Argument(name = "dialogClass", type = "String")}, methods = {
@Method(name = "footer"), @Method(name = "title"), @Method(name = "cancelButton"), @Method(name = "closeButton", optionalArguments = 
{
@Argument(name = "clazz", type = "String")
}), @Method(name = "end"), @Method(name = "dismissButton", requiredArguments = 
{
@Argument(name = "label", type = "String"), @Argument(name = "clazz", type = "String")
})})
@SuppressWarnings("all")
public class AssignRacks
    extends com.wellerix.server.web.common.ModalDialogBase
{
  // The template manager given here later builds the implementation through constructImpl.
  public AssignRacks(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // For subclass proxies that point at a different template path.
  protected AssignRacks(String p_path)
  {
    super(p_path);
  }
  
  // Uses this template's fixed path.
  public AssignRacks()
  {
    super("/com/wellerix/server/web/cmf/AssignRacks");
  }
  
  // Carries the host list and error message; both are copied once into final fields when the
  // implementation is constructed.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    private List<DbHost> m_hosts;
    
    public void setHosts(List<DbHost> p_hosts)
    {
      m_hosts = p_hosts;
    }
    
    public List<DbHost> getHosts()
    {
      return m_hosts;
    }
    
    private String m_errorMessage;
    
    public void setErrorMessage(String p_errorMessage)
    {
      m_errorMessage = p_errorMessage;
    }
    
    public String getErrorMessage()
    {
      return m_errorMessage;
    }
    
  }
  
  public interface Intf extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter) throws IOException;
    
  }
  
  // Returning this subclass keeps the cast in getImplData valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // The implementation class must expose a (TemplateManager, ImplData) constructor; checked
  // reflection errors are wrapped, unchecked ones are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(getTemplateManager(), getImplData());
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
  
  // The usual route, which builds AssignRacksImpl directly.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AssignRacksImpl(getTemplateManager(), getImplData());
  }
  
  
  
  // The returned renderer holds the arguments and renders, then flushes, only when renderTo is
  // called.
  public org.jamon.Renderer makeRenderer(final List<DbHost> hosts, final String errorMessage)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        AssignRacks.this.render(jamonWriter, hosts, errorMessage)
        ;
      }
    };
     
  }
  
   // Calls renderNoFlush, then flushes the writer.
   public void render(Writer jamonWriter, List<DbHost> hosts, String errorMessage)
    throws IOException
  {
    renderNoFlush(jamonWriter, hosts, errorMessage);
    jamonWriter.flush()
    ;
  }
  
  // The arguments are stored before the implementation is built because its constructor reads them
  // only then; reset afterwards gives the next call a fresh ImplData.
  public void renderNoFlush(Writer jamonWriter, List<DbHost> hosts, String errorMessage)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setHosts(hosts);
    implData.setErrorMessage(errorMessage);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset()
    ;
  }
  
  
  // For embedding in a parent template; it writes without flushing.
  public ParentRenderer makeParentRenderer(final List<DbHost> hosts, final String errorMessage)
   {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        AssignRacks.this.renderNoFlush(jamonWriter, hosts, errorMessage)
        ;
      }
    };
  }
  
}
