/*
 * Proxy side of the template for the accept-changes step of a role-deletion wizard. A caller
 * passes validations, an AutoConfigCollection, a DbService, a role type and role ids.
 * renderNoFlush stores them in the ImplData and has the TemplateManager build the implementation,
 * which copies them into its own fields and writes the page; the proxy then resets. makeRenderer
 * defers that whole sequence until renderTo, and makeParentRenderer lets the AcceptChangesBase
 * parent drive the same path while supplying validations itself. Arguments must be set before the
 * implementation is constructed, because it reads them only in its constructor.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;

import java.util.Collection;
import java.util.List;

/**
 * Metadata for the Jamon runtime: the five required arguments in call order, the optional
 * arguments inherited from the base, and the inner methods the template defines or overrides.
 */
@org.jamon.annotations.Template(
  signature="8D79BB4ED744BFDC3361B6EC0F001EA8",
  inheritanceDepth = 4,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "validations", type = "Collection<Validation>"),
    @org.jamon.annotations.Argument(name = "acc", type = "AutoConfigCollection"),
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "roleType", type = "String"),
    @org.jamon.annotations.Argument(name = "roleIds", type = "List<Long>")
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "useAutoOverFlow", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean")
  },
  methods = {
    @org.jamon.annotations.Method(name = "renderBackButton"),
    @org.jamon.annotations.Method(name = "renderProgress"),
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderPagination", requiredArguments = @org.jamon.annotations.Argument(name = "pageCount", type = "int")),
    @org.jamon.annotations.Method(name = "renderSpinner"),
    @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments = @org.jamon.annotations.Argument(name = "pageCount", type = "int")),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderSkipButton"),
    @org.jamon.annotations.Method(name = "renderAcceptButton", optionalArguments = @org.jamon.annotations.Argument(name = "hidden", type = "boolean")),
    @org.jamon.annotations.Method(name = "renderReview")
  }
)

public class DeleteRolesWizardAcceptChanges
  extends com.wellerix.server.web.cmf.AcceptChangesBase
{
  public DeleteRolesWizardAcceptChanges(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // The path constructor lets a subclass template point the proxy at its own template path.
  protected DeleteRolesWizardAcceptChanges(final String p_path)
  {
    super(p_path);
  }

  // The no-argument form fixes the path to this template's own location, so a default-constructed
  // proxy renders this page.
  public DeleteRolesWizardAcceptChanges()
  {
    super("/com/wellerix/server/web/cmf/DeleteRolesWizardAcceptChanges");
  }

  // Captures the arguments now but renders nothing until renderTo is called, which goes through
  // render and therefore flushes. The returned Renderer can be handed around as a view body.
  public org.jamon.Renderer makeRenderer(final Collection<Validation> validations, final AutoConfigCollection acc, final DbService service, final String roleType, final List<Long> roleIds)
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          DeleteRolesWizardAcceptChanges.this.render(jamonWriter, validations, acc, service, roleType, roleIds);
        }

      };
  }

  public void render(final java.io.Writer jamonWriter, final Collection<Validation> validations, final AutoConfigCollection acc, final DbService service, final String roleType, final List<Long> roleIds)
    throws java.io.IOException
  {
    // Differs from renderNoFlush only by flushing the writer afterwards. Nested calls use
    // renderNoFlush, so inner output is not flushed mid-page.
    renderNoFlush(jamonWriter, validations, acc, service, roleType, roleIds);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final Collection<Validation> validations, final AutoConfigCollection acc, final DbService service, final String roleType, final List<Long> roleIds)
    throws java.io.IOException
  {
    // getImplData returns the subclass ImplData because makeImplData is overridden below. The
    // setters must run before constructImpl, since the Impl constructor copies these values once.
    ImplData implData = getImplData();
    implData.setValidations(validations);
    implData.setAcc(acc);
    implData.setService(service);
    implData.setRoleType(roleType);
    implData.setRoleIds(roleIds);
    // The manager decides which implementation to build, calling back into one of this proxy's
    // constructImpl methods. The cast to Intf gives access to the argument-free renderNoFlush.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset replaces the stored argument data so values from this call do not carry into the next
    // use of the proxy.
    reset();
  }

  // Used when a parent template wraps this one. The parent calls renderChild with its own
  // validations, and the arguments captured here fill the rest of the call, which is why
  // validations is not a parameter of this method.
  public com.wellerix.server.web.cmf.AcceptChangesBase.ParentRenderer makeParentRenderer(final AutoConfigCollection acc, final DbService service, final String roleType, final List<Long> roleIds)
  {
    return new com.wellerix.server.web.cmf.AcceptChangesBase.ParentRenderer()
      {
        @Override
        protected void renderChild(final java.io.Writer jamonWriter, final Collection<Validation> validations)
          throws java.io.IOException
        {
          DeleteRolesWizardAcceptChanges.this.renderNoFlush(jamonWriter, validations, acc, service, roleType, roleIds);
        }

      };
  }

  // Holds the four role-specific arguments on top of the base data, which carries validations. It
  // is a plain mutable holder filled on each render.
  static public class ImplData
    extends com.wellerix.server.web.cmf.AcceptChangesBase.ImplData
  {
    private AutoConfigCollection m_acc;
    public void setAcc(final AutoConfigCollection p_acc)
    {
      m_acc = p_acc;
    }

    public AutoConfigCollection getAcc()
    {
      return m_acc;
    }

    private DbService m_service;
    public void setService(final DbService p_service)
    {
      m_service = p_service;
    }

    public DbService getService()
    {
      return m_service;
    }

    private String m_roleType;
    public void setRoleType(final String p_roleType)
    {
      m_roleType = p_roleType;
    }

    public String getRoleType()
    {
      return m_roleType;
    }

    private List<Long> m_roleIds;
    public void setRoleIds(final List<Long> p_roleIds)
    {
      m_roleIds = p_roleIds;
    }

    public List<Long> getRoleIds()
    {
      return m_roleIds;
    }

  }
  // Overriding this factory makes the base class allocate the subclass ImplData, so the cast in
  // getImplData holds.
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

  // Reflective construction for managers that pick the implementation class themselves; the class
  // needs a public (TemplateManager, ImplData) constructor. Runtime exceptions pass through
  // unchanged, while checked reflection failures such as NoSuchMethodException are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  // The main renderer takes only the writer because every argument already sits in the
  // implementation's fields.
  public interface Intf
    extends com.wellerix.server.web.cmf.AcceptChangesBase.Intf
  {
    // renderer: main
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Builds the concrete implementation directly, sharing this proxy's ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DeleteRolesWizardAcceptChangesImpl(getTemplateManager(), getImplData());
  }

}
