/*
 * Serves as the entry point for rendering the disable-JTHA wizard page: callers supply the mapred
 * service and its jobtracker roles through render, renderNoFlush, makeRenderer or
 * makeParentRenderer. Every one of these paths ends in renderNoFlush. It stores both arguments on
 * the ImplData this proxy holds, asks the template manager for an Intf implementation built from
 * that ImplData, writes the page, and then calls reset(). The implementation is created either
 * directly as DisableJTHAWizardImpl or reflectively from a given class, and both routes receive
 * the same ImplData object.
 */
package com.wellerix.server.web.cmf.wizard.jtha;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;

/**
 * The annotation records the argument lists. mapred and jobtrackers are the required arguments the
 * render methods below take. loggedIn and selectedAppTab are optional and are declared nowhere in
 * this class, so they belong to the WizardBase side of the template.
 */
@org.jamon.annotations.Template(
  signature="565101D935741CD247AC855204955DC2",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "mapred", type = "DbService"),
    @org.jamon.annotations.Argument(name = "jobtrackers", type = "Set<DbRole>")},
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
public class DisableJTHAWizard
  extends WizardBase
{
  public DisableJTHAWizard(TemplateManager p_manager)
  { super(p_manager); }

  public DisableJTHAWizard()
  { super("/com/wellerix/server/web/cmf/wizard/jtha/DisableJTHAWizard"); }

  protected DisableJTHAWizard(String p_path)
  { super(p_path); }

  // Carries the required arguments from the proxy to the implementation constructor. The fields
  // are overwritten on every render call and read when the implementation is built. Nothing here
  // checks for null.
  public static class ImplData
    extends WizardBase.ImplData
  {
    public void setMapred(DbService p_mapred)
    { m_mapred = p_mapred; }
    private DbService m_mapred;
    public DbService getMapred() { return m_mapred; }

    public void setJobtrackers(Set<DbRole> p_jobtrackers)
    { m_jobtrackers = p_jobtrackers; }
    private Set<DbRole> m_jobtrackers;
    public Set<DbRole> getJobtrackers() { return m_jobtrackers; }
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  { return new ImplData(); }

  // The supplied class must declare a public constructor taking exactly (TemplateManager,
  // DisableJTHAWizard.ImplData), or the lookup fails. Unchecked exceptions pass through unchanged,
  // and checked reflection failures are wrapped in RuntimeException.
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

  @Override
  protected AbstractTemplateImpl constructImpl()
  { return new DisableJTHAWizardImpl(getTemplateManager(), getImplData()); }

  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }

  // Captures the arguments now but renders nothing until renderTo is called. At that point it goes
  // through render, so the writer is flushed.
  public Renderer makeRenderer(
    final DbService p_mapred, final Set<DbRole> p_jobtrackers)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        render(jamonWriter, p_mapred, p_jobtrackers);
      }
    };
  }

  public void render(Writer jamonWriter, DbService p_mapred, Set<DbRole> p_jobtrackers)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_mapred, p_jobtrackers);
    jamonWriter.flush();
  }

  // The arguments travel through this proxy's single ImplData instead of through parameters. Two
  // overlapping renders on one proxy would therefore overwrite each other's mapred and jobtrackers
  // before the implementation reads them.
  public void renderNoFlush(Writer jamonWriter, DbService p_mapred, Set<DbRole> p_jobtrackers)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setMapred(p_mapred);
    implData.setJobtrackers(p_jobtrackers);
    Intf impl = (Intf) getTemplateManager().constructImpl(this);
    impl.renderNoFlush(jamonWriter);
    reset();
  }

  // Unlike makeRenderer, the child output goes through renderNoFlush, so flushing is left to the
  // parent.
  public ParentRenderer makeParentRenderer(
    final DbService p_mapred, final Set<DbRole> p_jobtrackers)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        DisableJTHAWizard.this.renderNoFlush(jamonWriter, p_mapred, p_jobtrackers);
      }
    };
  }

  // The no-argument render contract that DisableJTHAWizardImpl fulfils once its constructor has
  // copied the arguments out of ImplData.
  public interface Intf
    extends WizardBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
}
