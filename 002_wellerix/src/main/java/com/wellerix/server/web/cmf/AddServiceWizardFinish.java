/*
 * Proxy through which callers render the add-service wizard's finish step with the Jamon library.
 * It takes no required arguments of its own, and its ImplData only inherits WizardBase's. The
 * @Template annotation records the optional loggedIn and selectedAppTab arguments and the methods
 * the wizard layout provides. Rendering goes through the TemplateManager, which builds an
 * AddServiceWizardFinishImpl bound to this proxy's ImplData, writes it, and then resets the proxy.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
  signature = "23E229FD3BCB9B10FCF93BCAA100BD2A",
  optionalArguments =  {@org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")}
,
  methods =  {@org.jamon.annotations.Method(name = "wizardHelpBoilerplate"), @org.jamon.annotations.Method(name = "renderProgress"), @org.jamon.annotations.Method(name = "renderBackButton"), @org.jamon.annotations.Method(name = "title"), @org.jamon.annotations.Method(name = "renderPagination", requiredArguments =  {@org.jamon.annotations.Argument(name = "pageCount", type = "int")}), @org.jamon.annotations.Method(name = "renderSpinner"), @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments =  {@org.jamon.annotations.Argument(name = "currentIndex", type = "int"), @org.jamon.annotations.Argument(name = "totalPageCount", type = "int")}), @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments =  {@org.jamon.annotations.Argument(name = "pageCount", type = "int")}), @org.jamon.annotations.Method(name = "bodyclass"), @org.jamon.annotations.Method(name = "renderReview")},
  inheritanceDepth = 3
)
public class AddServiceWizardFinish
  extends WizardBase
{
  public AddServiceWizardFinish(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Path-taking constructor for subclasses that name their own template path; the no-argument
  // constructor passes this template's own path.
  protected AddServiceWizardFinish(String p_path)
  {
    super(p_path);
  }

  public AddServiceWizardFinish()
  {
    super("/com/wellerix/server/web/cmf/AddServiceWizardFinish");
  }

  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Finds a (TemplateManager, ImplData) constructor on the given class by reflection. Unchecked
  // exceptions pass through unchanged, and checked ones, such as a missing constructor, are
  // wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddServiceWizardFinishImpl(getTemplateManager(), getImplData());
  }

  // The returned Renderer holds no state of its own; each renderTo call does a full render
  // followed by a flush.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardFinish.this.render(jamonWriter);
      }
    };
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // Builds a fresh implementation per call and writes without flushing. It then calls reset() so
  // ImplData set for this render does not carry into the next; if rendering throws, reset() is
  // skipped.
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // For rendering driven from WizardBase's side: renderChild writes this page without flushing and
  // leaves the flush to whoever drives the outer render.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardFinish.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
