/*
 * Proxy for the Jamon replication history page. The page needs one schedule id and inherits its
 * optional page arguments from BDRBase. A render stores the id in ImplData, asks the
 * TemplateManager to build the implementation bound to that data, lets it write, and then resets
 * the proxy. makeRenderer and makeParentRenderer wrap that same path with the id captured, so
 * callers can defer it or embed the page as a BDRBase child.
 */
package com.wellerix.server.web.cmf.bdr2;

@org.jamon.annotations.Template(
   signature="B52502363A35A5E568D5FF4BF434200A",
   inheritanceDepth = 3,
   requiredArguments ={ @org.jamon.annotations.Argument(name = "scheduleId", type = "String")},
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
public class ReplicationHistory
  extends BDRBase
{

  // Path that the no-argument constructor hands to the base as this template's path.
  public final static java.lang.String PATH = "/com/cloudera/server/web/cmf/bdr2/ReplicationHistory";
  public ReplicationHistory(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ReplicationHistory(java.lang.String p_path)
  {
    super(p_path);
  }

  public ReplicationHistory()
  {
    super(PATH);
  }

  // Holds the schedule id from the moment renderNoFlush sets it until the implementation's
  // constructor reads it. The optional page arguments live in the inherited base data.
  public static class ImplData extends com.wellerix.server.web.cmf.bdr2.BDRBase.ImplData
  {
    public void setScheduleId(final String p_scheduleId)
    {
      m_scheduleId = p_scheduleId;
    }
    private String m_scheduleId;
    public String getScheduleId()
    {
      return m_scheduleId;
    }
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

  // Builds a given implementation class by reflection, which needs a public constructor taking
  // exactly (TemplateManager, ImplData). Unchecked exceptions pass through unchanged, while
  // checked ones, such as a missing constructor, come back wrapped in RuntimeException.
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
    return new ReplicationHistoryImpl(getTemplateManager(), getImplData());
  }

  // The id is captured when the Renderer is made, and every renderTo call runs a full render,
  // flush included.
  public org.jamon.Renderer makeRenderer(
    final String p_scheduleId)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
         throws java.io.IOException
      {
        render(jamonWriter, p_scheduleId);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String p_scheduleId)
  throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_scheduleId);
    jamonWriter.flush();
  }

  // The id must be stored before constructImpl, because the implementation copies it out of
  // ImplData in its constructor. The reset afterwards keeps this render's arguments from carrying
  // into the next one.
  public void renderNoFlush(final java.io.Writer jamonWriter, final String p_scheduleId)
  throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setScheduleId(p_scheduleId);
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
  // Lets a BDRBase parent write this page as its child, without the final flush that render adds.
  public BDRBase.ParentRenderer makeParentRenderer(
    final String p_scheduleId)
  {
    return new BDRBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ReplicationHistory.this.renderNoFlush(jamonWriter, p_scheduleId);
      }
    };
  }

}
