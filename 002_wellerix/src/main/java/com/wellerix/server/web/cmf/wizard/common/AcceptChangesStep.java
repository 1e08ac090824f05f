/*
 * Provides the Jamon proxy for a wizard step template that extends WizardStepBase and takes one
 * fragment argument, extraQuestions. The caller supplies that fragment as an object that writes
 * its own HTML. renderNoFlush stores the fragment in ImplData, asks the TemplateManager for an
 * AcceptChangesStepImpl bound to that data, renders it and then resets. makeParentRenderer returns
 * a WizardStepBase.ParentRenderer instead, which defers the call so the base layout can wrap this
 * step's output.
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
import org.jamon.annotations.Fragment;
import org.jamon.annotations.Template;

@Template(signature="6AD13B937EFE2F31D1DDB0A9E4138028", inheritanceDepth=1, fragmentArguments={@Fragment(name="extraQuestions")})
public class AcceptChangesStep
  extends WizardStepBase
{
  
  // Callers implement this outer type. The implementation keeps its fragment field typed as this
  // interface.
  public interface Fragment_extraQuestions
    extends AcceptChangesStep.Intf.Fragment_extraQuestions
  {
  }
  
  public static class ImplData extends WizardStepBase.ImplData
  {
    
    /**
     * There is no default-tracking flag, because the fragment is required. renderNoFlush sets it
     * on every render.
     */
    public void setExtraQuestions(Fragment_extraQuestions p_extraQuestions)
    { m_extraQuestions = p_extraQuestions;
    }
    private Fragment_extraQuestions m_extraQuestions;
    public Fragment_extraQuestions getExtraQuestions()
    { return m_extraQuestions;
    }
  }
  
  public interface Intf
    extends WizardStepBase.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
    public interface Fragment_extraQuestions
    {
      
      public void renderNoFlush(Writer jamonWriter)
        throws IOException;
      
      public Renderer makeRenderer();
    }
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
  
  public AcceptChangesStep(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AcceptChangesStep(String p_path)
  {
    super(p_path);
  }
  
  public AcceptChangesStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/common/AcceptChangesStep");
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // The implementation class must have a public constructor taking exactly (TemplateManager,
      // AcceptChangesStep.ImplData). Checked reflection errors are wrapped in RuntimeException.
      return p_class.getConstructor(new Class [] { TemplateManager.class, AcceptChangesStep.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new AcceptChangesStepImpl(getTemplateManager(), getImplData());
  }
  
  // The fragment is captured now, so the returned Renderer can be handed on and rendered later
  // with a flushing render.
  public Renderer makeRenderer(final Fragment_extraQuestions extraQuestions)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        AcceptChangesStep.this.render(jamonWriter, extraQuestions);
      }
    };
  }
  
  public void render(Writer jamonWriter, Fragment_extraQuestions extraQuestions)
    throws IOException
  {
    renderNoFlush(jamonWriter, extraQuestions);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, Fragment_extraQuestions extraQuestions)
    throws IOException
  {
    AcceptChangesStep.ImplData implData = getImplData();
    // This must happen before constructImpl, because the implementation's constructor copies the
    // fragment out of ImplData. Setting it afterwards would not affect that render.
    implData.setExtraQuestions(extraQuestions);
    AcceptChangesStep.Intf instance = ((AcceptChangesStep.Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments, including the fragment, so the proxy holds no reference to it
    // after rendering.
    this.reset();
  }
  
  // Used when this step is rendered inside the WizardStepBase layout. renderChild calls back into
  // renderNoFlush with the captured fragment.
  public WizardStepBase.ParentRenderer makeParentRenderer(final Fragment_extraQuestions extraQuestions)
  {
    return new WizardStepBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        AcceptChangesStep.this.renderNoFlush(jamonWriter, extraQuestions);
      }
    };
  }
}
