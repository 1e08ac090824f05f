/*
 * Renders the configuration settings table as a Jamon template extending ConfigTableBase, with a
 * service-wide section followed by one section per role type. CombinedConfigFormImpl calls it
 * through renderNoFlush; render adds a flush, makeRenderer defers output, and makeParentRenderer
 * lets a parent layout trigger the same rendering. Each path copies its four arguments into the
 * shared ImplData, has the template manager build CombinedConfigTableImpl from it, writes, then
 * resets, so overlapping calls on one proxy would mix arguments.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * All four arguments are required, and no optional arguments or template methods are declared.
 * inheritanceDepth 1 marks ConfigTableBase as the single parent template.
 */
@Template(signature = "8F820276497B5A2D4CA565528D02D4E0", inheritanceDepth = 1, requiredArguments = {
    @Argument(name = "serviceValidationCollection", type = "ValidationCollection"),
    @Argument(name = "roleTypeValidationCollectionMap", type = "Map<String,ValidationCollection>"),
    @Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
    @Argument(name = "filterParamContext", type = "ParamSpec.ParamContext")})
public class CombinedConfigTable extends ConfigTableBase
{

  public CombinedConfigTable(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected CombinedConfigTable(String p_path)
  {
    super(p_path);
  }

  // Lets the template manager be chosen from this template's own path.
  public CombinedConfigTable()
  {
    super("/com/wellerix/server/web/cmf/include/CombinedConfigTable");
  }

  // Per-render argument holder. The implementation reads each field once in its constructor, so
  // values set after construction are not seen.
  public static class ImplData extends ConfigTableBase.ImplData
  {
    /**
     * Drives the service-wide section; its rows are emitted only when it has validations matching
     * the filter context.
     */
    private ValidationCollection m_serviceValidationCollection;

    public void setServiceValidationCollection(ValidationCollection p_serviceValidationCollection)
    {
      m_serviceValidationCollection = p_serviceValidationCollection;
    }

    public ValidationCollection getServiceValidationCollection()
    {
      return m_serviceValidationCollection;
    }

    /**
     * Maps role type to validations; the iteration order of this map sets the order of the role
     * sections.
     */
    private Map<String, ValidationCollection> m_roleTypeValidationCollectionMap;

    public void setRoleTypeValidationCollectionMap(Map<String, ValidationCollection> p_roleTypeValidationCollectionMap)
    {
      m_roleTypeValidationCollectionMap = p_roleTypeValidationCollectionMap;
    }

    public Map<String, ValidationCollection> getRoleTypeValidationCollectionMap()
    {
      return m_roleTypeValidationCollectionMap;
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

    /**
     * Passed to getParamValidations and to each ConfigTableRows, limiting which settings appear.
     */
    private ParamSpec.ParamContext m_filterParamContext;

    public void setFilterParamContext(ParamSpec.ParamContext p_filterParamContext)
    {
      m_filterParamContext = p_filterParamContext;
    }

    public ParamSpec.ParamContext getFilterParamContext()
    {
      return m_filterParamContext;
    }

  };

  // Contract for the implementation; the writer is its only argument because everything else
  // travels in ImplData.
  public interface Intf extends ConfigTableBase.Intf
  {
    void renderNoFlush(final Writer jamonWriter) throws IOException;
  };

  // Returns the subclass holder so the cast in getImplData holds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
    public CombinedConfigTable.ImplData getImplData()
  {
    return (CombinedConfigTable.ImplData) super.getImplData();
  }

  // Reflectively builds the manager-chosen implementation class, which must have a public
  // (TemplateManager, CombinedConfigTable.ImplData) constructor. Runtime exceptions propagate
  // unchanged, and checked reflection errors are wrapped in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          CombinedConfigTable.ImplData.class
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

  // Builds CombinedConfigTableImpl directly from the current holder.
  protected AbstractTemplateImpl constructImpl() {
    return new CombinedConfigTableImpl(getTemplateManager(), getImplData());
  }

  // Deferred rendering: the Renderer holds the four arguments and calls render, which flushes when
  // done.
  public Renderer makeRenderer(final ValidationCollection serviceValidationCollection,
      final Map<String, ValidationCollection> roleTypeValidationCollectionMap,
      final ConfigWidgetManager configWidgetManager,
      final ParamSpec.ParamContext filterParamContext)
  {
    return new AbstractRenderer()
    {
      @Override
        public void renderTo(final Writer jamonWriter) throws IOException
      {
        CombinedConfigTable.this.render(jamonWriter, 
            serviceValidationCollection,
            roleTypeValidationCollectionMap,
            configWidgetManager,
            filterParamContext);
      }
    };
  }

  // Full render followed by a flush of the writer.
  public void render(final Writer jamonWriter,
      final ValidationCollection serviceValidationCollection,
      final Map<String, ValidationCollection> roleTypeValidationCollectionMap,
      final ConfigWidgetManager configWidgetManager,
      final ParamSpec.ParamContext filterParamContext) throws IOException
  {
    renderNoFlush(jamonWriter,
        serviceValidationCollection,
        roleTypeValidationCollectionMap,
        configWidgetManager,
        filterParamContext);
    jamonWriter.flush();
  }

  // CombinedConfigFormImpl uses this so the table writes into the form's output without flushing.
  // The setters must precede constructImpl, and reset then drops the holder before the next call.
  public void renderNoFlush(final Writer jamonWriter,
      final ValidationCollection serviceValidationCollection,
      final Map<String, ValidationCollection> roleTypeValidationCollectionMap,
      final ConfigWidgetManager configWidgetManager,
      final ParamSpec.ParamContext filterParamContext) throws IOException
  {
    ImplData implData = getImplData();
    implData.setServiceValidationCollection(serviceValidationCollection);
    implData.setRoleTypeValidationCollectionMap(roleTypeValidationCollectionMap);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setFilterParamContext(filterParamContext);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Unlike the form's version, the parent supplies only the writer here, so all four arguments are
  // fixed when the renderer is made.
  public ParentRenderer makeParentRenderer(final ValidationCollection serviceValidationCollection,
      final Map<String, ValidationCollection> roleTypeValidationCollectionMap,
      final ConfigWidgetManager configWidgetManager,
      final ParamSpec.ParamContext filterParamContext)
  {
    return new ParentRenderer() {
      protected void renderChild(
          final Writer jamonWriter) throws IOException
      {
        CombinedConfigTable.this.renderNoFlush(jamonWriter, 
            serviceValidationCollection,
            roleTypeValidationCollectionMap,
            configWidgetManager,
            filterParamContext);
      }
    };
  }

}
