/*
 * Renders the role instances command page through the Jamon template engine. A caller passes a
 * service, its handler and a role type to render, renderNoFlush, makeRenderer or
 * makeParentRenderer. renderNoFlush stores those arguments in this proxy's ImplData, asks the
 * TemplateManager for an implementation, and has it write the page. The manager builds that
 * implementation through one of the constructImpl overloads, which hand over the same ImplData, so
 * the arguments must be set before the implementation is built. The optional arguments come from
 * the inherited setters and land in the same ImplData.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateProxy;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation records the argument names and types the TemplateManager matches against the
 * implementation: three required arguments, the optional ones inherited from the parent template,
 * and the title and bodyclass methods.
 */
@Template(signature = "07176BC5A121EA3EA48DF455A187E71D", inheritanceDepth = 3, requiredArguments = { @Argument(name = "service", type = "DbService"), @Argument(name = "serviceHandler", type = "ServiceHandler"), @Argument(name = "roleType", type = "String") }, optionalArguments = { @Argument(name = "autoOverFlowSelector", type = "String"), @Argument(name = "useAutoOverFlow", type = "boolean"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "selectedAppTab", type = "String") }, methods = { @Method(name = "title"), @Method(name = "bodyclass") })
public class RoleInstancesDo
  extends ServicesBase
{

  // Takes an explicit template path for subclasses that render under a different path.
  protected RoleInstancesDo(String p_path) {
    super(p_path);
  }

  // Uses the given manager instead of the default one, which lets a caller supply its own manager.
  public RoleInstancesDo(TemplateManager p_templateManager) {
    super(p_templateManager);
  }

  public RoleInstancesDo() {
    super("/com/wellerix/server/web/cmf/RoleInstancesDo");
  }

  public interface Intf
    extends ServicesBase.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  // The returned Renderer keeps the three arguments and calls render on each renderTo, so every
  // use also flushes the writer.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final String roleType) {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(java.io.Writer jamonWriter) throws IOException {
        RoleInstancesDo.this.render(jamonWriter, service, serviceHandler, roleType);
      }
    };
  }

  // Same as renderNoFlush, with a flush afterwards so buffered output reaches the writer's target.
  public void render(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final String roleType)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, roleType);
    jamonWriter.flush();
  }

  // The order matters: the setters fill the ImplData that constructImpl passes to the
  // implementation's constructor, which copies the values into final fields.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final String roleType)
    throws java.io.IOException
  {

    final ImplData __jamon__implData = getImplData();
    __jamon__implData.setService(service);
    __jamon__implData.setServiceHandler(serviceHandler);
    __jamon__implData.setRoleType(roleType);
    RoleInstancesDo.Intf __jamon__intf =
        (RoleInstancesDo.Intf) getTemplateManager().constructImpl(this);
    // The implementation writes the whole page, including the parent layout. If it throws, reset
    // below is skipped.
    __jamon__intf.renderNoFlush(jamonWriter);
    // Runs after rendering so the arguments set above are not reused by a later render on this
    // proxy.
    reset();
  }

  // Supplies the subclass ImplData, so the getImplData cast below succeeds.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  // Looks up the two-argument (TemplateManager, ImplData) constructor by reflection. Runtime
  // exceptions pass through unchanged. Checked ones, such as a missing constructor or an exception
  // thrown inside it, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> implClass)
  {
    try
    {
      return implClass.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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
  // Direct construction, with no reflection, of the implementation paired with this proxy.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return (org.jamon.AbstractTemplateImpl) new RoleInstancesDoImpl(getTemplateManager(), getImplData());
  }
  // Holds the three required arguments. They have no default flags because every render path sets
  // all three.
  public static class ImplData
    extends ServicesBase.ImplData
  {
    private DbService m_service;
    private ServiceHandler m_serviceHandler;
    private String m_roleType;

    public void setService( DbService p_service) {
      m_service = p_service;
    }

    public DbService getService() {
      return m_service;
    }

    public void setServiceHandler( ServiceHandler p_serviceHandler) {
      m_serviceHandler = p_serviceHandler;
    }

    public ServiceHandler getServiceHandler() {
      return m_serviceHandler;
    }

    public void setRoleType( String p_roleType) {
      m_roleType = p_roleType;
    }

    public String getRoleType() {
      return m_roleType;
    }
  }

  // Narrows the inherited data to this template's type. It relies on makeImplData having created
  // it.
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Lets a parent template render this one as its child. renderChild calls renderNoFlush, so the
  // parent controls flushing.
  public ParentRenderer makeParentRenderer(final DbService service, final ServiceHandler serviceHandler, final String roleType) {
    return new ParentRenderer() {
      @Override protected void renderChild(Writer jamonWriter) throws IOException {
        RoleInstancesDo.this.renderNoFlush(jamonWriter, service, serviceHandler, roleType);
      }
    };
  }

}
