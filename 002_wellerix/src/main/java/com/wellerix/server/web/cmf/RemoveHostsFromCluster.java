/*
 * Template proxy for a modal dialog that lists the hosts to remove from a cluster and the hosts
 * that cannot be removed. Callers set any optional arguments on the proxy, then call render or
 * renderNoFlush with the two required arguments. renderNoFlush stores those arguments in ImplData,
 * asks the TemplateManager to build the implementation, renders it and resets the proxy.
 * makeRenderer and makeParentRenderer capture the same arguments and delay that call until a
 * writer is supplied.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The argument names and types declared here must match the ImplData setters and the parameters of
 * the render methods below.
 */
@Template(signature="7E27B603ECCC32EF0908817D3AD0A116", inheritanceDepth=1, requiredArguments={@Argument(
    name="removeableHosts", type="List<DbHost>"), @Argument(name="unremoveableHosts",
    type="Map<DbHost,Set<DbRole>>")}, optionalArguments={@Argument(name="destroyOnClose",
    type="boolean"), @Argument(name="focusFooterButton", type="boolean"), @Argument(name="id",
    type="String"), @Argument(name="showCloseButton", type="boolean"), @Argument(name="defaultVisible",
    type="boolean")}, methods={@Method(name="footer"), @Method(name="title"), @Method(name="cancelButton"),
    @Method(name="closeButton", optionalArguments={@Argument(name="clazz", type="String")}), @Method(
    name="end"), @Method(name="dismissButton", requiredArguments={@Argument(name="label", type="String"), @Argument(
    name="clazz", type="String")})})
public class RemoveHostsFromCluster extends ModalDialogBase {
    
  // Constructor
  
  public RemoveHostsFromCluster(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a caller-chosen template path, while the public no-argument constructor always uses this
  // dialog's own fixed path.
  protected RemoveHostsFromCluster(String p_path)
  {
    super(p_path);
  }
  
  public RemoveHostsFromCluster()
  {
    super("/com/wellerix/server/web/cmf/RemoveHostsFromCluster");
  }
  
  // Implementation
  
  public static class ImplData extends ModalDialogBase.ImplData
  {
    
    // removeableHosts
    
    public void setRemoveableHosts(List<DbHost> removeableHosts)
    {
      m_removeableHosts = removeableHosts;
    }
    /**
     * Holds the argument for a single render; each renderNoFlush call overwrites it before the
     * implementation is built.
     */
    private List<DbHost> m_removeableHosts;
    public List<DbHost> getRemoveableHosts()
    {
      return m_removeableHosts;
    }
    
    // unremoveableHosts
    
    public void setUnremoveableHosts(Map<DbHost,Set<DbRole>> unremoveableHosts)
    {
      m_unremoveableHosts = unremoveableHosts;
    }
    private Map<DbHost,Set<DbRole>> m_unremoveableHosts;
    public Map<DbHost,Set<DbRole>> getUnremoveableHosts()
    {
      return m_unremoveableHosts;
    }
  }
  
  // The implementation class must implement this interface, because renderNoFlush casts the
  // constructed object to it.
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  // The proxy base calls this to create its data holder; returning this subclass is what makes the
  // cast in getImplData succeed.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new RemoveHostsFromCluster.ImplData();
  }
  
  @Override
  public RemoveHostsFromCluster.ImplData getImplData()
  {
    return (RemoveHostsFromCluster.ImplData)super.getImplData();
  }
  
  // Looks up a constructor taking (TemplateManager, ImplData) by reflection; runtime exceptions
  // pass through unchanged, and checked ones such as a missing constructor are wrapped in a
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
          new Class [] { TemplateManager.class, RemoveHostsFromCluster.ImplData.class }).newInstance(
          new Object [] { getTemplateManager(), getImplData() });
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
    return new RemoveHostsFromClusterImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is rendered here; the host lists are captured and rendered, with a flush, only when
  // renderTo is called.
  public Renderer makeRenderer(final List<DbHost> removeableHosts, final Map<DbHost,Set<DbRole>> unremoveableHosts)
  {
    return new AbstractRenderer() {
      
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        RemoveHostsFromCluster.this.render(jamonWriter,removeableHosts,unremoveableHosts);
      }
    };
  }
  
  public void render(Writer jamonWriter, List<DbHost> removeableHosts, Map<DbHost,Set<DbRole>> unremoveableHosts)
    throws IOException
  {
    renderNoFlush(jamonWriter,removeableHosts,unremoveableHosts);
    // renderNoFlush leaves flushing to its caller so it can be nested in other output; this entry
    // point flushes once the dialog is complete.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, List<DbHost> removeableHosts, Map<DbHost,Set<DbRole>> unremoveableHosts)
    throws IOException
  {
    RemoveHostsFromCluster.ImplData implData = getImplData();
    implData.setRemoveableHosts(removeableHosts);
    implData.setUnremoveableHosts(unremoveableHosts);
    RemoveHostsFromCluster.Intf instance = (RemoveHostsFromCluster.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reset gives the proxy fresh ImplData, so arguments and optional settings from this render do
    // not carry into the next one; set options again before each render.
    reset();
  }
  
  // Used when this dialog is rendered as a child of another template; the child is written without
  // a flush, and the parent controls flushing.
  public ParentRenderer makeParentRenderer(final List<DbHost> removeableHosts, final Map<DbHost,Set<DbRole>> unremoveableHosts)
  {
    return new ParentRenderer() {
      
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        RemoveHostsFromCluster.this.renderNoFlush(jamonWriter,removeableHosts,unremoveableHosts);
      }
    };
  }
    
}
