/*
 * Jamon template proxy for a global command control. render or renderNoFlush takes a command name
 * and a ServiceHandlerRegistry, optionally preceded by setDisplayName and setParam. ImplData holds
 * all four values and marks each optional one that was set. The template manager builds a
 * GlobalCommandImpl, which nulls any unmarked optional argument, looks the command up by name and
 * writes its markup, after which the proxy is reset. makeRenderer defers that same call until the
 * Renderer is written to.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Renders an element that submits a global command.
 */
@Template(signature = "FD7057363336731370F85D399ECFD9AB", requiredArguments = {@Argument(name = "cmdName", type = "String"),
        @Argument(name = "shr", type = "ServiceHandlerRegistry")}, optionalArguments = {@Argument(name = "displayName", type = "String"),
        @Argument(name = "param", type = "String")})
public class GlobalCommand
  extends AbstractTemplateProxy
{
  protected String displayName;
  protected String param;
  
  public GlobalCommand(TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected GlobalCommand(String p_path) {
    super(p_path);
  }
  
  public GlobalCommand() {
    super("/com/wellerix/server/web/cmf/include/GlobalCommand");
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    
    public void setCmdName(String cmdName)
    {
      m_cmdName = cmdName;
      
    }
    private String m_cmdName;
    public String getCmdName() { return m_cmdName; }
    
    public void setShr(ServiceHandlerRegistry shr)
    {
      m_shr = shr;
      
    }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr() { return m_shr; }
    
    public void setDisplayName(String displayName)
    {
      m_displayName = displayName;
      // Marks the label as chosen by the caller; when it is left unmarked, the impl sets it to
      // null and the command's own display name is shown instead.
      m_displayName__IsNotDefault = true;
    }
    private String m_displayName;
    public String getDisplayName() { return m_displayName; }
    private boolean m_displayName__IsNotDefault;
    public boolean getDisplayName__IsNotDefault() { return m_displayName__IsNotDefault; }
    
    public void setParam(String param)
    {
      m_param = param;
      // Marked the same way; an unset param reaches the impl as null, and no param field is
      // written into the form.
      m_param__IsNotDefault = true;
    }
    private String m_param;
    public String getParam() { return m_param; }
    private boolean m_param__IsNotDefault;
    public boolean getParam__IsNotDefault() { return m_param__IsNotDefault; }
    
  }
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter) throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Chained setters, as in new GlobalCommand(tm).setDisplayName(label).setParam(p).render(w,
  // cmdName, shr), must be called before render, since the impl reads ImplData when it is
  // constructed inside renderNoFlush.
  public final GlobalCommand setDisplayName(String p_displayName)
  {
    getImplData().setDisplayName(p_displayName);
    return this;
  }
  
  public final GlobalCommand setParam(String p_param)
  {
    getImplData().setParam(p_param);
    return this;
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Used for a replacement impl class, which needs a public (TemplateManager, ImplData)
      // constructor; checked reflection errors come back wrapped in RuntimeException, and runtime
      // ones pass through unchanged.
      return p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new GlobalCommandImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final String cmdName, final ServiceHandlerRegistry shr)
  {
    return new AbstractRenderer()
      {
        @Override
        public void renderTo(Writer jamonWriter)
        throws IOException
        {
          render(jamonWriter, cmdName, shr);
        }
      };
  }
  
  public void render(Writer jamonWriter, String cmdName, ServiceHandlerRegistry shr)
    throws IOException
  {
    renderNoFlush(jamonWriter, cmdName, shr);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, String cmdName, ServiceHandlerRegistry shr)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setCmdName(cmdName);
    implData.setShr(shr);
    // cmdName and shr must be set first; the lookup of the command by its name happens later,
    // inside the impl.
    Intf instance = ( (Intf) getTemplateManager().constructImpl(this) );
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
