/*
 * Jamon template proxy for the snapshot policies page, extending BDRBase with one extra optional
 * argument, splashTextId. Callers set arguments on the proxy and then call render or
 * renderNoFlush. The template manager builds a SnapshotsImpl from the proxy's ImplData, the impl
 * writes the HTML, and the proxy then resets its data. makeParentRenderer lets the BDRBase layout
 * render this page as its child.
 */
package com.wellerix.server.web.cmf.bdr2;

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

@Template(
  signature = "AC7285154268D63D033D4761DB2949F5",
  inheritanceDepth = 3,
  optionalArguments = {
    @Argument(name = "pageId", type = "String"),
    @Argument(name = "pageClass", type = "String"),
    @Argument(name = "selectedTab", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "timeControlModel", type = "TimeControlModel"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name = "splashTextId", type = "String")},
  methods = {
    @Method(name = "bodyclass"),
    @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"),
    @Method(name = "title")}
  )
public class Snapshots
  extends BDRBase
{

  protected String splashTextId;

  public Snapshots(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Snapshots(String p_path)
  {
    super(p_path);
  }

  public Snapshots()
  {
    super("/com/cloudera/server/web/cmf/bdr2/Snapshots");
  }

  public static class ImplData
    extends BDRBase.ImplData
  {

    /**
     * Holds the caller's value until SnapshotsImpl copies it into its own final field.
     */
    private String m_splashTextId;

    public void setSplashTextId(String p_splashTextId)
    {
      m_splashTextId = p_splashTextId;
      m_splashTextId__IsNotDefault = true;
    }

    public String getSplashTextId()
    {
      return m_splashTextId;
    }

    /**
     * Records whether a caller set splashTextId. SnapshotsImpl substitutes an empty string only
     * while this is false, so an explicitly set null is kept.
     */
    private boolean m_splashTextId__IsNotDefault;

    public boolean getSplashTextId__IsNotDefault()
    {
      return m_splashTextId__IsNotDefault;
    }

  }

  public interface Intf
    extends BDRBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Returns this so that argument setters can be chained before a render call.
  public final Snapshots setSplashTextId(String p_splashTextId)
  {
    getImplData().setSplashTextId(p_splashTextId);
    return this;
  }

  // Reflective construction requires p_class to have a public (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through unchanged, while checked ones such as a missing
  // constructor are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class, ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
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
    return new SnapshotsImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {

      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        Snapshots.this.render(jamonWriter);
      }
    };
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // Flushes once, after the whole page has been written.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets after each render, so arguments set on this proxy apply to one render only.
    reset();
  }

  // Lets the base layout call back into this template to write its body, using renderNoFlush so
  // the layout decides when to flush.
  public BDRBase.ParentRenderer makeParentRenderer()
  {
    return new BDRBase.ParentRenderer()
    {

      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        Snapshots.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
