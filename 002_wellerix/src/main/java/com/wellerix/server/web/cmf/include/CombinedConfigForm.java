/*
 * Renders the combined configuration form as a Jamon template that extends the ConfigFormBase
 * layout and fills its child slot with one table of service-wide and per-role-type settings. A
 * caller can render at once through render or renderNoFlush, or take a Renderer from makeRenderer
 * to render later. A parent layout template uses makeParentRenderer instead. Each path stores its
 * arguments in the shared ImplData holder, asks the template manager to build
 * CombinedConfigFormImpl around that holder, writes the output, then calls reset, so calls on one
 * proxy must not overlap.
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
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation records the argument contract. Six required arguments are fixed in every render
 * signature, and four optional ones get their defaults through
 * ConfigFormBaseImpl.__jamon_setOptionalArguments. It also lists the parent-template methods made
 * available here, two of which take extra set arguments. inheritanceDepth 1 marks one parent
 * template above this one.
 */
@Template(signature = "8BE3A8E922511CDBBCE4C7F45AB48248", inheritanceDepth = 1, requiredArguments = {
    @Argument(name = "message", type = "String"),
    @Argument(name = "action", type = "String"),
    @Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
    @Argument(name = "filterParamContext", type = "ParamSpec.ParamContext"),
    @Argument(name = "allValidations", type = "ValidationCollection"),
    @Argument(name = "roleTypeValidationCollectionMap", type = "Map<String,ValidationCollection>")}, optionalArguments = {
    @Argument(name = "searchQuery", type = "String"),
    @Argument(name = "service", type = "DbService"),
    @Argument(name = "groupKey", type = "String"),
    @Argument(name = "groupParent", type = "String")}, methods = {@Method(name = "renderConfigToolbar"),
    @Method(name = "renderSearch"),
    @Method(name = "renderConfigHistoryButton"),
    @Method(name = "renderSaveButton"),
    @Method(name = "renderSaveWithNotes"),
    @Method(name = "renderNavBar", requiredArguments = {
        @Argument(name = "visibleContexts", type = "Set<ParamSpec.ParamContext>")}),
    @Method(name = "renderCategoryFilter", requiredArguments = {
        @Argument(name = "initialShowState", type = "boolean"),
        @Argument(name = "visibleContexts", type = "Set<ParamSpec.ParamContext>")}),
    @Method(name = "renderTreeContainer")})
public class CombinedConfigForm extends ConfigFormBase
{

  // Binds the proxy to a given template manager, which later constructs the implementation.
  public CombinedConfigForm(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected CombinedConfigForm(String p_path)
  {
    super(p_path);
  }

  // Lets the template manager be chosen from this template's own path.
  public CombinedConfigForm()
  {
    super("/com/wellerix/server/web/cmf/include/CombinedConfigForm");
  }

  // Argument holder for one render. It adds only the role-type map; the setters for message,
  // action, widget manager, filter context and all-validations come from ConfigFormBase.ImplData.
  public static class ImplData extends ConfigFormBase.ImplData
  {
    /**
     * Maps each role type name to the validations for that role; CombinedConfigTableImpl emits one
     * heading and row block per entry.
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

  };

  // Contract the implementation fulfils. renderNoFlush takes only the writer because every
  // argument was already read from ImplData at construction.
  public interface Intf extends ConfigFormBase.Intf
  {
    void renderNoFlush(final Writer jamonWriter) throws IOException;
  };

  // Supplies the subclass holder so the cast in getImplData below always succeeds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
    public CombinedConfigForm.ImplData getImplData()
  {
    return (CombinedConfigForm.ImplData) super.getImplData();
  }

  // Builds a manager-chosen implementation class by reflection. The class must declare a public
  // constructor taking (TemplateManager, CombinedConfigForm.ImplData), as CombinedConfigFormImpl
  // does. Unchecked exceptions pass through unchanged, and checked reflection failures such as a
  // missing constructor are wrapped in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          CombinedConfigForm.ImplData.class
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

  // Direct path that builds CombinedConfigFormImpl without reflection, using the current holder.
  protected AbstractTemplateImpl constructImpl() {
    return new CombinedConfigFormImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments in a Renderer so output can be written later; renderTo goes through
  // render, so the writer is flushed at the end.
  public Renderer makeRenderer(final String message,
      final String action,
      final ConfigWidgetManager configWidgetManager,
      final ParamSpec.ParamContext filterParamContext,
      final ValidationCollection allValidations,
      final Map<String, ValidationCollection> roleTypeValidationCollectionMap)
  {
    return new AbstractRenderer()
    {
      @Override
        public void renderTo(final Writer jamonWriter) throws IOException
      {
        CombinedConfigForm.this.render(jamonWriter, 
            message,
            action,
            configWidgetManager,
            filterParamContext,
            allValidations,
            roleTypeValidationCollectionMap);
      }
    };
  }

  // Renders and then flushes, for callers writing straight to the final output.
  public void render(final Writer jamonWriter,
      final String message,
      final String action,
      final ConfigWidgetManager configWidgetManager,
      final ParamSpec.ParamContext filterParamContext,
      final ValidationCollection allValidations,
      final Map<String, ValidationCollection> roleTypeValidationCollectionMap) throws IOException
  {
    renderNoFlush(jamonWriter,
        message,
        action,
        configWidgetManager,
        filterParamContext,
        allValidations,
        roleTypeValidationCollectionMap);
    jamonWriter.flush();
  }

  // Leaves flushing to the caller, so the form can be embedded in a larger page. All setters must
  // run before constructImpl, because the implementation copies the values into final fields in
  // its constructor. reset afterwards replaces the holder, so one call's arguments do not leak
  // into the next.
  public void renderNoFlush(final Writer jamonWriter,
      final String message,
      final String action,
      final ConfigWidgetManager configWidgetManager,
      final ParamSpec.ParamContext filterParamContext,
      final ValidationCollection allValidations,
      final Map<String, ValidationCollection> roleTypeValidationCollectionMap) throws IOException
  {
    ImplData implData = getImplData();
    implData.setMessage(message);
    implData.setAction(action);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setFilterParamContext(filterParamContext);
    implData.setAllValidations(allValidations);
    implData.setRoleTypeValidationCollectionMap(roleTypeValidationCollectionMap);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Used when a parent layout wraps this form. The role-type map is fixed now, while the parent
  // supplies message, action, widget manager, filter context and validations each time it calls
  // renderChild.
  public ParentRenderer makeParentRenderer(final Map<String, ValidationCollection> roleTypeValidationCollectionMap)
  {
    return new ParentRenderer() {
      protected void renderChild(
          final Writer jamonWriter,
          final String message,
          final String action,
          final ConfigWidgetManager configWidgetManager,
          final ParamSpec.ParamContext filterParamContext,
          final ValidationCollection allValidations) throws IOException
      {
        CombinedConfigForm.this.renderNoFlush(jamonWriter, 
            message,
            action,
            configWidgetManager,
            filterParamContext,
            allValidations,
            roleTypeValidationCollectionMap);
      }
    };
  }

}
