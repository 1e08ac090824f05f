/*
 * Proxy for the release-detection result step. Callers set arguments on its ImplData, and a render
 * asks the template manager for an implementation built from the manager and that ImplData, writes
 * through it, then resets. It inherits the wizard-step arguments and adds none of its own.
 * makeRenderer and makeParentRenderer wrap the same rendering, either as a stand-alone renderer or
 * as the child inside a parent wizard-step layout.
 */
package com.wellerix.server.web.cmf.wizard.express;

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
public class ReleaseDetectionResultStep
  extends WizardStepBase
{
  
  public ReleaseDetectionResultStep(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ReleaseDetectionResultStep(String p_path)
  {
    super(p_path);
  }

  public ReleaseDetectionResultStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/express/ReleaseDetectionResultStep");
  }

  public static class ImplData
    extends WizardStepBase.ImplData
  {
  }

  public static interface Intf
    extends WizardStepBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ReleaseDetectionResultStep.ImplData();
  }

  @Override
  public ReleaseDetectionResultStep.ImplData getImplData()
  {
    return (ReleaseDetectionResultStep.ImplData) super.getImplData();
  }


  /**
   * Builds the given implementation class by reflection through its (TemplateManager, ImplData)
   * constructor. Unchecked exceptions pass through unchanged, while checked reflection errors,
   * such as a missing constructor, are wrapped in RuntimeException.
   */
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
          TemplateManager.class,
          ReleaseDetectionResultStep.ImplData.class
        ).newInstance(
          getTemplateManager(),
          getImplData()
        );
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
    return new ReleaseDetectionResultStepImpl(
      getTemplateManager(),
      (ReleaseDetectionResultStep.ImplData) getImplData()
    );
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ReleaseDetectionResultStep.this.render(jamonWriter);
      }
    };
  }

  /**
   * Flushes only after the whole step is written; renderNoFlush leaves flushing to the caller.
   */
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  /**
   * reset() runs after the implementation has rendered, so arguments set for this render are not
   * carried into the next one.
   */
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  /**
   * The child renderer calls the non-flushing render, leaving any flush to the enclosing parent
   * render.
   */
  public WizardStepBase.ParentRenderer makeParentRenderer()
  {
    return new WizardStepBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ReleaseDetectionResultStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
