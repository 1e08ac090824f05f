/*
 * Serves as the entry point for rendering the enable-JTHA wizard page. Callers pass the mapred
 * service, the list of candidate zk services and the zk service chosen for auto failover, and the
 * last of these may be absent. render, makeRenderer and makeParentRenderer all delegate to
 * renderNoFlush. That method stores the three arguments on this proxy's ImplData, has the template
 * manager build an Intf implementation from it, writes the page and calls reset(). JTHAWizardImpl
 * is created either directly or reflectively from a supplied class, and both routes pass the same
 * ImplData object.
 */
package com.wellerix.server.web.cmf.wizard.jtha;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;

/**
 * mapred, zkServices and zkForAutoFailover are required by the render methods declared below,
 * although zkForAutoFailover may still be null. loggedIn and selectedAppTab are optional and are
 * declared nowhere in this class, so they come from the WizardBase side.
 */
@org.jamon.annotations.Template(
  signature="6732F838586AA3550CABF1928DB91709",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "mapred", type = "DbService"),
    @org.jamon.annotations.Argument(name = "zkServices", type = "List<DbService>"),
    @org.jamon.annotations.Argument(name = "zkForAutoFailover", type = "DbService")},
  optionalArguments={
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  inheritanceDepth=3,
  methods={
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name = "renderProgress"),
    @org.jamon.annotations.Method(name = "renderBackButton"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderPagination", requiredArguments={
        @org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "renderSpinner"),
    @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments={
        @org.jamon.annotations.Argument(name = "currentIndex", type = "int"),
        @org.jamon.annotations.Argument(name = "totalPageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments={
        @org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderReview")})
public class JTHAWizard
  extends WizardBase
{
  public JTHAWizard(TemplateManager p_manager)
  { super(p_manager); }

  public JTHAWizard()
  { super("/com/wellerix/server/web/cmf/wizard/jtha/JTHAWizard"); }

  protected JTHAWizard(String p_path)
  { super(p_path); }

  // Holds the three arguments between the render call and the implementation constructor. Each
  // render overwrites all three, and none is checked for null here.
  public static class ImplData
    extends WizardBase.ImplData
  {
    public void setMapred(DbService p_mapred)
    { m_mapred = p_mapred; }
    private DbService m_mapred;
    public DbService getMapred() { return m_mapred; }

    public void setZkServices(List<DbService> p_zkServices)
    { m_zkServices = p_zkServices; }
    private List<DbService> m_zkServices;
    public List<DbService> getZkServices() { return m_zkServices; }

    public void setZkForAutoFailover(DbService p_zkForAutoFailover)
    { m_zkForAutoFailover = p_zkForAutoFailover; }
    private DbService m_zkForAutoFailover;
    public DbService getZkForAutoFailover() { return m_zkForAutoFailover; }
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  { return new ImplData(); }

  // Reflection requires a public constructor taking exactly (TemplateManager,
  // JTHAWizard.ImplData). Runtime exceptions are rethrown as they are, and checked failures such
  // as a missing constructor are wrapped in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor( new Class [] {org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object [] {getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // The direct path that skips reflection, building JTHAWizardImpl from the same ImplData the
  // reflective path would use.
  @Override
  protected AbstractTemplateImpl constructImpl()
  { return new JTHAWizardImpl(getTemplateManager(), getImplData()); }

  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }

  // Defers rendering until renderTo. Because it delegates to render, the writer is flushed at the
  // end.
  public Renderer makeRenderer(
    final DbService p_mapred, final List<DbService> p_zkServices, final DbService p_zkForAutoFailover)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        render(jamonWriter, p_mapred, p_zkServices, p_zkForAutoFailover);
      }
    };
  }

  public void render(Writer jamonWriter, DbService p_mapred, List<DbService> p_zkServices, DbService p_zkForAutoFailover)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_mapred, p_zkServices, p_zkForAutoFailover);
    jamonWriter.flush();
  }

  // All three setters must run before constructImpl, since the implementation constructor reads
  // ImplData immediately. Because that state is shared on the proxy, concurrent renders through
  // one instance would interleave arguments.
  public void renderNoFlush(Writer jamonWriter, DbService p_mapred, List<DbService> p_zkServices, DbService p_zkForAutoFailover)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setMapred(p_mapred);
    implData.setZkServices(p_zkServices);
    implData.setZkForAutoFailover(p_zkForAutoFailover);
    Intf impl = (Intf) getTemplateManager().constructImpl(this);
    impl.renderNoFlush(jamonWriter);
    reset();
  }

  // renderChild uses renderNoFlush, so the enclosing template decides when to flush.
  public ParentRenderer makeParentRenderer(
    final DbService p_mapred, final List<DbService> p_zkServices, final DbService p_zkForAutoFailover)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        JTHAWizard.this.renderNoFlush(jamonWriter, p_mapred, p_zkServices, p_zkForAutoFailover);
      }
    };
  }

  // The no-argument render contract that JTHAWizardImpl fulfils once its constructor has copied
  // the arguments out of ImplData.
  public interface Intf
    extends WizardBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
}
