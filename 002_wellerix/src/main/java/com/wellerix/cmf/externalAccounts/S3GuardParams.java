/*
 * Declares the S3Guard settings of an external account as parameter specs. Each spec has an i18n
 * key prefix, a template name and an s3a property name passed through supportedVersions, and all
 * of them are required to increase the config generation when changed. The table name must match 3
 * to 255 characters of letters, digits, dot, underscore or hyphen. The read and write capacities
 * default to 500 and 100 with a minimum of 1. ALL_PARAMS gathers every spec into a single set.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Set;

/**
 * Configuration for S3Guard.
 */
public class S3GuardParams {

  /**
   * An alias for the shared release range, kept here so that S3Guard code can refer to it
   * directly.
   */
  public static final Range<Release> SUPPORTED_CDH =
      Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0;

  /**
   * The fully qualified Hadoop class name of the DynamoDB metadata store; none of the specs in
   * this class read it.
   */
  public static final String DYNAMODB_IMPL = "org.apache.hadoop.fs.s3a.s3guard.DynamoDBMetadataStore";

  /**
   * The description key of each literal is appended to this prefix, for example
   * "message.s3GuardParams.table_auto_create_mode.true".
   */
  @EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.s3GuardParams.table_auto_create_mode.")
  public enum TableAutoCreateMode {
    /**
     * Written to the config as "true", which enables automatic creation of the DynamoDB table.
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "true", configValue = "true")
    AUTO_CREATE,

    /**
     * Written to the config as "false".
     */
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "false", configValue = "false")
    DISABLED,
  }

  // Turn on S3Guard.
  public static final BooleanParamSpec ENABLED = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.externalAccounts.aws.s3guard.enabled")
      .templateName("s3guard_enable")
      .authority("AUTH_EXTERNAL_ACCOUNT_CONFIG")
      .required(true)
      .defaultValue(false)
      .changesIncreaseConfigGeneration(true)
      .label(ParamSpecLabel.S3GUARD)
      .build();

  // Actual DynamoDB table name.
  public static final StringParamSpec DB_TABLE_NAME = StringParamSpec
      .builder()
      .i18nKeyPrefix("config.externalAccounts.aws.s3guard.table.name")
      .templateName("s3guard_table_name")
      .supportedVersions("fs.s3a.s3guard.ddb.table")
      .authority("AUTH_EXTERNAL_ACCOUNT_CONFIG")
      .required(true)
      .defaultValue("s3guard-metadata")
      .conformRegex("[A-Za-z0-9._-]{3,255}")
      .changesIncreaseConfigGeneration(true)
      .label(ParamSpecLabel.S3GUARD_BASIC)
      .build();

  // DynamoDB region endpoint.
  public static final StringParamSpec DB_REGION = StringParamSpec
      .builder()
      .i18nKeyPrefix("config.externalAccounts.aws.s3guard.table.region")
      .templateName("s3guard_region")
      .supportedVersions("fs.s3a.s3guard.ddb.region")
      .authority("AUTH_EXTERNAL_ACCOUNT_CONFIG")
      .required(false)
      .defaultValue("<CHANGE ME>")
      .changesIncreaseConfigGeneration(true)
      .label(ParamSpecLabel.S3GUARD_BASIC)
      .build();

  // Should DynamoDB table be auto created?
  public static final EnumParamSpec<TableAutoCreateMode> DB_AUTO_CREATE_ENABLED =
      EnumParamSpec.builder(TableAutoCreateMode.class)
      .i18nKeyPrefix("config.externalAccounts.aws.s3guard.table.autoCreate")
      .templateName("s3guard_table_auto_create")
      .supportedVersions("fs.s3a.s3guard.ddb.table.create")
      .authority("AUTH_EXTERNAL_ACCOUNT_CONFIG")
      .required(true)
      .defaultValue(TableAutoCreateMode.AUTO_CREATE)
      .changesIncreaseConfigGeneration(true)
      .label(ParamSpecLabel.S3GUARD_BASIC)
      .build();

  // For the Cache TTL default to a full day (in milliseconds).
  private static final long CACHE_TTL_DEFAULT = 86400000L;
  /**
   * The default of 86400000 ms is 24 × 60 × 60 × 1000, one day. The minimum of 1 ms rules out zero
   * and negative ages, and the value maps to the s3a prune-age property.
   */
  public static final NumericParamSpec CACHE_TTL = NumericParamSpec
      .builder()
      .i18nKeyPrefix("config.externalAccounts.aws.s3guard.cache.ttl")
      .templateName("s3guard_cache_prune_age_ms")
      .supportedVersions("fs.s3a.s3guard.cli.prune.age")
      .authority("AUTH_EXTERNAL_ACCOUNT_CONFIG")
      .units(ParamUnits.MILLISECONDS)
      .defaultValue(CACHE_TTL_DEFAULT)
      .min(1L)
      .changesIncreaseConfigGeneration(true)
      .label(ParamSpecLabel.S3GUARD_ADVANCED)
      .build();

  // Default capacity reservation in DynamoDb.
  public static final NumericParamSpec TABLE_CAPACITY_READ = NumericParamSpec
      .builder()
      .i18nKeyPrefix("config.externalAccounts.aws.s3guard.table.capacityRead")
      .templateName("s3guard_table_capacity_read")
      .supportedVersions("fs.s3a.s3guard.ddb.table.capacity.read")
      .authority("AUTH_EXTERNAL_ACCOUNT_CONFIG")
      .defaultValue(500L)
      .min(1L)
      .changesIncreaseConfigGeneration(true)
      .label(ParamSpecLabel.S3GUARD_ADVANCED)
      .build();

  // Default capacity reservation in DynamoDb.
  public static final NumericParamSpec TABLE_CAPACITY_WRITE = NumericParamSpec
      .builder()
      .i18nKeyPrefix("config.externalAccounts.aws.s3guard.table.capacityWrite")
      .templateName("s3guard_table_capacity_write")
      .supportedVersions("fs.s3a.s3guard.ddb.table.capacity.write")
      .authority("AUTH_EXTERNAL_ACCOUNT_CONFIG")
      .defaultValue(100L)
      .min(1L)
      .changesIncreaseConfigGeneration(true)
      .label(ParamSpecLabel.S3GUARD_ADVANCED)
      .build();

  /**
   * This set holds all seven specs, so a new spec declared above has no effect on anything built
   * from this set until it is also listed here.
   */
  public static final Set<ParamSpec<?>> ALL_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      ENABLED, DB_AUTO_CREATE_ENABLED, DB_TABLE_NAME, DB_REGION,
      CACHE_TTL, TABLE_CAPACITY_READ, TABLE_CAPACITY_WRITE);
}
