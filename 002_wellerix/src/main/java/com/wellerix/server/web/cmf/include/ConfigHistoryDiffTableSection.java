/*
 * Jamon template proxy for one section of a configuration history diff table; it stands alone
 * rather than extending a parent layout. It takes the validations to show, a resource string, two
 * maps giving old and new configuration values per Validation, and the widget manager. Callers use
 * render to write and flush, renderNoFlush to write into a larger page, or makeRenderer for later
 * output. Each route fills the shared ImplData, has the template manager build
 * ConfigHistoryDiffTableSectionImpl from it, renders, and resets, so calls on one proxy must not
 * overlap.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Five required arguments and no optional ones; with no inheritanceDepth given, this template has
 * no parent template.
 */
@Template(signature = "677214D36766430FA984B441388992A5", requiredArguments = {
    @Argument(name = "validations", type = "Collection<Validation>"),
    @Argument(name = "resource", type = "String"),
    @Argument(name = "validationsToOldConfigValues", type = "Map<Validation,String>"),
    @Argument(name = "validationsToNewConfigValues", type = "Map<Validation,String>"),
    @Argument(name = "configWidgetManager", type = "ConfigWidgetManager")})
public class ConfigHistoryDiffTableSection extends AbstractTemplateProxy
{

  public ConfigHistoryDiffTableSection(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Constructor for subclasses at another template path.
  protected ConfigHistoryDiffTableSection(String p_path)
  {
    super(p_path);
  }

  // Lets the template manager be chosen from this template's own path.
  public ConfigHistoryDiffTableSection()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigHistoryDiffTableSection");
  }

  // Holds one render's arguments until the implementation reads them during construction.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    private Collection<Validation> m_validations;

    public void setValidations(Collection<Validation> p_validations)
    {
      m_validations = p_validations;
    }

    public Collection<Validation> getValidations()
    {
      return m_validations;
    }

    private String m_resource;

    public void setResource(String p_resource)
    {
      m_resource = p_resource;
    }

    public String getResource()
    {
      return m_resource;
    }

    /**
     * Old values are keyed by Validation, so lookups rely on Validation's equals and hashCode; the
     * new-value map below follows the same rule.
     */
    private Map<Validation,String> m_validationsToOldConfigValues;

    public void setValidationsToOldConfigValues(Map<Validation,String> p_validationsToOldConfigValues)
    {
      m_validationsToOldConfigValues = p_validationsToOldConfigValues;
    }

    public Map<Validation,String> getValidationsToOldConfigValues()
    {
      return m_validationsToOldConfigValues;
    }

    private Map<Validation,String> m_validationsToNewConfigValues;

    public void setValidationsToNewConfigValues(Map<Validation,String> p_validationsToNewConfigValues)
    {
      m_validationsToNewConfigValues = p_validationsToNewConfigValues;
    }

    public Map<Validation,String> getValidationsToNewConfigValues()
    {
      return m_validationsToNewConfigValues;
    }

    private ConfigWidgetManager m_configWidgetManager;

    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }

    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }

  };

  // The implementation renders from ImplData alone, so the writer is the only parameter.
  public interface Intf extends AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final Writer jamonWriter) throws IOException;
  };

  // Returns the matching holder type, which keeps the cast in getImplData valid.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
    public ConfigHistoryDiffTableSection.ImplData getImplData()
  {
    return (ConfigHistoryDiffTableSection.ImplData) super.getImplData();
  }

  // Reflection path for a manager-chosen implementation class, which must declare a public
  // constructor taking (TemplateManager, ConfigHistoryDiffTableSection.ImplData). Runtime
  // exceptions propagate unchanged, and checked ones such as a missing constructor are wrapped in
  // RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          ConfigHistoryDiffTableSection.ImplData.class
        }).newInstance(new Object [] { 
            getTemplateManager(),
                                                                                                                                         getImplData()
          });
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

  // Builds ConfigHistoryDiffTableSectionImpl directly with the current holder.
  protected AbstractTemplateImpl constructImpl() {
    return new ConfigHistoryDiffTableSectionImpl(getTemplateManager(), getImplData());
  }

  // Keeps the five arguments in a Renderer for later; renderTo goes through render, so the writer
  // is flushed at the end.
  public Renderer makeRenderer(final Collection<Validation> validations,
      final String resource,
      final Map<Validation,String> validationsToOldConfigValues,
      final Map<Validation,String> validationsToNewConfigValues,
      final ConfigWidgetManager configWidgetManager)
  {
    return new AbstractRenderer()
    {
      @Override
        public void renderTo(final Writer jamonWriter) throws IOException
      {
        ConfigHistoryDiffTableSection.this.render(jamonWriter, 
            validations,
            resource,
            validationsToOldConfigValues,
            validationsToNewConfigValues,
            configWidgetManager);
      }
    };
  }

  // Renders and then flushes, for output written straight to its destination.
  public void render(final Writer jamonWriter,
      final Collection<Validation> validations,
      final String resource,
      final Map<Validation,String> validationsToOldConfigValues,
      final Map<Validation,String> validationsToNewConfigValues,
      final ConfigWidgetManager configWidgetManager) throws IOException
  {
    renderNoFlush(jamonWriter,
        validations,
        resource,
        validationsToOldConfigValues,
        validationsToNewConfigValues,
        configWidgetManager);
    jamonWriter.flush();
  }

  // Writes without flushing, so the section can sit inside a larger table. All five setters must
  // run before constructImpl, because the implementation is built from the holder as it stands at
  // that point. reset afterwards gives the next call a fresh holder.
  public void renderNoFlush(final Writer jamonWriter,
      final Collection<Validation> validations,
      final String resource,
      final Map<Validation,String> validationsToOldConfigValues,
      final Map<Validation,String> validationsToNewConfigValues,
      final ConfigWidgetManager configWidgetManager) throws IOException
  {
    ImplData implData = getImplData();
    implData.setValidations(validations);
    implData.setResource(resource);
    implData.setValidationsToOldConfigValues(validationsToOldConfigValues);
    implData.setValidationsToNewConfigValues(validationsToNewConfigValues);
    implData.setConfigWidgetManager(configWidgetManager);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
