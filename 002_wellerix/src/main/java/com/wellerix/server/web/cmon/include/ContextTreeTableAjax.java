/*
 * Jamon template proxy for the AJAX tree-table include. render and renderNoFlush take the time
 * range, query model, table id, context kind and service id, and store them in the shared ImplData
 * holder. They then ask the TemplateManager to build the matching implementation and write the
 * markup through it. makeRenderer captures the same arguments and defers that call until a Writer
 * is supplied. ImplData is the only state passed from proxy to implementation, so every argument
 * must be set before the implementation is constructed, because its constructor copies the values
 * out.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmon.ContextQueryModel;
import com.wellerix.server.web.common.TimeRange;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The five required arguments are listed here in the same order render and makeRenderer accept
 * them.
 */
@Template(
    // CHECKSTYLE:OFF
        signature = "EB42A2F3BAA37E06B09F7627869C7B4D"
        ,
        requiredArguments = 
            {
@Argument(name = "timeRange", type = "TimeRange"),
@Argument(name = "queryModel", type = "ContextQueryModel"),
@Argument(name = "tableId", type = "String"),
@Argument(name = "contextEnum", type = "MetricContextEnum"),
@Argument(name = "serviceId", type = "long")
}
    // CHECKSTYLE:ON
)
public class ContextTreeTableAjax
    extends AbstractTemplateProxy
{
    // CHECKSTYLE:OFF
    public static class ImplData extends AbstractTemplateProxy.ImplData {
        /**
         * One field per required argument: renderNoFlush below fills them all, and
         * ContextTreeTableAjaxImpl reads each once in its constructor.
         */
        private TimeRange m_timeRange;
        public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
        public TimeRange getTimeRange() { return m_timeRange; }

        private ContextQueryModel m_queryModel;
        public void setQueryModel(ContextQueryModel p_queryModel) { m_queryModel = p_queryModel; }
        public ContextQueryModel getQueryModel() { return m_queryModel; }

        private String m_tableId;
        public void setTableId(String p_tableId) { m_tableId = p_tableId; }
        public String getTableId() { return m_tableId; }

        private CMONSchema.MetricContextEnum m_contextEnum;
        public void setContextEnum(CMONSchema.MetricContextEnum p_contextEnum) { m_contextEnum = p_contextEnum; }
        public CMONSchema.MetricContextEnum getContextEnum() { return m_contextEnum; }

        private long m_serviceId;
        public void setServiceId(long p_serviceId) { m_serviceId = p_serviceId; }
        public long getServiceId() { return m_serviceId; }

    }
    // CHECKSTYLE:ON

    public interface Intf
        extends AbstractTemplateProxy.Intf
    {

        /**
         * The proxy casts whatever the manager builds to this interface, so any implementation it
         * constructs must implement it.
         */
        void renderNoFlush(final Writer jamonWriter)
            throws IOException;

    }
    @Override
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
        // Supplying this subclass is what lets getImplData below cast without failing.
        return new ImplData();
    }

    @Override
    public ImplData getImplData() {
        return (ImplData) super.getImplData();
    }

    @Override
    public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
        try {
            // Reflective construction requires a public constructor taking exactly
            // (TemplateManager, ImplData); runtime exceptions are rethrown unchanged, and checked
            // ones such as a missing constructor are wrapped in a RuntimeException.
            return (AbstractTemplateImpl) p_class.getConstructor(new Class[] {org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] {getTemplateManager(), getImplData() });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected AbstractTemplateImpl constructImpl() {
        // Default path: builds ContextTreeTableAjaxImpl directly, with the current ImplData,
        // without reflection.
        return new ContextTreeTableAjaxImpl(getTemplateManager(), getImplData());
    }

    public ContextTreeTableAjax(TemplateManager p_manager) {
        super(p_manager);
    }

    protected ContextTreeTableAjax(String p_path) {
        super(p_path);
    }

    public ContextTreeTableAjax() {
        // The no-argument form identifies the template by its resource path.
        super("/com/wellerix/server/web/cmon/include/ContextTreeTableAjax");
    }

    public Renderer makeRenderer(
        final TimeRange timeRange,
        final ContextQueryModel queryModel,
        final String tableId,
        final CMONSchema.MetricContextEnum contextEnum,
        final long serviceId
)
    {
        // Nothing is rendered here: the anonymous renderer only keeps the arguments until renderTo
        // is called with a writer.
        return new AbstractRenderer() {
            @Override
            public void renderTo(final Writer jamonWriter)
                throws IOException
            {
                ContextTreeTableAjax.this
                    .render(jamonWriter, timeRange, queryModel, tableId, contextEnum, serviceId);
            }
        };
    }

    public void render(final Writer jamonWriter, TimeRange timeRange, ContextQueryModel queryModel, String tableId, CMONSchema.MetricContextEnum contextEnum, long serviceId)
        throws IOException
    {
        renderNoFlush(jamonWriter, timeRange, queryModel, tableId, contextEnum, serviceId);
        // Unlike renderNoFlush, this variant flushes the writer once the whole fragment is
        // written.
        jamonWriter.flush();
    }

    public void renderNoFlush(final Writer jamonWriter, TimeRange timeRange, ContextQueryModel queryModel, String tableId, CMONSchema.MetricContextEnum contextEnum, long serviceId)
        throws IOException
    {
        ImplData __jamon_implData = getImplData();
        __jamon_implData.setTimeRange(timeRange);
        __jamon_implData.setQueryModel(queryModel);
        __jamon_implData.setTableId(tableId);
        __jamon_implData.setContextEnum(contextEnum);
        __jamon_implData.setServiceId(serviceId);
        // Construction must come after the setters above, because the implementation copies the
        // ImplData values when it is built.
        Intf __jamon_instance = (Intf) getTemplateManager().constructImpl(this);
        __jamon_instance.renderNoFlush(jamonWriter);
        // Reset runs only after the implementation has finished writing; if writing throws an
        // IOException, this line is not reached.
        reset();
    }
}
