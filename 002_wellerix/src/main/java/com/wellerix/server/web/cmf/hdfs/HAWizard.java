/*
 * Renders a wizard page through the Jamon template engine: callers pass ten values to render,
 * renderNoFlush or one of the deferred renderer factories, which copy them into a shared ImplData
 * and then have the TemplateManager build the implementation object that writes the output.
 * Because the implementation reads the same ImplData instance, all setters must run before
 * construction. Collections and strings are passed on as given. After each direct render the proxy
 * is reset.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.WizardBase;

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

/**
 * The annotation declares the required and optional arguments and the callable template methods
 * that the template manager checks this proxy against.
 */
@Template(signature="CBF718DDF56C3058D15F0A9A069E2C56", inheritanceDepth=3, requiredArguments={@Argument(name="serviceId", type="long"),@Argument(name="roleId", type="long"),@Argument(name="returnUrl", type="String"),@Argument(name="enableHA", type="boolean"),@Argument(name="isQJEnabled", type="boolean"),@Argument(name="nameserviceName", type="String"),@Argument(name="namenodes", type="Collection<DbRole>"),@Argument(name="journalnodes", type="Collection<DbRole>"),@Argument(name="hues", type="String"),@Argument(name="hives", type="String")}, optionalArguments={@Argument(name="loggedIn", type="boolean"),@Argument(name="selectedAppTab", type="String")}, methods={@Method(name="wizardHelpBoilerplate"),@Method(name="renderProgress"),@Method(name="renderBackButton"),@Method(name="title"),@Method(name="renderPagination", requiredArguments={@Argument(name="pageCount", type="int")}),@Method(name="renderSpinner"),@Method(name="renderFakePagination2", requiredArguments={@Argument(name="currentIndex", type="int"),@Argument(name="totalPageCount", type="int")}),@Method(name="renderWizardButtons", requiredArguments={@Argument(name="pageCount", type="int")}),@Method(name="bodyclass"),@Method(name="renderReview")})
public class HAWizard
  extends WizardBase
{
  public HAWizard(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Takes an explicit template path so that a subclass can bind to its own template while reusing
  // this argument handling.
  protected HAWizard(String p_path)
  {
    super(p_path);
  }

  // Without a manager argument, the template is bound to its fixed path and the superclass decides
  // which manager to use.
  public HAWizard()
  {
    super("/com/wellerix/server/web/cmf/hdfs/HAWizard");
  }

  // Holds one render call's arguments; the implementation receives this object through its
  // constructor and reads values from it while writing.
  public static class ImplData
    extends WizardBase.ImplData
  {
    public void setServiceId(long serviceId)
    {
      m_serviceId = serviceId;
    }

    private long m_serviceId;

    public long getServiceId()
    {
      return m_serviceId;
    }

    public void setRoleId(long roleId)
    {
      m_roleId = roleId;
    }

    private long m_roleId;

    public long getRoleId()
    {
      return m_roleId;
    }

    public void setReturnUrl(String returnUrl)
    {
      m_returnUrl = returnUrl;
    }

    private String m_returnUrl;

    public String getReturnUrl()
    {
      return m_returnUrl;
    }

    public void setEnableHA(boolean enableHA)
    {
      m_enableHA = enableHA;
    }

    private boolean m_enableHA;

    public boolean getEnableHA()
    {
      return m_enableHA;
    }

    public void setIsQJEnabled(boolean isQJEnabled)
    {
      m_isQJEnabled = isQJEnabled;
    }

    private boolean m_isQJEnabled;

    public boolean getIsQJEnabled()
    {
      return m_isQJEnabled;
    }

    public void setNameserviceName(String nameserviceName)
    {
      m_nameserviceName = nameserviceName;
    }

    private String m_nameserviceName;

    public String getNameserviceName()
    {
      return m_nameserviceName;
    }

    /**
     * Keeps the caller's collection reference, so later changes by the caller are visible to the
     * implementation during rendering.
     */
    public void setNamenodes(Collection<DbRole> namenodes)
    {
      m_namenodes = namenodes;
    }

    private Collection<DbRole> m_namenodes;

    public Collection<DbRole> getNamenodes()
    {
      return m_namenodes;
    }

    public void setJournalnodes(Collection<DbRole> journalnodes)
    {
      m_journalnodes = journalnodes;
    }

    private Collection<DbRole> m_journalnodes;

    public Collection<DbRole> getJournalnodes()
    {
      return m_journalnodes;
    }

    public void setHues(String hues)
    {
      m_hues = hues;
    }

    private String m_hues;

    public String getHues()
    {
      return m_hues;
    }

    public void setHives(String hives)
    {
      m_hives = hives;
    }

    private String m_hives;

    public String getHives()
    {
      return m_hives;
    }

  }

  public static interface Intf
    extends WizardBase.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  // Overridden so the superclass allocates this subclass, which lets getImplData below cast
  // safely.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // The cast holds only because makeImplData supplies this type; a subclass replacing
    // makeImplData must return a subtype of ImplData.
    return (ImplData) super.getImplData();
  }

  // The given class needs a public constructor taking exactly (TemplateManager,
  // HAWizard.ImplData). Runtime exceptions pass through unchanged, and checked ones such as
  // NoSuchMethodException are wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      java.lang.reflect.Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.hdfs.HAWizard.ImplData.class });
      return constructor.newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Default implementation used when no other implementation class is chosen.
  protected AbstractTemplateImpl constructImpl()
  {
    return new HAWizardImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now but renders only when renderTo is called, which goes through render
  // and so flushes the writer.
  public Renderer makeRenderer(final long serviceId, final long roleId, final String returnUrl, final boolean enableHA, final boolean isQJEnabled, final String nameserviceName, final Collection<DbRole> namenodes, final Collection<DbRole> journalnodes, final String hues, final String hives)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        HAWizard.this.render(jamonWriter, serviceId, roleId, returnUrl, enableHA, isQJEnabled, nameserviceName, namenodes, journalnodes, hues, hives
);
      }
    };
  }

  public void render(Writer jamonWriter, long serviceId, long roleId, String returnUrl, boolean enableHA, boolean isQJEnabled, String nameserviceName, Collection<DbRole> namenodes, Collection<DbRole> journalnodes, String hues, String hives)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, serviceId, roleId, returnUrl, enableHA, isQJEnabled, nameserviceName, namenodes, journalnodes, hues, hives
);
    // Only this entry point flushes; nested or chained rendering uses renderNoFlush so that the
    // caller controls flushing.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, long serviceId, long roleId, String returnUrl, boolean enableHA, boolean isQJEnabled, String nameserviceName, Collection<DbRole> namenodes, Collection<DbRole> journalnodes, String hues, String hives)
    throws java.io.IOException
  {
    // All ten values are stored before constructImpl, because the implementation is built around
    // this same ImplData instance.
    ImplData implData = getImplData();
    implData.setServiceId(serviceId);
    implData.setRoleId(roleId);
    implData.setReturnUrl(returnUrl);
    implData.setEnableHA(enableHA);
    implData.setIsQJEnabled(isQJEnabled);
    implData.setNameserviceName(nameserviceName);
    implData.setNamenodes(namenodes);
    implData.setJournalnodes(journalnodes);
    implData.setHues(hues);
    implData.setHives(hives);
    // The manager picks and builds the implementation, and the cast relies on it implementing
    // Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation returns normally; if writing throws an IOException, this
    // call is skipped.
    reset();
  }

  // Used when another template wraps this one: the wrapper calls renderChild at its insertion
  // point, and the output is written without a flush.
  public ParentRenderer makeParentRenderer(final long serviceId, final long roleId, final String returnUrl, final boolean enableHA, final boolean isQJEnabled, final String nameserviceName, final Collection<DbRole> namenodes, final Collection<DbRole> journalnodes, final String hues, final String hives)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws java.io.IOException
      {
        HAWizard.this.renderNoFlush(jamonWriter, serviceId, roleId, returnUrl, enableHA, isQJEnabled, nameserviceName, namenodes, journalnodes, hues, hives
);
      }
    };
  }

}
