/*
 * Renders the host inspector step of the add-hosts wizard using Jamon's split between a proxy and
 * an implementation. A caller passes the inspector command and cloud flag to render,
 * renderNoFlush, makeRenderer or makeParentRenderer. renderNoFlush stores them in this proxy's
 * ImplData, has the TemplateManager build an AddHostsWizardInspectorImpl that copies them, writes
 * the page, then resets the proxy. The arguments must be set before the implementation is
 * constructed, because its constructor reads them at that moment.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;

import org.jamon.Renderer;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation records the methods inherited from WizardBase, the two required arguments this
 * page adds, and the optional loggedIn and selectedAppTab, which this class's own ImplData does
 * not hold.
 */
@Template(inheritanceDepth = 3, methods = {
  @Method(name = "wizardHelpBoilerplate"),
  @Method(name = "renderProgress"),
  @Method(name = "renderBackButton"),
  @Method(name = "title"),
  @Method(name = "renderPagination", requiredArguments = {
    @Argument(name = "pageCount", type = "int")
  }),
  @Method(name = "renderSpinner"),
  @Method(name = "renderFakePagination2", requiredArguments = {
    @Argument(name = "currentIndex", type = "int"),
    @Argument(name = "totalPageCount", type = "int")
  }),
  @Method(name = "renderWizardButtons", requiredArguments = {
    @Argument(name = "pageCount", type = "int")
  }),
  @Method(name = "bodyclass"),
  @Method(name = "renderReview")}, requiredArguments = {
  @Argument(name = "inspector", type = "DbCommand"),
  @Argument(name = "isCloud", type = "boolean")}, optionalArguments = {
  @Argument(name = "loggedIn", type = "boolean"),
  @Argument(name = "selectedAppTab", type = "String")},
  signature = "9F1ABB96FCBA7601E32341FF7B9B8877")
public class AddHostsWizardInspector
  extends WizardBase
{

  public AddHostsWizardInspector(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Subclasses pass their own template path here instead of this page's fixed path.
  protected AddHostsWizardInspector(String p_path)
  {
    super(p_path);
  }

  public AddHostsWizardInspector()
  {
    super("/com/wellerix/server/web/cmf/AddHostsWizardInspector");
  }

  // Holds the arguments shared by the proxy and the implementation; each render call overwrites
  // both fields.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private DbCommand m_inspector;
    public void setInspector(DbCommand p_inspector)
    {
      m_inspector = p_inspector;
    }
    public DbCommand getInspector()
    {
      return m_inspector;
    }
    private boolean m_isCloud;
    public void setIsCloud(boolean p_isCloud)
    {
      m_isCloud = p_isCloud;
    }
    public boolean getIsCloud()
    {
      return m_isCloud;
    }
  }

  public interface Intf
    extends WizardBase.Intf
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

  // Builds the implementation class chosen by the TemplateManager by reflection, so that class
  // needs a public constructor taking exactly a TemplateManager and this ImplData. Unchecked
  // exceptions pass through unchanged, and checked ones, such as a missing constructor, are
  // wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddHostsWizardInspectorImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now but renders only when renderTo is called, and that path flushes the
  // writer.
  public Renderer makeRenderer(final DbCommand inspector,final boolean isCloud)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddHostsWizardInspector.this.render(jamonWriter, inspector, isCloud);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbCommand inspector, boolean isCloud)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, inspector, isCloud);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, DbCommand inspector, boolean isCloud)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setInspector(inspector);
    implData.setIsCloud(isCloud);
    // Runs after both setters because the implementation copies the arguments in its constructor;
    // values set afterwards would not reach the page.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; an exception skips it and leaves this call's
    // arguments on the proxy.
    reset();
  }

  // Used when this page is rendered as the child of another template; it calls renderNoFlush so
  // the enclosing template decides when to flush.
  public ParentRenderer makeParentRenderer(final DbCommand inspector, final boolean isCloud)
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddHostsWizardInspector.this.renderNoFlush(jamonWriter, inspector, isCloud);
      }
    };
  }
}
