/*
 * Jamon template proxy for a modal dialog that shows how host configuration differs between
 * revisions; it adds three required arguments (revision info, the diff data and a widget manager)
 * to the optional dialog arguments inherited from ModalDialogBase. A caller invokes render,
 * renderNoFlush, makeRenderer or makeParentRenderer. All of them end in renderNoFlush, which
 * stores the arguments in the ImplData and asks the template manager to build an
 * AllHostsConfigRevisionDiffImpl. That implementation writes the HTML, after which the proxy
 * resets its state for the next call.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation tells the template manager which arguments are required and which are optional,
 * and which inner methods (footer, title, buttons, end) the dialog base lets this template supply.
 */
@Template(signature = "AF5712C3E1500904E96F25A129842232", inheritanceDepth = 1, requiredArguments = {
@Argument(name = "revInfo", type = "ConfigRevisionInfo"), 
@Argument(name = "configInfo", type = "AllHostsDiffConfigInfo"), 
@Argument(name = "configWidgetManager", type = "ConfigWidgetManager")}, optionalArguments = {
@Argument(name = "focusFooterButton", type = "boolean"), 
@Argument(name = "destroyOnClose", type = "boolean"), 
@Argument(name = "id", type = "String"), 
@Argument(name = "defaultVisible", type = "boolean"), 
@Argument(name = "showCloseButton", type = "boolean"), 
@Argument(name = "dialogClass", type = "String")}, methods = {
@Method(name = "footer"), @Method(name = "title"), @Method(name = "cancelButton"), @Method(name = "closeButton", optionalArguments = 
{
@Argument(name = "clazz", type = "String")
}), @Method(name = "end"), @Method(name = "dismissButton", requiredArguments = 
{
@Argument(name = "label", type = "String"), 
@Argument(name = "clazz", type = "String")
})})
@SuppressWarnings("all")
public class AllHostsConfigRevisionDiff
    extends com.wellerix.server.web.common.ModalDialogBase
{
  // Implementations are later built through this manager by calling constructImpl on this proxy.
  public AllHostsConfigRevisionDiff(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass proxy point at its own template path instead of this one.
  protected AllHostsConfigRevisionDiff(String p_path)
  {
    super(p_path);
  }
  
  // Uses this template's fixed path, with no explicit manager.
  public AllHostsConfigRevisionDiff()
  {
    super("/com/wellerix/server/web/cmf/AllHostsConfigRevisionDiff");
  }
  
  // Holds the three required arguments next to the optional ones inherited from the dialog base;
  // renderNoFlush fills it, and the implementation constructor copies it into final fields.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    private ConfigRevisionInfo m_revInfo;
    
    public void setRevInfo(ConfigRevisionInfo p_revInfo)
    {
      m_revInfo = p_revInfo;
    }
    
    public ConfigRevisionInfo getRevInfo()
    {
      return m_revInfo;
    }
    
    private AllHostsDiffConfigInfo m_configInfo;
    
    public void setConfigInfo(AllHostsDiffConfigInfo p_configInfo)
    {
      m_configInfo = p_configInfo;
    }
    
    public AllHostsDiffConfigInfo getConfigInfo()
    {
      return m_configInfo;
    }
    
    private ConfigWidgetManager m_configWidgetManager;
    
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }
    
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
    
  }
  
  public interface Intf extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter) throws IOException;
    
  }
  
  // Returning this subclass is what makes the cast in getImplData below succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Finds the constructor taking (TemplateManager, ImplData) by reflection, so any implementation
  // class used here must declare exactly that signature.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through as they are; only checked reflection failures, such as a
      // missing constructor, are wrapped in a RuntimeException.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // The default route builds the implementation directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AllHostsConfigRevisionDiffImpl(getTemplateManager(), getImplData());
  }
  
  
  
  // Captures the arguments but renders nothing until renderTo is called; renderTo goes through
  // render, so the writer is flushed afterwards.
  public org.jamon.Renderer makeRenderer(final ConfigRevisionInfo revInfo, final AllHostsDiffConfigInfo configInfo, final ConfigWidgetManager configWidgetManager)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        AllHostsConfigRevisionDiff.this.render(jamonWriter, revInfo, configInfo, configWidgetManager)
        ;
      }
    };
     
  }
  
   // Same output as renderNoFlush, with a flush of the writer at the end.
   public void render(Writer jamonWriter, ConfigRevisionInfo revInfo, AllHostsDiffConfigInfo configInfo, ConfigWidgetManager configWidgetManager)
    throws IOException
  {
    renderNoFlush(jamonWriter, revInfo, configInfo, configWidgetManager);
    jamonWriter.flush()
    ;
  }
  
  public void renderNoFlush(Writer jamonWriter, ConfigRevisionInfo revInfo, AllHostsDiffConfigInfo configInfo, ConfigWidgetManager configWidgetManager)
    throws IOException
  {
    // The arguments must be set before constructImpl, because the implementation constructor reads
    // them once into final fields; setting them afterwards would have no effect on this render.
    ImplData implData = getImplData();
    implData.setRevInfo(revInfo);
    implData.setConfigInfo(configInfo);
    implData.setConfigWidgetManager(configWidgetManager);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Jamon's reset replaces the ImplData, so arguments from this call do not carry into the next
    // render on the same proxy.
    reset()
    ;
  }
  
  
  // Used when this dialog is rendered as a child of another template: it writes through
  // renderNoFlush and leaves flushing to the enclosing output.
  public ParentRenderer makeParentRenderer(final ConfigRevisionInfo revInfo, final AllHostsDiffConfigInfo configInfo, final ConfigWidgetManager configWidgetManager)
   {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        AllHostsConfigRevisionDiff.this.renderNoFlush(jamonWriter, revInfo, configInfo, configWidgetManager)
        ;
      }
    };
  }
  
}
