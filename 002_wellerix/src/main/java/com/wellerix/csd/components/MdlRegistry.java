/*
 * Loads the built-in monitoring definitions from classpath resources, parses each as JSON into a
 * descriptor, validates it, and keeps only the ones that pass in an immutable list. On startup the
 * no-argument initialize runs against the fixed registry, while the overload accepts any
 * class-to-resource map. A resource that is missing, fails to parse or fails validation is logged
 * and skipped, so one bad file does not stop the rest from loading. getMonitoringDescriptors
 * returns whatever list the most recent initialize call built, and null before any call.
 */
package com.wellerix.csd.components;

import com.wellerix.cmon.firehose.Firehose;
import com.wellerix.cmon.firehose.Main;
import com.wellerix.config.DefaultValidatorConfiguration;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.validation.DescriptorValidator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Registry of built in MDLs.
 */
@Component
public class MdlRegistry {
    /**
     * Pairs a parsed descriptor with the resource path it came from, so callers can report which
     * file a definition was loaded from; both values are required and checkNotNull throws
     * NullPointerException on null.
     */
    public static class MdlResource {
        public final ServiceMonitoringDefinitionsDescriptor descriptor;
        public final String resource;
        public MdlResource(ServiceMonitoringDefinitionsDescriptor descriptor, String resource) {
            this.descriptor = Preconditions.checkNotNull(descriptor);
            this.resource = Preconditions.checkNotNull(resource);
        }
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(MdlRegistry.class);

    /**
     * Passing this empty map to initialize(Map) yields an empty descriptor list without touching
     * the classpath.
     */
    public static final ImmutableMap<Class<?>, String> NO_MDLS = ImmutableMap.of();

    public static final Class<?> MGMT_MDL_SOURCE = Main.class;
    public static final String MGMT_MDL_RESOURCE = "/mgmt.mdl";
    public static final Class<?> OOZIE_MDL_SOURCE = Firehose.class;
    public static final String OOZIE_MDL_RESOURCE = "/mdls/cdh5/oozie.mdl";

    /**
     * Each key is the class used to resolve its resource path. ImmutableMap.of keeps insertion
     * order, so the mgmt file is loaded and listed before the oozie file.
     */
    public static final ImmutableMap<Class<?>, String> MDL_REGISTRY =
            ImmutableMap.of(
                    MGMT_MDL_SOURCE, MGMT_MDL_RESOURCE,
                    OOZIE_MDL_SOURCE, OOZIE_MDL_RESOURCE);

    /**
     * Stays null until an initialize call completes, and each call replaces it wholesale rather
     * than appending.
     */
    private ImmutableList<MdlResource> bundles;

    @PostConstruct
    public void initialize() {
        initialize(MDL_REGISTRY);
    }

    public void initialize(Map<Class<?>, String> resources) {
        ImmutableList.Builder<MdlResource> builder = ImmutableList.builder();
        JsonMdlParser parser = new JsonMdlParser(new JsonSdlObjectMapper());
        // The validator is fetched by bean name from a fresh Spring context built from
        // DefaultValidatorConfiguration on every call.
        ApplicationContext ctx = new AnnotationConfigApplicationContext(DefaultValidatorConfiguration.class);
        DescriptorValidator<ServiceMonitoringDefinitionsDescriptor> validator = ctx.getBean("serviceMonitoringDefinitionsDescriptorValidator", DescriptorValidator.class);
        for (Map.Entry<Class<?>, String> entry : resources.entrySet()) {
            String resource = entry.getValue();
            InputStream resourceStream = null;
            try {
                // The leading slash in the registered paths makes the lookup start at the
                // classpath root rather than in the key class's package; a null result means the
                // resource was not found.
                resourceStream = entry.getKey().getResourceAsStream(resource);
                if (resourceStream == null) {
                    LOG.error("Resource " + resource + " not found.");
                    continue;
                }
                ServiceMonitoringDefinitionsDescriptor descriptor = parser.parse(IOUtils.toByteArray(resourceStream));
                Set<String> errors = validator.validate(descriptor);
                if (!errors.isEmpty()) {
                    LOG.error(String.format("%s has validation errors. It will not be loaded: %s", resource, Joiner.on("\n").join(errors)));
                    continue;
                }
                
                LOG.info("Loaded " + resource);
                builder.add(new MdlResource(descriptor, resource));
            } catch (Exception e) {
                LOG.error("Error loading " + resource, e);
            } finally {
                IOUtils.closeQuietly(resourceStream);
            }
        }
        // May be empty if every resource was skipped.
        this.bundles = builder.build();
    }

    public ImmutableList<MdlResource> getMonitoringDescriptors() {
        return bundles;
    }
}
