/*
 * Proxy for a Jamon template that takes one boolean argument, showCustom. A call to render or
 * renderNoFlush stores the argument in the proxy's ImplData and asks the TemplateManager to build
 * the implementation from this proxy. It then renders that implementation into the caller's writer
 * and resets the proxy. Both constructImpl variants pass the manager and that same ImplData to the
 * implementation, so the argument reaches it only through this shared object.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
    signature = "57A76F6D41ED3CF03D515BDA93E246E8",
requiredArguments = {
@Argument(
      name = "showCustom",
      type = "boolean")}
)
public class AddHostsWizardCDHSelection 
  extends AbstractTemplateProxy
{
  
  public static class ImplData 
    extends AbstractTemplateProxy.ImplData
  {
    
    /**
     * Written by renderNoFlush and read once by the implementation's constructor, so it must be
     * set before constructImpl runs.
     */
    private boolean m_showCustom;
    public void setShowCustom(boolean p_showCustom)
    {
      m_showCustom = p_showCustom; 
    }
    public boolean getShowCustom() { return m_showCustom; }
  }
  
  public AddHostsWizardCDHSelection(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AddHostsWizardCDHSelection(String p_path)
  {
    super(p_path);
  }
  
  // With no manager given, the template is identified by this fixed path.
  public AddHostsWizardCDHSelection()
  {
    super("/com/wellerix/server/web/cmf/AddHostsWizardCDHSelection");
  }
  
  public interface Intf 
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws IOException;
    
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData() 
  {
    return new AddHostsWizardCDHSelection.ImplData();
  }
  public AddHostsWizardCDHSelection.ImplData getImplData() 
  {
    return (AddHostsWizardCDHSelection.ImplData) super.getImplData();
  }
  
  // Reflective path: the class must have a public constructor taking (TemplateManager, ImplData).
  // Checked failures such as NoSuchMethodException are wrapped in RuntimeException, and runtime
  // exceptions are rethrown unchanged.
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) 
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          AddHostsWizardCDHSelection.ImplData.class}).newInstance(getTemplateManager(), getImplData());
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
    return new com.wellerix.server.web.cmf.AddHostsWizardCDHSelectionImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is rendered here; each later renderTo call renders with the captured value and flushes
  // the writer.
  public org.jamon.Renderer makeRenderer(final boolean showCustom) 
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws IOException
      {
        AddHostsWizardCDHSelection.this.render(jamonWriter,showCustom);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, boolean showCustom)
    throws IOException
  {
    renderNoFlush(jamonWriter,showCustom);
    // Only render flushes, so nested templates that use renderNoFlush leave flushing to the
    // outermost caller.
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, boolean showCustom)
    throws IOException
  {
    AddHostsWizardCDHSelection.ImplData implData = getImplData();
    implData.setShowCustom(showCustom);
    // The argument is set on the line above first, because the implementation copies it while it
    // is being constructed.
    AddHostsWizardCDHSelection.Intf instance = (AddHostsWizardCDHSelection.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // If rendering throws IOException, this line is skipped.
    reset();
  }
  
}
