/*
 * A template proxy for the express wizard registration page. Callers create it with a
 * TemplateManager or with the no-argument constructor, then call render or renderNoFlush.
 * renderNoFlush asks the manager for the implementation, casts it to Intf, writes the page, then
 * calls reset(); render adds a flush at the end. The @Template annotation records a signature, an
 * inheritance depth and the inherited inner-unit names.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature="AEC6D7ABED3EC348495EB18107F49AFB",
  inheritanceDepth=4,
  methods={
    @Method(
      name="wizardHelpBoilerplate"
    ),
    @Method(
      name="extraheader"
    ),
    @Method(
      name="title"
    ),
    @Method(
      name="helpAppLink"
    ),
    @Method(
      name="cmfJS"
    ),
    @Method(
      name="cmfCSS"
    ),
    @Method(
      name="supportAppLink"
    ),
    @Method(
      name="extrafooter"
    ),
    @Method(
      name="logoutAppLink"
    ),
    @Method(
      name="bodyclass"
    )
  }
)
public class ExpressWizardRegistration
  extends WizardBase
{
  protected interface Intf
    extends WizardBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }


  public ExpressWizardRegistration(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Identifies the template by its resource path instead of taking a manager.
  public ExpressWizardRegistration()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardRegistration");
  }

  public static class ImplData
    extends WizardBase.ImplData
  {
  }

  protected ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds the implementation reflectively and expects a public (TemplateManager, ImplData)
  // constructor on p_class. RuntimeExceptions are rethrown unchanged; checked failures, such as a
  // missing constructor or an exception thrown inside it, are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class  }).newInstance(new Object[] { getTemplateManager(), getImplData()  });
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
    // The default implementation is ExpressWizardRegistrationImpl, built with this proxy's manager
    // and impl data.
    return new ExpressWizardRegistrationImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ExpressWizardRegistration.this.render(jamonWriter);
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
    // reset() runs only after rendering succeeds, so an exception from the implementation skips
    // it.
    Intf instance = ((Intf) (getTemplateManager().constructImpl(this)));
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public ParentRenderer makeParentRenderer()
  {
    // Lets a parent template render this page as its child, via renderNoFlush, so nothing is
    // flushed.
    return new ParentRenderer() {
        protected void renderChild(Writer jamonWriter)
      throws IOException
      {
        ExpressWizardRegistration.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
