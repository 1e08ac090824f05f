/*
 * Proxy for the Jamon template that renders the express wizard's welcome step as a WizardBase
 * child. It takes no required arguments. Its two optional arguments, msg and error, are set
 * through chained setters that store them in ImplData along with flags recording that they were
 * supplied. renderNoFlush asks the template manager for an implementation built from that ImplData
 * and then resets the proxy. render, makeRenderer and makeParentRenderer wrap renderNoFlush with,
 * respectively, a flush, a deferred Renderer or a child hook for the wizard layout.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "BEA076A6AA26C91F67F10A661B09E01A", inheritanceDepth = 3, optionalArguments = {@Argument(name = "loggedIn", type = "boolean"),@Argument(name = "selectedAppTab", type = "String"),@Argument(name = "msg", type = "String"),@Argument(name = "error", type = "boolean")}, methods = {@Method(name = "wizardHelpBoilerplate"),@Method(name = "renderProgress"),@Method(name = "renderBackButton"),@Method(name = "title"),@Method(name = "renderPagination", requiredArguments = @Argument(name = "pageCount", type = "int")),@Method(name = "renderSpinner"),@Method(name = "renderFakePagination2", requiredArguments = {@Argument(name = "currentIndex", type = "int"),@Argument(name = "totalPageCount", type = "int")}),@Method(name = "renderWizardButtons", requiredArguments = @Argument(name = "pageCount", type = "int")),@Method(name = "bodyclass"),@Method(name = "renderReview")})
public class ExpressWizardWelcome
extends WizardBase
{
  protected String msg;
  protected boolean error;

  public static interface Intf
    extends WizardBase.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;

  }

  @Override 
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public ExpressWizardWelcome(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ExpressWizardWelcome(final String p_path)
  {
    super(p_path);
  }

  public ExpressWizardWelcome()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardWelcome");
  }

  // Stores the optional arguments. Each __IsNotDefault flag becomes true once its setter is
  // called, which lets the implementation tell an explicit null or false apart from an argument
  // that was never supplied.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private String m_msg;
    public void setMsg(final String msg)
    {
      m_msg = msg;
      m_msg__IsNotDefault = true;
    }
    public String getMsg()
    {
      return m_msg;
    }

    public boolean getMsg__IsNotDefault()
    {
      return m_msg__IsNotDefault;
    }

    private boolean m_msg__IsNotDefault;
    private boolean m_error;
    public void setError(final boolean error)
    {
      m_error = error;
      m_error__IsNotDefault = true;
    }
    public boolean getError()
    {
      return m_error;
    }

    public boolean getError__IsNotDefault()
    {
      return m_error__IsNotDefault;
    }

    private boolean m_error__IsNotDefault;
  }

  @Override protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Returns the proxy so calls can be chained, for example
  // setMsg(text).setError(true).render(writer).
  public final ExpressWizardWelcome setMsg(final String p_msg)
  {
    getImplData().setMsg(p_msg);
    return this;
  }

  public final ExpressWizardWelcome setError(final boolean p_error)
  {
    getImplData().setError(p_error);
    return this;
  }

  // Same reflection path as the services proxy: the class needs a public (TemplateManager,
  // ImplData) constructor, and checked failures are rethrown wrapped in a RuntimeException.
  @Override public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [ ] { TemplateManager.class, ImplData.class}).newInstance(new Object [ ] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected AbstractTemplateImpl constructImpl()
  {
    return new ExpressWizardWelcomeImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        ExpressWizardWelcome.this.render(jamonWriter);
      }
    };
  }

  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // Optional values must be set before this call, because the implementation is built here from
  // the current ImplData. The reset afterwards is skipped if rendering throws.
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Writes without flushing, so the enclosing wizard layout can go on writing after this page.
  public WizardBase.ParentRenderer makeParentRenderer()
  {
    return new WizardBase.ParentRenderer()
    {
      @Override protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        ExpressWizardWelcome.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
