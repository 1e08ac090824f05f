/*
 * Holds the arguments for an abstract Jamon template level between ServicesBase and a concrete
 * child page. It takes four required arguments (a role, a list of type strings, a time-control
 * model and a search-on-load flag) and four optional arguments of its own. Optional setters on the
 * proxy write into ImplData and mark the value as explicitly set, so the implementation can later
 * fill in defaults for the rest. ParentRenderer lets a child template send optional settings to
 * this proxy and pass the required values down to renderChild.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The first four optional arguments are inherited from the parent level, which ParentRenderer
 * shows by calling their setters on the enclosing proxy without this class declaring them. The
 * title and bodyclass methods are listed for subclasses to supply.
 */
@Template(signature = "7AAB254DC03C0C8EE5F0A68A8C52D375", inheritanceDepth = 3, requiredArguments = {
        @Argument(name = "role", type = "DbRole"),
        @Argument(name = "types", type = "List<String>"),
        @Argument(name = "timeControlModel", type = "TimeControlModel"),
        @Argument(name = "eventsWidgetSearchOnLoad", type = "boolean")}, optionalArguments = {
        @Argument(name = "autoOverFlowSelector", type = "String"),
        @Argument(name = "useAutoOverFlow", type = "boolean"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "selectedAppTab", type = "String"),
        @Argument(name = "selectedPathType", type = "CmfPath.Type"),
        @Argument(name = "breadcrumbs", type = "List<Link>"),
        @Argument(name = "minUpdateIntervalInMS", type = "int"),
        @Argument(name = "showLogsAndEvents", type = "boolean")}, methods = {
        @Method(name = "title"), @Method(name = "bodyclass")}) public abstract class
        RoleInstanceTCBase extends ServicesBase {
    public RoleInstanceTCBase(TemplateManager p_manager) {
        super(p_manager);
    }

    protected RoleInstanceTCBase(String p_path) {
        super(p_path);
    }

    // Carries argument values from the proxy to the implementation. Required values have plain
    // setters, while each optional value is paired with an __IsNotDefault flag that tells
    // "explicitly set" apart from "never set".
    public static class ImplData extends ServicesBase.ImplData {
        private DbRole m_role;

        public void setRole(DbRole role) {
            m_role = role;
        }

        public DbRole getRole() {
            return m_role;
        }

        private List<String> m_types;

        public void setTypes(List<String> types) {
            m_types = types;
        }

        public List<String> getTypes() {
            return m_types;
        }

        private TimeControlModel m_timeControlModel;

        public void setTimeControlModel(TimeControlModel timeControlModel) {
            m_timeControlModel = timeControlModel;
        }

        public TimeControlModel getTimeControlModel() {
            return m_timeControlModel;
        }

        private boolean m_eventsWidgetSearchOnLoad;

        public void setEventsWidgetSearchOnLoad(boolean eventsWidgetSearchOnLoad) {
            m_eventsWidgetSearchOnLoad = eventsWidgetSearchOnLoad;
        }

        public boolean getEventsWidgetSearchOnLoad() {
            return m_eventsWidgetSearchOnLoad;
        }

        private CmfPath.Type m_selectedPathType;

        /**
         * This flag turns true on any setSelectedPathType call, including one that passes null,
         * and nothing here clears it. The implementation supplies its default only while the flag
         * is false.
         */
        private boolean m_selectedPathType__IsNotDefault;

        public void setSelectedPathType(CmfPath.Type selectedPathType) {
            m_selectedPathType = selectedPathType;
            m_selectedPathType__IsNotDefault = true;
        }

        public CmfPath.Type getSelectedPathType() {
            return m_selectedPathType;
        }

        public boolean getSelectedPathType__IsNotDefault() {
            return m_selectedPathType__IsNotDefault;
        }

        private List<Link> m_breadcrumbs;

        /**
         * The flag is true even after setBreadcrumbs(null), so an explicit null counts as set and
         * is not replaced by a default.
         */
        private boolean m_breadcrumbs__IsNotDefault;

        public void setBreadcrumbs(List<Link> breadcrumbs) {
            m_breadcrumbs = breadcrumbs;
            m_breadcrumbs__IsNotDefault = true;
        }

        public List<Link> getBreadcrumbs() {
            return m_breadcrumbs;
        }

        public boolean getBreadcrumbs__IsNotDefault() {
            return m_breadcrumbs__IsNotDefault;
        }

        /**
         * Zero is both the field's initial value and a legal setting. Only the flag shows whether
         * a caller chose 0 (kept) or never called the setter (then replaced by the
         * implementation's default).
         */
        private int m_minUpdateIntervalInMS;

        private boolean m_minUpdateIntervalInMS__IsNotDefault;

        public void setMinUpdateIntervalInMS(int minUpdateIntervalInMS) {
            m_minUpdateIntervalInMS = minUpdateIntervalInMS;
            m_minUpdateIntervalInMS__IsNotDefault = true;
        }

        public int getMinUpdateIntervalInMS() {
            return m_minUpdateIntervalInMS;
        }

        public boolean getMinUpdateIntervalInMS__IsNotDefault() {
            return m_minUpdateIntervalInMS__IsNotDefault;
        }

        private boolean m_showLogsAndEvents;

        /**
         * Without this flag, an explicit false could not be told apart from the uninitialised
         * false, and the implementation would replace it with its default of true.
         */
        private boolean m_showLogsAndEvents__IsNotDefault;

        public void setShowLogsAndEvents(boolean showLogsAndEvents) {
            m_showLogsAndEvents = showLogsAndEvents;
            m_showLogsAndEvents__IsNotDefault = true;
        }

        public boolean getShowLogsAndEvents() {
            return m_showLogsAndEvents;
        }

        public boolean getShowLogsAndEvents__IsNotDefault() {
            return m_showLogsAndEvents__IsNotDefault;
        }
    }

    // The cast succeeds only if the stored ImplData object is this class or a subclass of it. A
    // proxy whose makeImplData builds some other type would cause a ClassCastException here.
    @Override public RoleInstanceTCBase.ImplData getImplData() {
        return (RoleInstanceTCBase.ImplData) super.getImplData();
    }

    protected CmfPath.Type selectedPathType;

    // The value goes into ImplData, not into the protected field declared above. Returning this
    // lets optional setters be chained before a render call.
    public final RoleInstanceTCBase setSelectedPathType(CmfPath.Type p_selectedPathType) {
        getImplData().setSelectedPathType(p_selectedPathType);
        return this;
    }

    protected List<Link> breadcrumbs;

    public final RoleInstanceTCBase setBreadcrumbs(List<Link> p_breadcrumbs) {
        getImplData().setBreadcrumbs(p_breadcrumbs);
        return this;
    }

    protected int minUpdateIntervalInMS;

    public final RoleInstanceTCBase setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS) {
        getImplData().setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
        return this;
    }

    protected boolean showLogsAndEvents;

    public final RoleInstanceTCBase setShowLogsAndEvents(boolean p_showLogsAndEvents) {
        getImplData().setShowLogsAndEvents(p_showLogsAndEvents);
        return this;
    }

    public interface Intf extends ServicesBase.Intf {
    }

    // Child templates subclass this to reach this level. Each setter forwards to the enclosing
    // proxy instance, so it changes the same ImplData as calling the proxy's own setter directly.
    public abstract class ParentRenderer {
        protected ParentRenderer() {
        }

        public final RoleInstanceTCBase.ParentRenderer setAutoOverFlowSelector(
                String p_autoOverFlowSelector) {
            RoleInstanceTCBase.this.setAutoOverFlowSelector(p_autoOverFlowSelector);
            return this;
        }

        public final RoleInstanceTCBase.ParentRenderer setUseAutoOverFlow(
                boolean p_useAutoOverFlow) {
            RoleInstanceTCBase.this.setUseAutoOverFlow(p_useAutoOverFlow);
            return this;
        }

        public final RoleInstanceTCBase.ParentRenderer setLoggedIn(boolean p_loggedIn) {
            RoleInstanceTCBase.this.setLoggedIn(p_loggedIn);
            return this;
        }

        public final RoleInstanceTCBase.ParentRenderer setSelectedAppTab(
                String p_selectedAppTab) {
            RoleInstanceTCBase.this.setSelectedAppTab(p_selectedAppTab);
            return this;
        }

        public final RoleInstanceTCBase.ParentRenderer setSelectedPathType(
                CmfPath.Type p_selectedPathType) {
            RoleInstanceTCBase.this.setSelectedPathType(p_selectedPathType);
            return this;
        }

        public final RoleInstanceTCBase.ParentRenderer setBreadcrumbs(
                List<Link> p_breadcrumbs) {
            RoleInstanceTCBase.this.setBreadcrumbs(p_breadcrumbs);
            return this;
        }

        public final RoleInstanceTCBase.ParentRenderer setMinUpdateIntervalInMS(
                int p_minUpdateIntervalInMS) {
            RoleInstanceTCBase.this.setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
            return this;
        }

        public final RoleInstanceTCBase.ParentRenderer setShowLogsAndEvents(
                boolean p_showLogsAndEvents) {
            RoleInstanceTCBase.this.setShowLogsAndEvents(p_showLogsAndEvents);
            return this;
        }

        /**
         * The required values are captured as final locals in an anonymous
         * ServicesBase.ParentRenderer. The level above can then render this level without knowing
         * its argument list; its renderChild passes the captured values on to the abstract
         * renderChild below.
         */
        public ServicesBase.ParentRenderer makeParentRenderer(final DbRole role,
                final List<String> types, final TimeControlModel timeControlModel,
                final boolean eventsWidgetSearchOnLoad) {
            return new ServicesBase.ParentRenderer() {
                @Override protected void renderChild(Writer jamonWriter) throws IOException {
                    RoleInstanceTCBase.ParentRenderer.this
                            .renderChild(jamonWriter, role, types, timeControlModel,
                                    eventsWidgetSearchOnLoad);
                }
            };
        }

        /**
         * Implemented by the concrete child template. It receives the captured required values
         * together with the writer the outer layout is rendering into.
         */
        protected abstract void renderChild(Writer jamonWriter, DbRole role,
                List<String> types, TimeControlModel timeControlModel,
                boolean eventsWidgetSearchOnLoad) throws IOException;
    }
}
