/*
 * Jamon proxy for the Processes page, which takes a collection of DbProcess and extends
 * TraditionalBase. A render call stores the collection in ImplData, then asks the template manager
 * to build the implementation, which reads it back and writes the output. makeRenderer defers that
 * work until renderTo is called. makeParentRenderer lets an enclosing template drive rendering
 * without a flush.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbProcess;

import java.util.Collection;

@org.jamon.annotations.Template(
  signature="D3D037554906F9521D5792C70258E2FF",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "processes", type = "Collection<DbProcess>")},
  methods={
    @org.jamon.annotations.Method(
      name="title"),
    @org.jamon.annotations.Method(
      name="extraheader"),
    @org.jamon.annotations.Method(
      name="cmfJS"),
    @org.jamon.annotations.Method(
      name="cmfCSS"),
    @org.jamon.annotations.Method(
      name="extrafooter"),
    @org.jamon.annotations.Method(
      name="bodyclass"),
    @org.jamon.annotations.Method(
      name="bytesBarGraph",
      requiredArguments={
        @org.jamon.annotations.Argument(name = "num", type="long"),
        @org.jamon.annotations.Argument(name = "denom", type="long")})},
  inheritanceDepth=3)
public class Processes
  extends com.wellerix.server.web.common.TraditionalBase
{
  // Uses the given template manager. The no-argument constructor instead passes this template's
  // path to the base class.
  public Processes(org.jamon.TemplateManager p_manager) { super(p_manager); }

  public Processes() {
    super("/com/wellerix/server/web/cmf/Processes");
  }

  protected interface Intf extends com.wellerix.server.web.common.TraditionalBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws
        java.io.IOException    ;
  }

  // Carries the one required argument from renderNoFlush to the implementation, which reads it
  // through getProcesses.
  public static class ImplData extends com.wellerix.server.web.common.TraditionalBase.ImplData
  {
    private Collection<DbProcess> m_processes;
    public void setProcesses(Collection<DbProcess> processes)
    {
      m_processes = processes;
    }
    public Collection<DbProcess> getProcesses()
    {
      return m_processes;
    }
  }

  @Override
  protected Processes.ImplData makeImplData()
  {
    return new Processes.ImplData();
  }

  @Override
  public Processes.ImplData getImplData() {
    return (Processes.ImplData) super.getImplData();
  }

  // Looks up a (TemplateManager, ImplData) constructor on the given class and calls it. Checked
  // exceptions are wrapped in RuntimeException, and runtime exceptions pass through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, Processes.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ProcessesImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer captures the collection and renders only when renderTo is called,
  // flushing the writer at the end.
  public org.jamon.Renderer makeRenderer(final Collection<DbProcess> processes)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Processes.this.render(jamonWriter, processes);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, final Collection<DbProcess> processes)
    throws
      java.io.IOException
  {
    renderNoFlush(jamonWriter, processes);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, final Collection<DbProcess> processes)
    throws
      java.io.IOException
  {
    // The argument must be set before constructImpl, because the implementation is built from this
    // same ImplData. reset() runs only if rendering returns normally; an IOException skips it.
    Processes.ImplData implData = getImplData();

    implData.setProcesses(processes);

    Processes.Intf instance =
      (Processes.Intf) getTemplateManager().constructImpl(this);

    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Used when this template is the child of a parent layout. It calls renderNoFlush, so flushing
  // is left to whoever drives the parent.
  public com.wellerix.server.web.common.TraditionalBase.ParentRenderer makeParentRenderer(final Collection<DbProcess> processes)
  {
    return new com.wellerix.server.web.common.TraditionalBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Processes.this.renderNoFlush(jamonWriter, processes);
      }
    };
  }
}
