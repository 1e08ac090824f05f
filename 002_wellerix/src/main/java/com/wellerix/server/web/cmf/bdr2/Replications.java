/*
 * Proxy for the replication schedules page, which takes no required arguments and inherits its
 * optional page arguments from BDRBase. A render asks the TemplateManager to build the
 * implementation, ReplicationsImpl by default, over the current ImplData. It lets that
 * implementation write and then resets the proxy so the arguments set do not outlive the render.
 * makeRenderer defers a full render with flush, and makeParentRenderer lets a BDRBase parent write
 * this page without flushing.
 */
package com.wellerix.server.web.cmf.bdr2;

@org.jamon.annotations.Template(
   signature="7E94488EE27CF5E8FBD2485D0E2EB49E",
   inheritanceDepth = 3,
   optionalArguments =
    {
      @org.jamon.annotations.Argument(name = "pageId", type = "String"),
      @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
      @org.jamon.annotations.Argument(name = "selectedTab", type = "String"),
      @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
      @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
      @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
      @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
      @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
   methods =
    {
      @org.jamon.annotations.Method(name = "bodyclass"),
      @org.jamon.annotations.Method(name = "renderTitleBar"),
      @org.jamon.annotations.Method(name = "pageclass"),
      @org.jamon.annotations.Method(name = "title")})
public class Replications
  extends BDRBase
{

  // Path that the no-argument constructor hands to the base.
  public final static java.lang.String PATH = "/com/cloudera/server/web/cmf/bdr2/Replications";
  public Replications(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Replications(java.lang.String p_path)
  {
    super(p_path);
  }

  public Replications()
  {
    super(PATH);
  }

  // Declares no fields of its own; the optional arguments listed in the annotation are held by the
  // inherited BDRBase data.
  public static class ImplData extends com.wellerix.server.web.cmf.bdr2.BDRBase.ImplData
  {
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

  // Reflective construction needs a public constructor taking exactly (TemplateManager, ImplData).
  // NoSuchMethodException and other checked errors are wrapped in RuntimeException, and unchecked
  // ones pass through.
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Default implementation, bound to this proxy's ImplData.
    return new ReplicationsImpl(getTemplateManager(), getImplData());
  }

  // Every renderTo call on the returned Renderer runs render, so it writes and then flushes.
  public org.jamon.Renderer makeRenderer(
    )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
         throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
  throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // Optional arguments must be set on ImplData before this call, because the implementation is
  // built from that data here. The reset clears them once writing ends.
  public void renderNoFlush(final java.io.Writer jamonWriter)
  throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.bdr2.BDRBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
    ;
  }
  public BDRBase.ParentRenderer makeParentRenderer(
    )
  {
    return new BDRBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Replications.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
