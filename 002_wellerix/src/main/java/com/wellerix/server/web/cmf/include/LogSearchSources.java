/*
 * Proxy for the template that renders the log search source picker from three required arguments:
 * services grouped by name, plus a prefilled service and a prefilled role type. renderNoFlush
 * copies the arguments into ImplData, has the template manager build an implementation that reads
 * them in its constructor, and renders it. render adds a flush, and makeRenderer captures the
 * arguments so that render can run later.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.LogController.LogSearchDisplayService;
import com.google.common.collect.Multimap;

@org.jamon.annotations.Template(
  signature = "532B30596A1696A5DA1B3AB32CF582A7",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "servicesByGroup", type = "Multimap<String,LogSearchDisplayService>"),
    @org.jamon.annotations.Argument(name = "prefilledService", type = "String"),
    @org.jamon.annotations.Argument(name = "prefilledRoleType", type = "String")
  }
)
public class LogSearchSources
  extends org.jamon.AbstractTemplateProxy
{
  public LogSearchSources(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }


  protected LogSearchSources(String p_path)
  {
    super(p_path);
  }

  public LogSearchSources()
  {
    super("/com/wellerix/server/web/cmf/include/LogSearchSources");
  }

  // Holds the arguments for one render. The setters must run before the implementation is built,
  // because its constructor copies the values at that point.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private Multimap<String,LogSearchDisplayService> m_servicesByGroup;
    public void setServicesByGroup(Multimap<String,LogSearchDisplayService> p_servicesByGroup)
    {
      m_servicesByGroup = p_servicesByGroup;
    }
    public Multimap<String,LogSearchDisplayService> getServicesByGroup()
    {
      return m_servicesByGroup;
    }
    private String m_prefilledService;
    public void setPrefilledService(String p_prefilledService)
    {
      m_prefilledService = p_prefilledService;
    }
    public String getPrefilledService()
    {
      return m_prefilledService;
    }
    private String m_prefilledRoleType;
    public void setPrefilledRoleType(String p_prefilledRoleType)
    {
      m_prefilledRoleType = p_prefilledRoleType;
    }
    public String getPrefilledRoleType()
    {
      return m_prefilledRoleType;
    }
  }

  static public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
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

  // Reflective construction through the public (TemplateManager, ImplData) constructor. Unchecked
  // exceptions propagate as they are, and checked ones are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new LogSearchSourcesImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer keeps the three values and renders only when renderTo is called, each
  // time through render, so the writer is flushed afterwards.
  public org.jamon.Renderer makeRenderer(Multimap<String,LogSearchDisplayService> p_servicesByGroup, String p_prefilledService, String p_prefilledRoleType)
  {
    final Multimap<String,LogSearchDisplayService> servicesByGroup = p_servicesByGroup;
    final String prefilledService = p_prefilledService;
    final String prefilledRoleType = p_prefilledRoleType;

    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
         LogSearchSources.this.render(jamonWriter
          , servicesByGroup
          , prefilledService
          , prefilledRoleType
        );
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final Multimap<String,LogSearchDisplayService> servicesByGroup, final String prefilledService, final String prefilledRoleType)
    throws java.io.IOException
  {
    this.renderNoFlush(jamonWriter
      , servicesByGroup
      , prefilledService
      , prefilledRoleType
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final Multimap<String,LogSearchDisplayService> servicesByGroup, final String prefilledService, final String prefilledRoleType)
    throws java.io.IOException
  {
    // All three setters run before constructImpl so the new implementation sees this call's
    // values. The prefilled strings may be null or blank, which the implementation treats as no
    // preselection.
    ImplData implData = getImplData();
    implData.setServicesByGroup( servicesByGroup );
    implData.setPrefilledService( prefilledService );
    implData.setPrefilledRoleType( prefilledRoleType );

    // The manager picks the implementation class for this proxy, and the cast requires that class
    // to implement Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // reset runs only after a normal return, so a failed render leaves this call's arguments in
    // ImplData.
    reset();
  }
}
