/*
 * Serializes chart descriptors into a pretty-printed JSON array string, in list order. Each
 * element is an object with a metric sub-object and a chart sub-object, written by
 * generateMetricJSON and generateChartJSON through one shared JsonGenerator. Output collects in a
 * CharArrayWriter and is read only after the generator is closed. Metric titles and descriptions
 * go through I18n; chart id and title are copied from the descriptor.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.chart.ChartDescriptor;
import com.wellerix.server.web.common.I18n;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class ChartDescriptorJSONGenerator {
  
    /**
     * Key names used in the output; ID and TITLE appear in both the metric and chart sub-objects.
     */
    static final class Fields {
      
     
        static final String METRIC             = "metric";
        static final String CHART              = "chart";
        static final String ID                 = "id";
        static final String CONTEXT            = "context";
        static final String NAME               = "name";
        static final String SELECTOR           = "selector";
        static final String DESC               = "desc";
        static final String TITLE              = "title";
        static final String DISCRETE           = "discrete";
        static final String DERIVATIVE         = "derivative";
        static final String UNITS              = "units";
        static final String SCALE              = "scale";
    }

   /**
    * An empty list yields an empty JSON array; a null list throws NullPointerException in the loop
    * before anything is returned.
    */
   public String generateJSON (final List<? extends ChartDescriptor> chartDescriptors) throws IOException {
        CharArrayWriter writer = new CharArrayWriter();
        JsonGenerator generator = new JsonFactory().createJsonGenerator(writer).useDefaultPrettyPrinter();
        
        generator.writeStartArray();
        for (ChartDescriptor descriptor : chartDescriptors) {
            generateChartDescriptorJSON(generator, descriptor);
        }
        generator.writeEndArray();
        // Closing flushes the generator's buffered output into the writer; without it, toString
        // could return incomplete JSON.
        generator.close();
        
        return writer.toString();
    }
    /**
     * Overridable so a subclass can add fields to each element, while the two helpers it calls are
     * final.
     */
    protected void generateChartDescriptorJSON(JsonGenerator generator, ChartDescriptor descriptor) throws IOException {
        generator.writeStartObject();
        generateMetricJSON(generator, descriptor);
        generateChartJSON(generator, descriptor);
        generator.writeEndObject();
    }
    
    protected final void generateMetricJSON(JsonGenerator generator, ChartDescriptor descriptor) throws IOException {
        MetricInfo metricInfo = descriptor.getMetricInfo();
        generator.writeFieldName(Fields.METRIC);
        generator.writeStartObject();
        generator.writeNumberField(Fields.ID, metricInfo.getId());
        // Derivative and context types are written as their toString text.
        generator.writeStringField(Fields.DERIVATIVE, descriptor.getDerivativeType().toString());
        generator.writeStringField(Fields.CONTEXT, descriptor.getContextType().toString());
        generator.writeStringField(Fields.NAME, metricInfo.getName());
        generator.writeStringField(Fields.DESC, I18n.t(metricInfo.getDescI18nDetails()));
        generator.writeStringField(Fields.TITLE, I18n.t(metricInfo.getNameI18NDetails()));
        generator.writeStringField(Fields.UNITS, descriptor.getUnits());
        // Scale is written as a string, not a number: a scale of 1 becomes "1.0".
        generator.writeStringField(Fields.SCALE, Double.toString(descriptor.getScale()));
        // The selector is always "AVERAGE", whatever the descriptor holds.
        generator.writeStringField(Fields.SELECTOR, "AVERAGE");
        generator.writeEndObject();
    }

    protected final void generateChartJSON(JsonGenerator generator, ChartDescriptor descriptor) throws IOException {
        generator.writeFieldName(Fields.CHART);
        generator.writeStartObject();
        generator.writeStringField(Fields.ID,  descriptor.getChartId());
        generator.writeStringField(Fields.TITLE, descriptor.getChartTitle());
        // Every chart is marked not discrete.
        generator.writeBooleanField(Fields.DISCRETE, false);
        generator.writeEndObject();
    }

}
