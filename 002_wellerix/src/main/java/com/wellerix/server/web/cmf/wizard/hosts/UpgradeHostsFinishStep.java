/*
 * Proxy for the wizard's finish step, which takes no arguments of its own. Callers can use render,
 * renderNoFlush, a standalone Renderer or a parent renderer, and each of these paths ends in
 * renderNoFlush. That method asks the template manager for the implementation bound to this
 * proxy's ImplData, writes through it, and then calls reset. render differs only in flushing the
 * writer afterwards.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature="CD48032561BF10876BA44713BE51357C", inheritanceDepth=1)
public class UpgradeHostsFinishStep
  extends WizardStepBase
{
  public UpgradeHostsFinishStep(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  /**
   * Path-based constructor for subclasses that point the proxy at their own template path.
   */
  protected UpgradeHostsFinishStep(String p_path)
  {
    super(p_path);
  }
  
  public UpgradeHostsFinishStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/UpgradeHostsFinishStep");
  }
  
  public static class ImplData
    extends WizardStepBase.ImplData
  {}
  
  public static abstract interface Intf
    extends WizardStepBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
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
  
  /**
   * Builds an implementation class chosen by the caller through its (TemplateManager, ImplData)
   * constructor. Runtime exceptions pass through unchanged, while checked reflection failures,
   * such as a missing constructor, are wrapped in RuntimeException.
   */
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new UpgradeHostsFinishStepImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        UpgradeHostsFinishStep.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The implementation is obtained fresh on each call from the current ImplData. reset runs only
    // after a successful write; if renderNoFlush throws, it is skipped.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public WizardStepBase.ParentRenderer makeParentRenderer()
  {
    return new WizardStepBase.ParentRenderer()
    {
      // Renders without flushing, so the enclosing render decides when the writer is flushed.
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        UpgradeHostsFinishStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
