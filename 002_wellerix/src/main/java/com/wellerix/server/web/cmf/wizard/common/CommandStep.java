/*
 * Provides the Jamon proxy for a wizard step template that extends WizardStepBase and takes no
 * arguments of its own. render or renderNoFlush asks the TemplateManager for a CommandStepImpl
 * bound to this proxy's ImplData, writes its output and resets the proxy. makeParentRenderer
 * instead lets the base layout wrap this step by calling renderNoFlush when the layout reaches its
 * child content.
 */
package com.wellerix.server.web.cmf.wizard.common;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature="CD48032561BF10876BA44713BE51357C", inheritanceDepth=1)
public class CommandStep
  extends WizardStepBase
{
  
  /**
   * This type is empty, but the reflective constructor lookup and the CommandStepImpl constructor
   * both name CommandStep.ImplData, so makeImplData must create this type.
   */
  public static class ImplData extends WizardStepBase.ImplData
  {
    
  }
  
  public interface Intf
    extends WizardStepBase.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  public CommandStep(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected CommandStep(String p_path)
  {
    super(p_path);
  }
  
  public CommandStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/common/CommandStep");
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires a public (TemplateManager, CommandStep.ImplData) constructor. Checked reflection
      // failures become RuntimeException.
      return p_class.getConstructor(new Class [] { TemplateManager.class, CommandStep.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new CommandStepImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        CommandStep.this.render(jamonWriter);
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
    CommandStep.Intf instance = ((CommandStep.Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    // Replaces the argument data after each render, so the proxy can be rendered again.
    this.reset();
  }
  
  /**
   * The returned renderer holds no arguments. Its renderChild just renders this step unflushed
   * into the writer that the parent layout supplies.
   */
  public WizardStepBase.ParentRenderer makeParentRenderer()
  {
    return new WizardStepBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        CommandStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
