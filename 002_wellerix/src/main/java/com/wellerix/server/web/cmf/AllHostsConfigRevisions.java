/*
 * Proxy for the Jamon page that lists configuration revisions across all hosts, built on the
 * HardwareHostsBase layout. It takes no required arguments, so render and renderNoFlush need only
 * a writer. Optional values such as the time control model are set on the proxy first, and the
 * implementation reads them through the shared ImplData. Each render asks the template manager for
 * an implementation, writes through it and then resets the proxy.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Every argument is optional, so the render methods and both renderer factories take nothing
 * beyond the writer.
 */
@Template(signature="53A70999E5EBF5DBE699ECA63F9F509B", optionalArguments={ @Argument(name="pageId", type="String"), @Argument(name="breadcrumbs", type="List<Link>"), @Argument(name="pageClass", type="String"), @Argument(name="pageTitle", type="String"), @Argument(name="loggedIn", type="boolean"), @Argument(name="allowNoLicense", type="boolean"), @Argument(name="timeControlModel", type="TimeControlModel"), @Argument(name="bodyClass", type="String"), @Argument(name="selectedAppTab", type="String"), @Argument(name="pageButtons", type="List<MenuItem>") }, methods={ @Method(name="bodyclass"), @Method(name="renderTitleBar"), @Method(name="pageclass"), @Method(name="title") }, inheritanceDepth=4)
public class AllHostsConfigRevisions
  extends HardwareHostsBase
{
  
  protected AllHostsConfigRevisions(String p_path)
  {
    super(p_path);
  }
  
  public AllHostsConfigRevisions(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public AllHostsConfigRevisions()
  {
    super("/com/wellerix/server/web/cmf/AllHostsConfigRevisions");
  }
  
  // Adds no fields, because all of this page's arguments come from the base layout's ImplData.
  public static class ImplData
    extends HardwareHostsBase.ImplData
  {}
  
  public static abstract interface Intf
    extends HardwareHostsBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Builds the given implementation class through its (TemplateManager, ImplData) constructor.
      // Unchecked exceptions are rethrown as they are, and checked reflection failures are wrapped
      // in RuntimeException.
      Constructor<? extends AbstractTemplateImpl> m = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)m.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new AllHostsConfigRevisionsImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        AllHostsConfigRevisions.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // renderNoFlush does not flush, so the page can also be written into a writer that a parent
    // template still owns.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public HardwareHostsBase.ParentRenderer makeParentRenderer()
  {
    return new HardwareHostsBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        AllHostsConfigRevisions.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
