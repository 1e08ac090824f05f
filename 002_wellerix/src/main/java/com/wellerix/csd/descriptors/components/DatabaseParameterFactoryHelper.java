/*
 * Converts database-related parameters from a service descriptor into the server's parameter
 * specs, one static builder each for type, name, host, port, user, password and JDBC URL override.
 * Every builder copies the parameter name, uses the label as the display-name key and the
 * description as the description key, carries the required flag, and marks the spec for the
 * add-service and express wizards. The config name passed along is the parameter's configName when
 * set, otherwise its name. Database types go through mapToDBType, which accepts MySQL, PostgreSQL
 * and Oracle.
 */
package com.wellerix.csd.descriptors.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.csd.descriptors.parameters.DbType;
import com.wellerix.csd.descriptors.parameters.DbTypeParameter;
import com.wellerix.csd.descriptors.parameters.Parameter;
import com.wellerix.csd.descriptors.parameters.PasswordParameter;
import com.wellerix.csd.descriptors.parameters.PortNumberParameter;
import com.wellerix.csd.descriptors.parameters.StringParameter;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Build the various parameter specifications related to the database for a managed service.
 */
public class DatabaseParameterFactoryHelper {
    /**
     * Valid values are collected into a set, so duplicates collapse. Any value outside the three
     * supported types makes mapToDBType throw IllegalArgumentException. The default is stored as
     * its JSON string and goes through DbType.fromJson before it is mapped.
     */
    public static EnumParamSpec<DatabaseParamSpecs.DBType> buildDbTypeParamSpec(DbTypeParameter param) {
        Set<DatabaseParamSpecs.DBType> validTypes = param.getValidValues().stream()
                .map(DatabaseParameterFactoryHelper::mapToDBType)
                .collect(Collectors.toSet());

        DatabaseParamSpecs.DBType defaultType = mapToDBType(DbType.fromJson(param.getDefault()));
        return DatabaseParamSpecs.databaseTypeBuilder(param.getName(),
                effectiveConfigName(param),
                validTypes,
                defaultType,
                AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
                .displayNameKey(param.getLabel())
                .descriptionKey(param.getDescription())
                .required(param.isRequired())
                .build();
    }

    public static StringParamSpec buildDbNameParamSpec(StringParameter param) {
        return DatabaseParamSpecs.databaseNameBuilder(param.getName(),
                effectiveConfigName(param),
                param.getDefault(),
                param.isRequired(),
                AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
                .displayNameKey(param.getLabel())
                .descriptionKey(param.getDescription())
                .build();
    }

    /**
     * Unlike the name, port and user builders, no default value is passed for the host.
     */
    public static StringParamSpec buildDbHostParamSpec(StringParameter param) {
        return DatabaseParamSpecs.databaseHostBuilder(param.getName(),
                effectiveConfigName(param),
                param.isRequired(),
                AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
                .displayNameKey(param.getLabel())
                .descriptionKey(param.getDescription())
                .build();
    }

    public static PortNumberParamSpec buildDbPortParamSpec(PortNumberParameter param) {
        return DatabaseParamSpecs.databasePortBuilder(param.getName(),
                effectiveConfigName(param),
                param.getDefault(),
                param.isRequired(),
                AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
                .displayNameKey(param.getLabel())
                .descriptionKey(param.getDescription())
                .build();
    }

    /**
     * The argument order differs from the other builders: the default comes before the effective
     * config name, matching databaseUserBuilder's signature, so keep it in this order when
     * editing.
     */
    public static StringParamSpec buildDbUserParamSpec(StringParameter param) {
        return DatabaseParamSpecs.databaseUserBuilder(param.getName(),
                param.getDefault(),
                effectiveConfigName(param),
                param.isRequired(),
                AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
                .displayNameKey(param.getLabel())
                .descriptionKey(param.getDescription())
                .build();
    }

    public static PasswordParamSpec buildDbPasswordParamSpec(PasswordParameter param) {
        PasswordParamSpec.Builder<?> builder = DatabaseParamSpecs.databasePasswordBuilder(
                param.getName(),
                effectiveConfigName(param),
                param.isRequired(),
                AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
                .displayNameKey(param.getLabel())
                .descriptionKey(param.getDescription());
        // The credential provider is enabled only when the parameter opts in, and then for the
        // all-versions range.
        if (param.isCredentialProviderCompatible()) {
            builder.canUseCredentialProvider(Constants.SERVICE_ALL_VERSIONS_RANGE);
        }
        return builder.build();
    }

    public static StringParamSpec buildJdbcUrlOverrideParamSpec(StringParameter param) {
        StringParamSpec.Builder<?> bld = DatabaseParamSpecs.databaseJdbcURLBuilder("")
                .templateName(param.getName())
                // TODO: We are using configName to override default parameter name.
                .supportedVersions(effectiveConfigName(param))
                .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
                .displayNameKey(param.getLabel())
                .descriptionKey(param.getDescription());
        // defaultValue is called only for a non-null default; otherwise whatever default the
        // builder already holds is kept.
        if (param.getDefault() != null) {
            bld.defaultValue(param.getDefault());
        }
        return bld.build();
    }

    /**
     * For example, with configName null and name "db_host" this returns "db_host", and with
     * configName "jdbc.host" it returns "jdbc.host".
     */
    private static String effectiveConfigName(Parameter<?> parameter) {
        return parameter.getConfigName() == null ? parameter.getName() : parameter.getConfigName();
    }

    /**
     * A null argument throws NullPointerException at the switch. Any enum constant other than the
     * three listed reaches the default branch and throws IllegalArgumentException.
     */
    private static DatabaseParamSpecs.DBType mapToDBType(DbType csdDbType) {
        switch (csdDbType) {
        case MYSQL:
            return DatabaseParamSpecs.DBType.MYSQL;
        case POSTGRESQL:
            return DatabaseParamSpecs.DBType.POSTGRESQL;
        case ORACLE:
            return DatabaseParamSpecs.DBType.ORACLE;
        default:
            throw new IllegalArgumentException("Unknown DbType: " + csdDbType.toJson());
        }
    }
}
