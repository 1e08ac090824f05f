/*
 * Jamon template proxy for a page reporting that a request to the Headlamp server failed, taking a
 * HeadlampOperationException and the server's DbRole. Callers render right away through render or
 * renderNoFlush, or defer through makeRenderer or makeParentRenderer, whose closures hold the two
 * arguments until rendering. renderNoFlush writes both into the proxy's ImplData and asks the
 * TemplateManager for an implementation, built by one of the constructImpl overloads from that
 * same ImplData. It then lets the implementation write the page and calls reset(). Since the
 * arguments live in this one ImplData between set and render, overlapping renders on a single
 * proxy would share them.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.headlamp.api.HeadlampOperationException;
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
    signature="9F948A752E7DB5C47107718A487B7E03",
    inheritanceDepth=3,
    requiredArguments={
      @Argument(name="e", type="HeadlampOperationException"),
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
public class HeadlampRequestFailed extends ClustersBase {

  // Constructors
  public HeadlampRequestFailed(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Protected so a template extending this one can pass its own path up the chain instead of this
  // template's path.
  protected HeadlampRequestFailed(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own resource path, the one the TemplateManager resolves to
  // HeadlampRequestFailedImpl.
  public HeadlampRequestFailed()
  {
    super("/com/wellerix/server/web/reports/HeadlampRequestFailed");
  }

  // Intf
  static public interface Intf
    extends ClustersBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Supplies the ImplData subtype declared below, so the setters renderNoFlush calls exist on the
  // object that getImplData returns.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // The cast holds because makeImplData is the only source of this proxy's data object and always
  // creates the subtype.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective route: finds a public constructor taking (TemplateManager, ImplData) on the given
  // class and calls it with this proxy's manager and data. Unchecked exceptions pass through
  // unchanged. Checked ones, including a missing constructor or an InvocationTargetException
  // carrying the constructor's own failure, are wrapped in RuntimeException.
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

  // Direct route without reflection, always building HeadlampRequestFailedImpl over the current
  // ImplData.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new HeadlampRequestFailedImpl(this.getTemplateManager(), getImplData());
  }

  // The returned Renderer holds both arguments; ImplData is untouched until renderTo runs, and
  // renderTo goes through render, so the writer is flushed afterwards.
  public Renderer makeRenderer(final HeadlampOperationException e, final DbRole headlampServerRole)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        HeadlampRequestFailed.this.render(jamonWriter, e, headlampServerRole);
      }

    };
  }

  public void render(Writer jamonWriter, HeadlampOperationException e, DbRole headlampServerRole)
    throws IOException
  {
    renderNoFlush(jamonWriter, e, headlampServerRole);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, HeadlampOperationException e, DbRole headlampServerRole)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setE(e);
    implData.setHeadlampServerRole(headlampServerRole);
    // Both arguments must be stored before this call, because the implementation copies them from
    // ImplData in its constructor. reset() below runs only if rendering returns without throwing.
    Intf instance  = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // For embedding in a parent layout: renderChild uses renderNoFlush, leaving flushing to whatever
  // drives the parent.
  public ParentRenderer makeParentRenderer(final HeadlampOperationException e, final DbRole headlampServerRole)
  {
    return new ClustersBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        HeadlampRequestFailed.this.renderNoFlush(jamonWriter, e, headlampServerRole);
      }

    };
  }

  // Holds this template's two required arguments for one render, on top of the fields of the base
  // class's holder.
  static public class ImplData
    extends ClustersBase.ImplData
  {

    // e

    private HeadlampOperationException m_e;

    public void setE(HeadlampOperationException p_e)
    {
      m_e = p_e;
    }

    public HeadlampOperationException getE()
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
