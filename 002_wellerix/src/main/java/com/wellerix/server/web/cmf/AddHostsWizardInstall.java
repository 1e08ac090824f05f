/*
 * Renders the install step of the add-hosts wizard with the same proxy pattern, taking three
 * arguments: a NodeConfiguratorService request, a wizard Mode and a cloudHosts flag. Each public
 * render path ends in renderNoFlush, which writes the arguments into this proxy's ImplData, asks
 * the TemplateManager for an implementation built from that data, renders it and resets the proxy.
 * makeRenderer defers the work to renderTo and flushes, while makeParentRenderer leaves flushing
 * to the enclosing template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeConfiguratorService;

import org.jamon.Renderer;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Besides the methods from WizardBase, the annotation lists req, mode and cloudHosts as required
 * and loggedIn and selectedAppTab as optional; the last two are not fields of this class's
 * ImplData.
 */
@Template(inheritanceDepth = 3, methods = {
  @Method(name = "wizardHelpBoilerplate"),
  @Method(name = "renderProgress"),
  @Method(name = "renderBackButton"),
  @Method(name = "title"),
  @Method(name = "renderPagination", requiredArguments = {
    @Argument(name = "pageCount", type = "int")
  }),
  @Method(name = "renderSpinner"),
  @Method(name = "renderFakePagination2", requiredArguments = {
    @Argument(name = "currentIndex", type = "int"),
    @Argument(name = "totalPageCount", type = "int")
  }),
  @Method(name = "renderWizardButtons", requiredArguments = {
    @Argument(name = "pageCount", type = "int")
  }),
  @Method(name = "bodyclass"),
  @Method(name = "renderReview")}, requiredArguments = {
  @Argument(name = "req", type = "Request"),
  @Argument(name = "mode", type = "Mode"),
  @Argument(name = "cloudHosts", type = "boolean")}, optionalArguments = {
  @Argument(name = "loggedIn", type = "boolean"),
  @Argument(name = "selectedAppTab", type = "String")},
  signature = "0356A0A5552B526E6BACA4060E7E800B")
public class AddHostsWizardInstall
  extends WizardBase
{

  public AddHostsWizardInstall(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Path constructor for subclasses that render from a different template path.
  protected AddHostsWizardInstall(String p_path)
  {
    super(p_path);
  }

  public AddHostsWizardInstall()
  {
    super("/com/wellerix/server/web/cmf/AddHostsWizardInstall");
  }

  // Holds the three arguments for one render; renderNoFlush overwrites them on every call, so they
  // always reflect the most recent call.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private NodeConfiguratorService.Request m_req;
    public void setReq(NodeConfiguratorService.Request p_req)
    {
      m_req = p_req;
    }
    public NodeConfiguratorService.Request getReq()
    {
      return m_req;
    }
    private AddHostsWizardControllerBase.Mode m_mode;
    public void setMode(AddHostsWizardControllerBase.Mode p_mode)
    {
      m_mode = p_mode;
    }
    public AddHostsWizardControllerBase.Mode getMode()
    {
      return m_mode;
    }
    private boolean m_cloudHosts;
    public void setCloudHosts(boolean p_cloudHosts)
    {
      m_cloudHosts = p_cloudHosts;
    }
    public boolean getCloudHosts()
    {
      return m_cloudHosts;
    }
  }

  public interface Intf
    extends WizardBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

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

  // Reflectively picks the constructor taking a TemplateManager and this ImplData, so any
  // implementation class must declare that signature. Checked failures such as
  // NoSuchMethodException or InvocationTargetException become RuntimeException, and unchecked ones
  // are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction path, passing the same ImplData that the reflective path would.
    return new AddHostsWizardInstallImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final NodeConfiguratorService.Request req,final AddHostsWizardControllerBase.Mode mode,final boolean cloudHosts)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddHostsWizardInstall.this.render(jamonWriter, req, mode, cloudHosts);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, NodeConfiguratorService.Request req, AddHostsWizardControllerBase.Mode mode, boolean cloudHosts)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, req, mode, cloudHosts);
    // Flushes only after the whole page is written; when renderNoFlush throws, the flush is
    // skipped.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, NodeConfiguratorService.Request req, AddHostsWizardControllerBase.Mode mode, boolean cloudHosts)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setReq(req);
    implData.setMode(mode);
    implData.setCloudHosts(cloudHosts);
    // Must follow all three setters, since the implementation reads the arguments when it is
    // constructed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; an exception skips it and leaves these arguments
    // on the proxy.
    reset();
  }

  public ParentRenderer makeParentRenderer(final NodeConfiguratorService.Request req, final AddHostsWizardControllerBase.Mode mode, final boolean cloudHosts)
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddHostsWizardInstall.this.renderNoFlush(jamonWriter, req, mode, cloudHosts);
      }
    };
  }
}
