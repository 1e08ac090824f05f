/*
 * Proxy for the add-hosts wizard's finish page, built on Jamon's template proxy classes. The
 * @Template annotation declares no required arguments and two optional ones, and it lists the
 * inner methods inherited through a three-level chain. A render call goes from render to
 * renderNoFlush. That method asks the TemplateManager for an implementation, delegates rendering
 * to it, and then resets the proxy. makeParentRenderer lets the WizardBase layout render this page
 * as its child.
 */
package com.wellerix.server.web.cmf;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="23E229FD3BCB9B10FCF93BCAA100BD2A"
, inheritanceDepth=3
, optionalArguments={@Argument(name="loggedIn", type="boolean"), @Argument(name="selectedAppTab", type="String")}
, requiredArguments={}
, methods = {
    @Method(name="wizardHelpBoilerplate", requiredArguments = { })
   ,@Method(name="renderProgress", requiredArguments = { })
   ,@Method(name="renderBackButton", requiredArguments = { })
   ,@Method(name="title", requiredArguments = { })
   ,@Method(name="renderPagination", requiredArguments = { @Argument(name="pageCount", type="int") })
   ,@Method(name="renderSpinner", requiredArguments = { })
   ,@Method(name="renderFakePagination2", requiredArguments = { @Argument(name="currentIndex", type="int"), @Argument(name="totalPageCount", type="int") })
   ,@Method(name="renderWizardButtons", requiredArguments = { @Argument(name="pageCount", type="int") })
   ,@Method(name="bodyclass", requiredArguments = { })
   ,@Method(name="renderReview", requiredArguments = { })
   }
 )
public class AddHostsWizardFinish
  extends com.wellerix.server.web.cmf.WizardBase
{
  // Adds no fields, so every argument this page uses comes from WizardBase.ImplData.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new AddHostsWizardFinish.ImplData();
  }

  @Override
  public AddHostsWizardFinish.ImplData getImplData()
  {
    return (AddHostsWizardFinish.ImplData) super.getImplData();
  }

  // Builds an implementation of the given class reflectively. It needs a public constructor taking
  // (TemplateManager, AddHostsWizardFinish.ImplData). Runtime exceptions are rethrown unchanged,
  // and checked reflection failures are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] {
        org.jamon.TemplateManager.class,
        AddHostsWizardFinish.ImplData.class
      }).newInstance(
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

  // Default construction path, which creates AddHostsWizardFinishImpl directly with this proxy's
  // manager and ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddHostsWizardFinishImpl(getTemplateManager(), getImplData());
  }

  public AddHostsWizardFinish(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets callers name a template path other than this class's own path.
  protected AddHostsWizardFinish(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own path, which matches its package and class name.
  public AddHostsWizardFinish()
  {
    super("/com/wellerix/server/web/cmf/AddHostsWizardFinish");
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddHostsWizardFinish.this.render(
          jamonWriter);
      }
    };
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter);
    jamonWriter.flush();
  }

  // reset() runs only after the implementation finishes. If rendering throws, the call is skipped
  // and the arguments set on this proxy stay in place.
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(
      jamonWriter);
    reset();
  }

  // Returned for the base layout, which calls renderChild at its content slot. That call renders
  // this page without flushing the writer.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddHostsWizardFinish.this.renderNoFlush(
          jamonWriter);
      }
    };
  }
}
