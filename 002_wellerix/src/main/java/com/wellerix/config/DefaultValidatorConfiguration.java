package com.wellerix.config;

import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.common.Parser;
import com.wellerix.csd.components.JsonMdlParser;
import com.wellerix.csd.components.JsonSdlObjectMapper;
import com.wellerix.csd.components.JsonSdlParser;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.csd.validation.MdlValidator;
import com.wellerix.csd.validation.SdlValidator;
import com.wellerix.csd.validation.TemplateMessageInterpolator;
import com.wellerix.validation.DescriptorValidator;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.validation.MessageInterpolator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The parsers and validators of the descriptor languages: the service descriptor (SDL) and the
 * monitoring definitions (MDL) of a CSD.
 */
@Configuration
public class DefaultValidatorConfiguration {

  /**
   * The service types of the server's own handlers, which no CSD may define again.
   */
  private static final Set<String> BUILT_IN_SERVICE_TYPES = ImmutableSet.of(
      "ADLS_CONNECTOR", "AUTH", "AWS_S3", "CORE_SETTINGS", "DATA_CONTEXT_CONNECTOR", "FLUME",
      "HBASE", "HDFS", "HIVE", "HIVE_EXEC", "HIVE_LLAP", "HIVE_ON_TEZ", "HUE", "IMPALA",
      "KS_INDEXER", "MAPREDUCE", "MGMT", "OOZIE", "SENTRY", "SOLR", "SQOOP", "YARN", "ZOOKEEPER");

  /**
   * The role types of the server's own handlers, which no CSD may define again.
   */
  private static final Set<String> BUILT_IN_ROLE_TYPES = ImmutableSet.of(
      "ACTIVITYMONITOR", "AGENT", "ALERTPUBLISHER", "AUTHSERVER", "AUTH_LOAD_BALANCER", "BALANCER",
      "CATALOGSERVER", "DATANODE", "EVENTSERVER", "FAILOVERCONTROLLER", "GATEWAY",
      "HBASERESTSERVER", "HBASETHRIFTSERVER", "HBASE_INDEXER", "HIVEMETASTORE", "HIVESERVER2",
      "HOSTMONITOR", "HTTPFS", "HUE_LOAD_BALANCER", "HUE_SERVER", "IMPALAD", "JOBHISTORY",
      "JOBTRACKER", "JOURNALNODE", "KT_RENEWER", "LLAMA", "LLAPPROXY", "MASTER", "NAMENODE",
      "NAVIGATOR", "NAVIGATORMETASERVER", "NFSGATEWAY", "NODEMANAGER", "OOZIE_SERVER",
      "REGIONSERVER", "REPORTSMANAGER", "RESOURCEMANAGER", "SECONDARYNAMENODE", "SENTRY_SERVER",
      "SERVER", "SERVICEMONITOR", "SOLR_SERVER", "SQOOP_SERVER", "STATESTORE",
      "STORAGEOPERATIONS", "TASKTRACKER", "TELEMETRYPUBLISHER", "WEBHCAT");

  private final JsonSdlObjectMapper mapper = new JsonSdlObjectMapper();

  public Set<String> builtInServiceTypes() {
    return BUILT_IN_SERVICE_TYPES;
  }

  public Set<String> builtInRoleTypes() {
    return BUILT_IN_ROLE_TYPES;
  }

  /**
   * @return the names of the monitoring's own entity attributes that CSDs may use; CSDs may not
   *         define attributes of these names
   */
  public Set<String> builtInMetricEntityAttributes() {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (TimeSeriesAttribute attribute : TimeSeriesAttribute.getAllAttributes()) {
      if (attribute.isBuiltIn() && !attribute.isHidden()) {
        builder.add(attribute.toString());
      }
    }
    return builder.build();
  }

  /**
   * Resolves message keys through the validation message bundle.
   */
  public MessageInterpolator templateMessageInterpolator() {
    return new TemplateMessageInterpolator();
  }

  /**
   * The interpolator of the validators' messages; a subclass may put another in front of the
   * template interpolator.
   */
  public MessageInterpolator messageInterpolator() {
    return templateMessageInterpolator();
  }

  @Bean
  public Parser<ServiceDescriptor> sdlParser() {
    return new JsonSdlParser(mapper);
  }

  @Bean
  public Parser<ServiceMonitoringDefinitionsDescriptor> mdlParser() {
    return new JsonMdlParser(mapper);
  }

  @Bean
  public DescriptorValidator<ServiceDescriptor> serviceDescriptorValidator() {
    return new SdlValidator(messageInterpolator(), builtInServiceTypes(), builtInRoleTypes());
  }

  @Bean
  public DescriptorValidator<ServiceMonitoringDefinitionsDescriptor>
      serviceMonitoringDefinitionsDescriptorValidator() {
    return new MdlValidator(messageInterpolator(), this::builtInMetricEntityAttributes);
  }
}
