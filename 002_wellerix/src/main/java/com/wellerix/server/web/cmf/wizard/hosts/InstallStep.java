/*
 * Proxy for the install wizard step template. A caller may set the optional installJce flag
 * through the fluent setter, then call render or renderNoFlush, which has the TemplateManager
 * build the matching implementation from the stored ImplData and write its output. The parent
 * renderer hook lets the WizardStepBase layout call back into this proxy to write the step's own
 * content.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "809C2662CBB6F9DBADF6E8931065E2F9", inheritanceDepth = 1, optionalArguments = @Argument(name = "installJce", type = "boolean"))
public class InstallStep
  extends WizardStepBase
{
  protected boolean installJce;
  
  public InstallStep(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected InstallStep(String p_path)
  {
    super(p_path);
  }
  
  public InstallStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/InstallStep");
  }
  
  public static class ImplData
    extends WizardStepBase.ImplData
  {
    /**
     * Setting the value also marks it as given, so a default-filling step that checks
     * getInstallJce__IsNotDefault keeps it as set, including when it is false.
     */
    public void setInstallJce(boolean p_installJce)
    {
      this.m_installJce = p_installJce;
      this.m_installJce__IsNotDefault = true;
    }
    
    public boolean getInstallJce()
    {
      return this.m_installJce;
    }
    
    public boolean getInstallJce__IsNotDefault()
    {
      return this.m_installJce__IsNotDefault;
    }
    
    private boolean m_installJce;
    private boolean m_installJce__IsNotDefault;
  }
  
  public static abstract interface Intf
    extends WizardStepBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public final InstallStep setInstallJce(boolean p_installJce)
  {
    getImplData().setInstallJce(p_installJce);
    return this;
  }
  
  /**
   * Builds an implementation of the given class through its (TemplateManager, ImplData)
   * constructor. Runtime exceptions pass through unchanged; checked reflection failures are
   * wrapped in a RuntimeException.
   */
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Class<?>[] argumentTypes = new Class<?>[] { TemplateManager.class, ImplData.class };
      Object[] arguments = { getTemplateManager(), getImplData() };
      return (AbstractTemplateImpl)p_class.getConstructor(argumentTypes).newInstance(arguments);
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
    return new InstallStepImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        InstallStep.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    // Differs from renderNoFlush only by flushing the writer after the content is written.
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The implementation takes its arguments from getImplData when it is built, so any setter call
    // must come before this line. reset afterwards keeps those arguments from being reused by a
    // later render.
    Intf __jamon__intf = (Intf)getTemplateManager().constructImpl(this);
    __jamon__intf.renderNoFlush(jamonWriter);
    reset();
  }
  
  public WizardStepBase.ParentRenderer makeParentRenderer()
  {
    // The parent template calls renderChild at the point where the step's own content belongs, and
    // that call routes back into this proxy's renderNoFlush.
    return new WizardStepBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        InstallStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
