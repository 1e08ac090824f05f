/*
 * Proxy for the Jamon template that renders the express wizard's service-selection page as a
 * WizardBase child. Callers pass five required arguments, and renderNoFlush stores them in the
 * shared ImplData and asks the template manager for an implementation, which copies them out in
 * its constructor and then writes the HTML. render adds a flush, makeRenderer defers the same call
 * behind a Renderer, and makeParentRenderer lets the WizardBase layout write this page as its
 * child without flushing. The arguments sit on the proxy's ImplData between the setters and the
 * render, so one proxy carries only one set of arguments at a time.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandler;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "A5DB696281C2DF6F03EB5F8384DC8540", inheritanceDepth = 3, requiredArguments = {@Argument(name = "serviceHandlers", type = "Collection<ServiceHandler>"),@Argument(name = "canAddMgmtService", type = "boolean"),@Argument(name = "canAddNavigator", type = "boolean"),@Argument(name = "cluster", type = "DbCluster"),@Argument(name = "missingServiceTypes", type = "Multimap<String,String>")}, optionalArguments = {@Argument(name = "loggedIn", type = "boolean"),@Argument(name = "selectedAppTab", type = "String")}, methods = {@Method(name = "wizardHelpBoilerplate"),@Method(name = "renderProgress"),@Method(name = "renderBackButton"),@Method(name = "title"),@Method(name = "renderPagination", requiredArguments = @Argument(name = "pageCount", type = "int")),@Method(name = "renderSpinner"),@Method(name = "renderFakePagination2", requiredArguments = {@Argument(name = "currentIndex", type = "int"),@Argument(name = "totalPageCount", type = "int")}),@Method(name = "renderWizardButtons", requiredArguments = @Argument(name = "pageCount", type = "int")),@Method(name = "bodyclass"),@Method(name = "renderReview")})
public class ExpressWizardServices
extends WizardBase
{

  // Contract the implementation class fulfils; its renderNoFlush takes only the writer because the
  // arguments already sit in ImplData.
  public static interface Intf
    extends WizardBase.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;

  }

  // The cast holds because makeImplData creates this class's ImplData, so the typed setters below
  // are reachable without a cast at each call site.
  @Override 
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public ExpressWizardServices(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ExpressWizardServices(final String p_path)
  {
    super(p_path);
  }

  // Passes the template's own path, so the proxy can be built without a TemplateManager argument.
  public ExpressWizardServices()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardServices");
  }

  // Holds the required arguments between renderNoFlush and the implementation's constructor.
  // Unlike optional arguments, these have no "is not default" flags, because each renderNoFlush
  // call sets all five.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private Collection<ServiceHandler> m_serviceHandlers;
    
    public void setServiceHandlers(final Collection<ServiceHandler> serviceHandlers)
    {
      m_serviceHandlers = serviceHandlers;
    }
    public Collection<ServiceHandler> getServiceHandlers()
    {
      return m_serviceHandlers;
    }
    
    private boolean m_canAddMgmtService;
    
    public void setCanAddMgmtService(final boolean canAddMgmtService)
    {
      m_canAddMgmtService = canAddMgmtService;
    }
    public boolean getCanAddMgmtService()
    {
      return m_canAddMgmtService;
    }
    
    private boolean m_canAddNavigator;
    
    public void setCanAddNavigator(final boolean canAddNavigator)
    {
      m_canAddNavigator = canAddNavigator;
    }
    public boolean getCanAddNavigator()
    {
      return m_canAddNavigator;
    }
    
    private DbCluster m_cluster;
    
    public void setCluster(final DbCluster cluster)
    {
      m_cluster = cluster;
    }
    public DbCluster getCluster()
    {
      return m_cluster;
    }
    
    private Multimap<String,String> m_missingServiceTypes;
    
    public void setMissingServiceTypes(final Multimap<String,String> missingServiceTypes)
    {
      m_missingServiceTypes = missingServiceTypes;
    }
    public Multimap<String,String> getMissingServiceTypes()
    {
      return m_missingServiceTypes;
    }
    
  }

  @Override protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Builds an implementation of the given class by reflection, so that class needs a public
  // constructor taking (TemplateManager, ImplData). Runtime exceptions pass through unchanged, and
  // checked ones, such as a missing constructor, are wrapped so callers need not declare them.
  @Override public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [ ] { TemplateManager.class, ImplData.class}).newInstance(new Object [ ] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Direct path that builds the default implementation with the current ImplData.
  protected AbstractTemplateImpl constructImpl()
  {
    return new ExpressWizardServicesImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments in the anonymous renderer, so rendering can happen later in whichever
  // code owns the writer.
  public Renderer makeRenderer(final Collection<ServiceHandler> serviceHandlers, final boolean canAddMgmtService, final boolean canAddNavigator, final DbCluster cluster, final Multimap<String,String> missingServiceTypes)
  {
    return new AbstractRenderer()
    {
      @Override public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        ExpressWizardServices.this.render(jamonWriter, serviceHandlers, canAddMgmtService, canAddNavigator, cluster, missingServiceTypes);
      }
    };
  }

  // Flushes after writing, so this suits a top-level response; nested callers should use
  // renderNoFlush instead.
  public void render(final Writer jamonWriter, final Collection<ServiceHandler> serviceHandlers, final boolean canAddMgmtService, final boolean canAddNavigator, final DbCluster cluster, final Multimap<String,String> missingServiceTypes)
    throws IOException
  {
    renderNoFlush(jamonWriter, serviceHandlers, canAddMgmtService, canAddNavigator, cluster, missingServiceTypes);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final Collection<ServiceHandler> serviceHandlers, final boolean canAddMgmtService, final boolean canAddNavigator, final DbCluster cluster, final Multimap<String,String> missingServiceTypes)
    throws IOException
  {
    // All five values must be set before constructImpl, because the implementation reads them once
    // in its constructor; later setter calls would not reach an instance that is already built.
    final ImplData implData = getImplData();
    implData.setServiceHandlers(serviceHandlers);
    implData.setCanAddMgmtService(canAddMgmtService);
    implData.setCanAddNavigator(canAddNavigator);
    implData.setCluster(cluster);
    implData.setMissingServiceTypes(missingServiceTypes);
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after the write so the proxy's argument state is reset for the next use; it is not in a
    // finally block, so it is skipped if rendering throws.
    reset();
  }

  // Returns a WizardBase.ParentRenderer whose renderChild writes this page without flushing, so
  // the enclosing wizard layout can keep writing around it.
  public WizardBase.ParentRenderer makeParentRenderer(final Collection<ServiceHandler> serviceHandlers, final boolean canAddMgmtService, final boolean canAddNavigator, final DbCluster cluster, final Multimap<String,String> missingServiceTypes)
  {
    return new WizardBase.ParentRenderer()
    {
      @Override protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        ExpressWizardServices.this.renderNoFlush(jamonWriter, serviceHandlers, canAddMgmtService, canAddNavigator, cluster, missingServiceTypes);
      }
    };
  }
}
