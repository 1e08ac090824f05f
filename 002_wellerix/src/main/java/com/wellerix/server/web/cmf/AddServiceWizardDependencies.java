/*
 * Jamon template proxy for the dependencies page of the add-service wizard, built on WizardBase. A
 * caller passes a cluster id, a service type, a service version and the candidate service sets.
 * The proxy stores them in its ImplData, asks the template manager to build the implementation
 * that shares that ImplData, renders through it and then resets. The same rendering is also
 * offered as a deferred Renderer and as a child renderer for a parent template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;

import java.util.Set;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation lists the arguments the template machinery matches against: all four required
 * ones must be given to render, while loggedIn, selectedAppTab and the listed methods come through
 * the WizardBase hierarchy.
 */
@Template(
  signature = "A04FB5730695A36C031117C94EAFA492",
  inheritanceDepth = 3,
  requiredArguments = {
    @Argument(name = "clusterId", type = "long"),
    @Argument(name = "serviceType", type = "String"),
    @Argument(name = "serviceVersion", type = "Long"),
    @Argument(name = "candidates", type = "Set<Set<DbService>>")
  },
  optionalArguments = {
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "selectedAppTab", type = "String")
  },
  methods = {
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderProgress"),
    @Method(name = "renderBackButton"),
    @Method(name = "title"),
    @Method(
      name = "renderPagination",
      requiredArguments = @Argument(name = "pageCount", type = "int")
    ),
    @Method(name = "renderSpinner"),
    @Method(
      name = "renderFakePagination2",
      requiredArguments = {
        @Argument(name = "currentIndex", type = "int"),
        @Argument(name = "totalPageCount", type = "int")
      }
    ),
    @Method(
      name = "renderWizardButtons",
      requiredArguments = @Argument(name = "pageCount", type = "int")
    ),
    @Method(name = "bodyclass"),
    @Method(name = "renderReview")
  }
)
public class AddServiceWizardDependencies
  extends WizardBase
{

  public AddServiceWizardDependencies(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass supply its own template path instead of this page's path.
  protected AddServiceWizardDependencies(java.lang.String p_path) {
    super(p_path);
  }

  // Binds the proxy to this page's fixed template path.
  public AddServiceWizardDependencies() {
    super("/com/wellerix/server/web/cmf/AddServiceWizardDependencies");
  }

  // Holds argument values from the moment renderNoFlush sets them until the implementation reads
  // them; extending the parent ImplData keeps inherited template data in the same object.
  public static class ImplData extends com.wellerix.server.web.cmf.WizardBase.ImplData {
    public void setClusterId(long p_clusterId)
    {
      m_clusterId = p_clusterId;
    }
    private long m_clusterId;
    public long getClusterId()
    {
      return m_clusterId;
    }
    public void setServiceType(String p_serviceType)
    {
      m_serviceType = p_serviceType;
    }
    private String m_serviceType;
    public String getServiceType()
    {
      return m_serviceType;
    }
    public void setServiceVersion(Long p_serviceVersion)
    {
      m_serviceVersion = p_serviceVersion;
    }
    private Long m_serviceVersion;
    public Long getServiceVersion()
    {
      return m_serviceVersion;
    }
    /**
     * Each inner set is one candidate group of services; the setter keeps the reference it is
     * given.
     */
    public void setCandidates(Set<Set<DbService>> p_candidates)
    {
      m_candidates = p_candidates;
    }
    private Set<Set<DbService>> m_candidates;
    public Set<Set<DbService>> getCandidates()
    {
      return m_candidates;
    }
  }
  // The implementation built by the template manager is used through this interface, so it can
  // render with no arguments and read them from ImplData.
  public interface Intf extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // The base proxy calls this to create its data holder, and returning this subclass is what lets
  // getImplData cast.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // The cast holds because makeImplData always creates this ImplData type.
    return (ImplData) super.getImplData();
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Uses reflection to find a constructor taking (TemplateManager, ImplData). Checked failures
      // such as a missing constructor are wrapped in RuntimeException, and runtime exceptions pass
      // through unchanged.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class})
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The default implementation class, built with the same shared ImplData.
    return new AddServiceWizardDependenciesImpl(this.getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final long clusterId, final String serviceType, final Long serviceVersion, final Set<Set<DbService>> candidates)
  {
    // Nothing renders until renderTo is called; the four arguments are captured now and passed on
    // then.
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        AddServiceWizardDependencies.this.render(jamonWriter, clusterId, serviceType, serviceVersion, candidates);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, long clusterId, String serviceType, Long serviceVersion, Set<Set<DbService>> candidates)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, clusterId, serviceType, serviceVersion, candidates);
    // Flushes only after the whole page has been written.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, long clusterId, String serviceType, Long serviceVersion, Set<Set<DbService>> candidates)
    throws java.io.IOException
  {
    // The order matters: the arguments must be in ImplData before the implementation is built, and
    // reset runs only after rendering returns normally.
    ImplData implData = getImplData();
    implData.setClusterId(clusterId);
    implData.setServiceType(serviceType);
    implData.setServiceVersion(serviceVersion);
    implData.setCandidates(candidates);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final long clusterId, final String serviceType, final Long serviceVersion, final Set<Set<DbService>> candidates)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      // Calls renderNoFlush so that the enclosing parent template decides when output is flushed.
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        AddServiceWizardDependencies.this.renderNoFlush(jamonWriter, clusterId, serviceType, serviceVersion, candidates);
      }
    };
  }
}
