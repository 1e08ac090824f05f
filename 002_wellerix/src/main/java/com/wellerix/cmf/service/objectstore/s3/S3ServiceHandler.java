/*
 * Defines the AWS S3 service type: a single-instance service with no roles whose work is done by
 * an object-store connector. TYPE builds a handler for a given release. The constructor picks a
 * description key by CDH version, registers a factory producing S3ObjectStoreConnector instances
 * bound to this handler, then initializes. Parameters come from S3Params merged with proposed
 * ones, and three validators cover Kerberos, the S3 Guard CDH check and the S3 Guard DB region.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.externalAccounts.S3GuardParams;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * The ServiceHandler for the S3 service.
 */
public class S3ServiceHandler extends AbstractServiceHandler {

    public static final String SERVICE_TYPE = "AWS_S3";
    /**
     * Earliest release for the service, taken from the lower bound of the object-store support
     * range. It is passed to TYPE.
     */
    public static final Release SINCE = ObjectStoreMetadata.OBJECT_STORE_SUPPORTED.lowerEndpoint();

    public static final String SERVICE_DESCRIPTION_KEY = "message.s3.desc";
    public static final String SERVICE_DESCRIPTION_KEY_CDH7 = "message.s3.cdh7.desc";

    protected S3ServiceHandler(ServiceDataProvider serviceDataProvider, Release serviceVersion) {
        // Releases below CDH 7.0.0 get the older description key, and 7.0.0 or later get the CDH7
        // one.
        super(serviceDataProvider, serviceVersion, SERVICE_TYPE, serviceVersion.lessThan(CdhReleases.CDH7_0_0) ? SERVICE_DESCRIPTION_KEY : SERVICE_DESCRIPTION_KEY_CDH7);
        // OBJECT_STORE_FACTORY is declared below, but instance field initializers run after the
        // super call and before the rest of the constructor body, so it is already set here.
        registerConnectorFactory(OBJECT_STORE_FACTORY);
        initialize();
    }

    /**
     * Each connector it creates receives this handler as its service handler, which is what lets
     * the connector's core-site evaluators run.
     */
    private final ServiceConnector.Factory<ObjectStoreConnector> OBJECT_STORE_FACTORY =
            new AbstractServiceConnector.Factory<ObjectStoreConnector>(ObjectStoreConnector.CONNECTOR_TYPE) {
                @Override
                public ObjectStoreConnector create(DbService service) {
                    return new S3ObjectStoreConnector(service, S3ServiceHandler.this);
                }
            };

    @Override
    public int getMaxInstanceCount() {
        // Only one instance of this service is allowed.
        return 1;
    }

    /**
     * Return the set of parameters for this service type.
     */
    @Override
    protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
        // Guava's Sets.union returns an unmodifiable view over both sets rather than a copy. A
        // spec present in both appears once.
        return Sets.union(S3Params.SERVICE_PARAMS, proposed);
    }

    /**
     * Return the role handlers for this service type; it has none.
     */
    @Override
    protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
        return ImmutableMap.of();
    }

    @Override
    protected List<Validator> getAdditionalValidators() {
      // Only the DB region is required while S3 Guard is on.
      return ImmutableList.of(
          new S3SecurityValidator(),
          new S3GuardCdhValidator(),
          new S3GuardRequiredFieldsValidator(ImmutableSet.of(S3GuardParams.DB_REGION)));
    }

    /**
     * The ServiceType object corresponding to this service type.
     */
    public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, SINCE) {
        @Override
        protected ServiceHandler createHandlerImpl(Release release, ServiceDataProvider sdp) {
            // Each call builds a new handler for the given release.
            return new S3ServiceHandler(sdp, release);
        }
    };
}
