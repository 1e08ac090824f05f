/*
 * A concrete Jamon proxy for the role-instances page of a service, taking five required arguments
 * and only optional arguments inherited from ServicesBase. A render call stores the arguments in
 * ImplData and has the TemplateManager build the implementation (RoleInstancesImpl by default, or
 * a given class through constructImpl(Class)). It then renders the page and calls reset.
 * makeRenderer and makeParentRenderer wrap the same call, so the page can be rendered later or
 * embedded in the ServicesBase layout.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationCollection;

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
 * There are no __IsNotDefault flags at this level, because every argument declared here is
 * required.
 */
@Template(signature = "1E23FF12398EFA4CA4626AC964F00764", inheritanceDepth = 3, requiredArguments = {
        @Argument(name = "service", type = "DbService"),
        @Argument(name = "serviceHandler", type = "ServiceHandler"),
        @Argument(name = "roles", type = "RoleHealthAndState"),
        @Argument(name = "validations", type = "ValidationCollection"),
        @Argument(name = "userSettings", type = "Map<String,String>")}, optionalArguments = {
        @Argument(name = "autoOverFlowSelector", type = "String"),
        @Argument(name = "useAutoOverFlow", type = "boolean"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "selectedAppTab", type = "String")}, methods = {
        @Method(name = "title"), @Method(name = "bodyclass")}) public class RoleInstances
        extends ServicesBase {
    public RoleInstances(TemplateManager p_manager) {
        super(p_manager);
    }

    protected RoleInstances(String p_path) {
        super(p_path);
    }

    // Uses a fixed template path, which is the form a caller needs when it has no TemplateManager
    // at hand.
    public RoleInstances() {
        super("/com/wellerix/server/web/cmf/RoleInstances");
    }

    public static class ImplData extends ServicesBase.ImplData {
        private DbService m_service;

        public void setService(DbService service) {
            m_service = service;
        }

        public DbService getService() {
            return m_service;
        }

        private ServiceHandler m_serviceHandler;

        public void setServiceHandler(ServiceHandler serviceHandler) {
            m_serviceHandler = serviceHandler;
        }

        public ServiceHandler getServiceHandler() {
            return m_serviceHandler;
        }

        private RoleHealthAndState m_roles;

        public void setRoles(RoleHealthAndState roles) {
            m_roles = roles;
        }

        public RoleHealthAndState getRoles() {
            return m_roles;
        }

        private ValidationCollection m_validations;

        public void setValidations(ValidationCollection validations) {
            m_validations = validations;
        }

        public ValidationCollection getValidations() {
            return m_validations;
        }

        private Map<String,String> m_userSettings;

        public void setUserSettings(Map<String,String> userSettings) {
            m_userSettings = userSettings;
        }

        public Map<String,String> getUserSettings() {
            return m_userSettings;
        }
    }

    public interface Intf extends ServicesBase.Intf {
        void renderNoFlush(Writer jamonWriter) throws IOException;
    }

    // Ensures the ImplData this proxy creates is RoleInstances.ImplData, which the cast in
    // getImplData depends on.
    protected AbstractTemplateProxy.ImplData makeImplData() {
        return new RoleInstances.ImplData();
    }

    @Override public RoleInstances.ImplData getImplData() {
        return (RoleInstances.ImplData) super.getImplData();
    }

    // The given class needs a public constructor taking TemplateManager and
    // RoleInstances.ImplData. Runtime exceptions pass through unchanged; checked ones, such as a
    // missing constructor or an exception thrown inside it, are wrapped in RuntimeException so
    // callers need not declare them.
    public AbstractTemplateImpl constructImpl(
            Class<? extends AbstractTemplateImpl> p_class) {
        try {
            return (AbstractTemplateImpl) p_class
                    .getConstructor(TemplateManager.class, RoleInstances.ImplData.class)
                    .newInstance(getTemplateManager(), getImplData());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    protected AbstractTemplateImpl constructImpl() {
        return new RoleInstancesImpl(getTemplateManager(), getImplData());
    }

    // The arguments are captured now, but nothing is written until renderTo runs. renderTo goes
    // through render and so flushes the writer at the end.
    public Renderer makeRenderer(final DbService service,
            final ServiceHandler serviceHandler, final RoleHealthAndState roles,
            final ValidationCollection validations, final Map<String,String> userSettings) {
        return new AbstractRenderer() {
            @Override public void renderTo(Writer jamonWriter) throws IOException {
                RoleInstances.this
                        .render(jamonWriter, service, serviceHandler, roles, validations,
                                userSettings);
            }
        };
    }

    // Flushes only after the whole page has been written by renderNoFlush.
    public void render(Writer jamonWriter, DbService service,
            ServiceHandler serviceHandler, RoleHealthAndState roles,
            ValidationCollection validations, Map<String,String> userSettings)
            throws IOException {
        renderNoFlush(jamonWriter, service, serviceHandler, roles, validations, userSettings);
        jamonWriter.flush();
    }

    public void renderNoFlush(Writer jamonWriter, DbService service,
            ServiceHandler serviceHandler, RoleHealthAndState roles,
            ValidationCollection validations, Map<String,String> userSettings)
            throws IOException {
        // The arguments must be stored before constructImpl, because the implementation copies
        // them from this ImplData when it is built.
        RoleInstances.ImplData implData = getImplData();
        implData.setService(service);
        implData.setServiceHandler(serviceHandler);
        implData.setRoles(roles);
        implData.setValidations(validations);
        implData.setUserSettings(userSettings);
        RoleInstances.Intf instance = (RoleInstances.Intf) getTemplateManager()
                .constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        // reset runs only when rendering returns normally. If rendering throws, the stored
        // arguments remain on this proxy.
        reset();
    }

    // Unlike makeRenderer, this uses renderNoFlush, so the surrounding ServicesBase layout decides
    // when the writer is flushed.
    public ServicesBase.ParentRenderer makeParentRenderer(final DbService service,
            final ServiceHandler serviceHandler, final RoleHealthAndState roles,
            final ValidationCollection validations, final Map<String,String> userSettings) {
        return new ServicesBase.ParentRenderer() {
            @Override protected void renderChild(Writer jamonWriter) throws IOException {
                RoleInstances.this
                        .renderNoFlush(jamonWriter, service, serviceHandler, roles,
                                validations, userSettings);
            }
        };
    }
}
