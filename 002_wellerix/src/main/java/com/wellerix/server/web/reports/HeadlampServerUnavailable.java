/*
 * Jamon template proxy for a page reporting that the Headlamp server could not be reached, taking
 * any Throwable and the server's DbRole. render flushes after renderNoFlush; makeRenderer and
 * makeParentRenderer capture the two arguments for later. renderNoFlush puts them into this
 * proxy's ImplData, gets an implementation from the TemplateManager, which builds it through
 * constructImpl from that ImplData, renders it and then calls reset(). The two arguments travel
 * only through ImplData, so they must be set before the implementation is constructed.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.ClustersBase;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature="8D274E4DD53B64BB4BD5131ADD27660D",
    inheritanceDepth=3,
    requiredArguments={
      @Argument(name="e", type="Throwable"),
      @Argument(name="headlampServerRole", type="DbRole")
    },
    optionalArguments={
      @Argument(name="pageId", type="String"),
      @Argument(name="pageClass", type="String"),
      @Argument(name="loggedIn", type="boolean"),
      @Argument(name="allowNoLicense", type="boolean"),
      @Argument(name="bodyClass", type="String"),
      @Argument(name="selectedAppTab", type="String")
    },
    methods={
      @Method(name="bodyclass"),
      @Method(name="renderTitleBar", requiredArguments={
        
      }),
      @Method(name="pageclass"),
      @Method(name="title")
    }
)
public class HeadlampServerUnavailable extends ClustersBase {

  // Constructors
  public HeadlampServerUnavailable(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Protected path constructor for templates extending this one, letting them supply their own
  // path.
  protected HeadlampServerUnavailable(String p_path)
  {
    super(p_path);
  }

  // Points at this template's own resource path.
  public HeadlampServerUnavailable()
  {
    super("/com/wellerix/server/web/reports/HeadlampServerUnavailable");
  }

  // Intf
  static public interface Intf
    extends ClustersBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Creating the subtype here is what lets getImplData cast safely and renderNoFlush call setE and
  // setHeadlampServerRole.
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

  // Looks up a public (TemplateManager, ImplData) constructor on the given class and invokes it;
  // RuntimeExceptions are rethrown as they are, while checked reflection failures are wrapped in
  // RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> constructor = (Constructor<? extends AbstractTemplateImpl>) p_class.getConstructor(TemplateManager.class, ImplData.class);
      AbstractTemplateImpl templateImpl = constructor.newInstance(getTemplateManager(), getImplData());
      return templateImpl;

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

  // Non-reflective route that always builds HeadlampServerUnavailableImpl.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new HeadlampServerUnavailableImpl(this.getTemplateManager(), getImplData());
  }

  // Defers rendering: the Throwable and role are captured now and stored only when renderTo calls
  // render, which also flushes.
  public Renderer makeRenderer(final Throwable e, final DbRole headlampServerRole)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        HeadlampServerUnavailable.this.render(jamonWriter, e, headlampServerRole);
      }

    };
  }

  public void render(Writer jamonWriter, Throwable e, DbRole headlampServerRole)
    throws IOException
  {
    renderNoFlush(jamonWriter, e, headlampServerRole);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, Throwable e, DbRole headlampServerRole)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setE(e);
    implData.setHeadlampServerRole(headlampServerRole);
    // The implementation copies both values in its constructor, so the setters above must come
    // first; if rendering throws, reset() is skipped.
    Intf instance  = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // renderChild calls renderNoFlush, so a parent layout embedding this page decides when the
  // writer is flushed.
  public ParentRenderer makeParentRenderer(final Throwable e, final DbRole headlampServerRole)
  {
    return new ClustersBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        HeadlampServerUnavailable.this.renderNoFlush(jamonWriter, e, headlampServerRole);
      }

    };
  }

  // Unlike the failed-request page, e is typed as Throwable, so any exception can be passed.
  static public class ImplData
    extends ClustersBase.ImplData
  {

    // e

    private Throwable m_e;

    public void setE(Throwable p_e)
    {
      m_e = p_e;
    }

    public Throwable getE()
    {
      return m_e;
    }

    // headlampServerRole

    private DbRole m_headlampServerRole;

    public void setHeadlampServerRole(DbRole p_headlampServerRole)
    {
      m_headlampServerRole = p_headlampServerRole;
    }

    public DbRole getHeadlampServerRole()
    {
      return m_headlampServerRole;
    }

  }
}
