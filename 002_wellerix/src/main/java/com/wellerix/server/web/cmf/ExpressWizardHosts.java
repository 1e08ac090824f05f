/*
 * Renders the hosts step of the wizard as a template with no arguments, so its ImplData is empty
 * and each render takes only a Writer. Rendering builds an ExpressWizardHostsImpl through the
 * TemplateManager, writes its output, then calls reset(). render adds a flush, while renderNoFlush
 * and the parent renderer leave flushing to the caller.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature = "AEC6D7ABED3EC348495EB18107F49AFB",
  inheritanceDepth = 4,
  methods = {
    @Method(name = "wizardHelpBoilerplate", isAbstract = false),
    @Method(name = "extraheader", isAbstract = false),
    @Method(name = "title", isAbstract = false),
    @Method(name = "helpAppLink", isAbstract = false),
    @Method(name = "cmfJS", isAbstract = false),
    @Method(name = "cmfCSS", isAbstract = false),
    @Method(name = "supportAppLink", isAbstract = false),
    @Method(name = "extrafooter", isAbstract = false),
    @Method(name = "logoutAppLink", isAbstract = false),
    @Method(name = "bodyclass", isAbstract = false)
  }
)
public class ExpressWizardHosts extends WizardBase
{
  public ExpressWizardHosts(TemplateManager p_manager)
  {
    super(p_manager);
  }

  public ExpressWizardHosts()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardHosts");
  }

  protected interface Intf
    extends WizardBase.Intf
  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  } // end interface

  // Has no fields, but still has its own subclass so that getImplData's cast and the reflective
  // constructor lookup use this template's type.
  public static class ImplData
    extends WizardBase.ImplData
  {
  } // end class ImplData

  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Applies the same reflective contract as the other templates: an implementation class must
  // declare a (TemplateManager, ImplData) constructor, and checked reflection failures are
  // rethrown as RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ExpressWizardHostsImpl(getTemplateManager(), getImplData());
  }

  // Nothing is written until renderTo is called on the returned renderer, which then renders and
  // flushes.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() { public void renderTo(final Writer jamonWriter) throws IOException { render(jamonWriter); }};
  }
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    ExpressWizardHosts.Intf instance = (ExpressWizardHosts.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets a WizardBase parent layout place this template's output inside its own through
  // renderChild, without flushing.
  public WizardBase.ParentRenderer makeParentRenderer()
  {
    return new WizardBase.ParentRenderer()
    {
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        ExpressWizardHosts.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
