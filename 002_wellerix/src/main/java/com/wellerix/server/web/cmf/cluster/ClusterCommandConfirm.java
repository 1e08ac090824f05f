/*
 * Proxy for a modal dialog that asks the user to confirm running a command on a cluster. Callers
 * pass the cluster and the command handler; each render stores both in ImplData, has the template
 * manager construct the implementation from that data, writes through it and then resets. The
 * renderer factories capture the two arguments and replay that same sequence later, and the
 * implementation reads both values in its constructor, so they have to be set before it is built.
 */
package com.wellerix.server.web.cmf.cluster;

import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "5364C9BA0BD9AF00289AB00E6054C9E6", inheritanceDepth = 1, requiredArguments = {@Argument(name = "cluster", type = "DbCluster"),
        @Argument(name = "cmdHandler", type = "ClusterCommandHandler")}, optionalArguments = {@Argument(name = "primaryActionOnEnterKey", type = "boolean"),
        @Argument(name = "backdrop", type = "String"), @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "defaultVisible", type = "boolean"), @Argument(name = "templateId", type = "String"),
        @Argument(name = "focusFooterButton", type = "boolean"), @Argument(name = "topLevelModal", type = "boolean"),
        @Argument(name = "dialogClass", type = "String"), @Argument(name = "showCloseButton", type = "boolean"),
        @Argument(name = "id", type = "String"), @Argument(name = "showModalObservable", type = "String"),
        @Argument(name = "destroyOnClose", type = "boolean"), @Argument(name = "addTabIndex", type = "boolean")}, methods = {@Method(name = "cancelButton"),
        @Method(name = "footer"),
        @Method(name = "dismissButton", requiredArguments = {@Argument(name = "label", type = "String"),
        @Argument(name = "clazz", type = "String")}),
        @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
        @Method(name = "subtitle"), @Method(name = "end"), @Method(name = "title")})
public class ClusterCommandConfirm extends ModalDialogBase {

  public ClusterCommandConfirm(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ClusterCommandConfirm(String p_path)
  {
    super(p_path);
  }

  public ClusterCommandConfirm()
  {
    this("/com/wellerix/server/web/cmf/cluster/ClusterCommandConfirm");
  }

  // Carries the two required arguments alongside the inherited dialog options; neither setter
  // checks for null, and the implementation calls methods on both while rendering.
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData {
    public void setCluster(DbCluster p_cluster) { m_cluster = p_cluster; }
    public DbCluster getCluster() { return m_cluster; }
    private DbCluster m_cluster;
    public void setCmdHandler(ClusterCommandHandler p_cmdHandler) { m_cmdHandler = p_cmdHandler; }
    public ClusterCommandHandler getCmdHandler() { return m_cmdHandler; }
    private ClusterCommandHandler m_cmdHandler;
  }
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws java.io.IOException;
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();

  }
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Reflectively calls the chosen class's (TemplateManager, ImplData) constructor. A missing
  // constructor or an access failure surfaces as a RuntimeException wrapping the checked
  // exception, while unchecked exceptions are rethrown unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    // Default path: builds ClusterCommandConfirmImpl directly with this proxy's manager and data.
    return new ClusterCommandConfirmImpl(getTemplateManager(), getImplData());
  }

  // Defers the work: renderTo calls render with the captured cluster and handler, so output is
  // flushed on each use.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final ClusterCommandHandler cmdHandler)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterCommandConfirm.this.render(jamonWriter, cluster, cmdHandler);
      }
    }

    ;
  }
  public void render(final Writer jamonWriter, final DbCluster cluster, final ClusterCommandHandler cmdHandler)
    throws java.io.IOException
  {

    // The flush happens only after the whole dialog has been written.
    renderNoFlush(jamonWriter, cluster, cmdHandler);
    jamonWriter.flush();
  }
  // Both arguments are set before the implementation is built because its constructor copies them;
  // reset is the last step and is skipped if writing throws.
  public void renderNoFlush(final Writer jamonWriter, final DbCluster cluster, final ClusterCommandHandler cmdHandler)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setCmdHandler(cmdHandler);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // For nesting this dialog inside a parent template; renderChild uses renderNoFlush, so the child
  // never flushes the parent's writer.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final DbCluster cluster, final ClusterCommandHandler cmdHandler)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterCommandConfirm.this.renderNoFlush(jamonWriter, cluster, cmdHandler);
      }
    }

    ;
  }
}
