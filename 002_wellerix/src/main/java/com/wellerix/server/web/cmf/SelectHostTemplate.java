/*
 * Jamon template proxy for the dialog that applies a host template to selected hosts. It takes
 * three required arguments: the hosts the template can apply to, the hosts it cannot apply to
 * keyed by a reason string, and the templates available in each cluster. Every render path ends in
 * renderNoFlush, which puts the three arguments into the shared ImplData, has the template manager
 * build an implementation that reads them, lets it write, and then resets the proxy. The base
 * dialog's optional arguments have to be set on the proxy before a render call to take effect.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.hosttemplates.ClusterTemplates;
import com.wellerix.server.web.common.ModalDialogBase;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;


import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Dialog proxy for applying a host template to hosts: the template to apply, the hosts it applies
 * to and the hosts it cannot apply to, with the reason.
 */
@Template(
    signature = "3F5A7C9E1B2D4F6A8C0E2A4C6E8A0B2D",
     requiredArguments = {
@Argument(
    name = "applicableHosts",
    type = "List<DbHost>"),
@Argument(
    name = "nonApplicableHosts",
    type = "Multimap<String,DbHost>"),
@Argument(
    name = "clustersWithTemplates",
    type = "Collection<ClusterTemplates>")},
     optionalArguments = {
@Argument(
    name = "primaryActionOnEnterKey",
    type = "boolean"), 
@Argument(
    name = "backdrop",
    type = "String"), 
@Argument(
    name = "bodyClass",
    type = "String"), 
@Argument(
    name = "defaultVisible",
    type = "boolean"), 
@Argument(
    name = "templateId",
    type = "String"), 
@Argument(
    name = "focusFooterButton",
    type = "boolean"), 
@Argument(
    name = "topLevelModal",
    type = "boolean"), 
@Argument(
    name = "dialogClass",
    type = "String"), 
@Argument(
    name = "showCloseButton",
    type = "boolean"), 
@Argument(
    name = "id",
    type = "String"), 
@Argument(
    name = "showModalObservable",
    type = "String"), 
@Argument(
    name = "destroyOnClose",
    type = "boolean"), 
@Argument(
    name = "addTabIndex",
    type = "boolean")},
     inheritanceDepth = 1,
     methods = {
@Method(
    name = "cancelButton"), 
@Method(
    name = "footer"), 
@Method(
    name = "dismissButton",
    requiredArguments = {@Argument(
    name = "label",
    type = "String"),@Argument(
    name = "clazz",
    type = "String")}), 
@Method(
    name = "closeButton",
    optionalArguments = {@Argument(
    name = "clazz",
    type = "String")}), 
@Method(
    name = "subtitle"), 
@Method(
    name = "end"), 
@Method(
    name = "title")}
)
public class SelectHostTemplate
  extends com.wellerix.server.web.common.ModalDialogBase
{

  // Contract the generated implementation must satisfy for the cast in renderNoFlush.
  public interface Intf
    extends ModalDialogBase.Intf
  {

    /**
     * Writes the full dialog without flushing, reading all three arguments from the ImplData it
     * was built with.
     */
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Creating this subclass here is what keeps the cast in getImplData safe from a
  // ClassCastException.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // Gives typed access to the three argument setters used by renderNoFlush.
    return (ImplData) super.getImplData();
  }


  public SelectHostTemplate(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected SelectHostTemplate(final String p_path)
  {
    // Protected so that a subclass proxy can render from another template path.
    super(p_path);
  }

  public SelectHostTemplate()
  {
    // Binds the proxy to this template's own path.
    super("/com/wellerix/server/web/cmf/SelectHostTemplate");
  }

  // Reflective construction requires a (TemplateManager, ImplData) constructor on the given class.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires a public constructor taking a TemplateManager and this ImplData; any checked
      // reflection failure is wrapped in RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Passes the same ImplData that renderNoFlush fills, so the implementation reads the arguments
    // stored just before.
    return new SelectHostTemplateImpl(getTemplateManager(), getImplData());
  }
  // The three arguments are captured now, but rendering, and so the reading of any optional
  // arguments set meanwhile, waits until renderTo is called.
  public org.jamon.Renderer makeRenderer(final List<DbHost> applicableHosts, final Multimap<String, DbHost> nonApplicableHosts, final Collection<ClusterTemplates> clustersWithTemplates)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        SelectHostTemplate.this.render(jamonWriter, applicableHosts, nonApplicableHosts, clustersWithTemplates);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final List<DbHost> applicableHosts, final Multimap<String, DbHost> nonApplicableHosts, final Collection<ClusterTemplates> clustersWithTemplates)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, applicableHosts, nonApplicableHosts, clustersWithTemplates);
    // Flushing is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  // The arguments are stored before construction since the implementation reads them in its
  // constructor; reset afterwards clears them for reuse.
  public void renderNoFlush(final java.io.Writer jamonWriter, final List<DbHost> applicableHosts, final Multimap<String, DbHost> nonApplicableHosts, final Collection<ClusterTemplates> clustersWithTemplates)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setApplicableHosts(applicableHosts);
    implData.setNonApplicableHosts(nonApplicableHosts);
    implData.setClustersWithTemplates(clustersWithTemplates);
    // The cast holds only for implementations of Intf, such as SelectHostTemplateImpl.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped when rendering throws, in which case the three arguments remain in the ImplData.
    reset();
  }

  // Binds the arguments so the parent dialog can render this body as its child.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final List<DbHost> applicableHosts, final Multimap<String, DbHost> nonApplicableHosts, final Collection<ClusterTemplates> clustersWithTemplates)
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Each child render builds a fresh implementation and resets the proxy, just like a direct
        // renderNoFlush call.
        SelectHostTemplate.this.renderNoFlush(jamonWriter, applicableHosts, nonApplicableHosts, clustersWithTemplates);
      }
    };
  }

  // Adds the three required arguments to the base dialog's options; each stays null until
  // renderNoFlush sets it.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

    /**
     * The implementation calls isEmpty on this and iterates over it, so it must not be null when
     * rendering.
     */
    private List<DbHost> m_applicableHosts;
    public void setApplicableHosts(final List<DbHost> p_applicableHosts)
    {
      m_applicableHosts = p_applicableHosts;
    }
    public List<DbHost> getApplicableHosts()
    {
      return m_applicableHosts;
    }
    /**
     * Keys are the reason texts shown to the user; each key groups the hosts the template cannot
     * apply to for that reason.
     */
    private Multimap<String, DbHost> m_nonApplicableHosts;
    public void setNonApplicableHosts(final Multimap<String, DbHost> p_nonApplicableHosts)
    {
      m_nonApplicableHosts = p_nonApplicableHosts;
    }
    public Multimap<String, DbHost> getNonApplicableHosts()
    {
      return m_nonApplicableHosts;
    }
    /**
     * Gives one option group per cluster in the template drop-down, in the collection's iteration
     * order.
     */
    private Collection<ClusterTemplates> m_clustersWithTemplates;
    public void setClustersWithTemplates(final Collection<ClusterTemplates> p_clustersWithTemplates)
    {
      m_clustersWithTemplates = p_clustersWithTemplates;
    }
    public Collection<ClusterTemplates> getClustersWithTemplates()
    {
      return m_clustersWithTemplates;
    }
  }
}
