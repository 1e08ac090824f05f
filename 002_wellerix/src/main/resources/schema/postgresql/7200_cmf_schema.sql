-- The schema of the server's database (persistence unit cmf.server) on PostgreSQL.
-- EntityManagerFactoryBean runs it through DbUtil.upgradeSchema when the database has no
-- SCHEMA_VERSION yet; point the system property cmf.schema.dir at this directory.
-- Statements end with ";" at the end of a line; lines starting with "--" are comments.

-- The version of the schema (DbUtil writes VERSION after each script) and the one the server
-- found at its previous start (OLD_VERSION, kept by EntityManagerFactoryBean).
create table SCHEMA_VERSION (
    VERSION integer not null,
    OLD_VERSION integer not null default 0
);

-- The version of the server that last ran on the data and the server that last marked itself
-- active on it (DbVersionDao); the server writes its one row. ScmActive compares the host with
-- the one recorded, which is empty until a server first marks itself active. TS: the begin of
-- the trial (DbTrialState).
create table CM_VERSION (
    VERSION varchar(256),
    GUID varchar(36),
    LAST_UPDATE_INSTANT bigint,
    TS bigint,
    HOSTNAME varchar(256) default '',
    LAST_ACTIVE_TIMESTAMP timestamp
);

-- The entities of META-INF/cmf-model.hbm.xml and their Envers audit tables.

create sequence hibernate_sequence start 1 increment 1;

create table AUDITS (
    AUDIT_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    AUDIT_TYPE varchar(255),
    CREATED_INSTANT int8,
    MESSAGE text,
    IP_ADDRESS varchar(255),
    ALLOWED boolean,
    ACTING_USER_ID int8,
    CLUSTER_ID int8,
    SERVICE_ID int8,
    ROLE_ID int8,
    HOST_ID int8,
    COMMAND_ID int8,
    CONFIG_REVISION_ID int8,
    USER_ID int8,
    CONFIG_CONTAINER_ID int8,
    HOST_TEMPLATE_ID int8,
    EXTERNAL_ACCOUNT_ID int8,
    primary key (AUDIT_ID)
);

create table AUTH_ROLES (
    AUTH_ROLE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    UUID varchar(255),
    BASE_ROLE_ID int8,
    primary key (AUTH_ROLE_ID)
);

create table AUTH_ROLES_EXT_MAPPINGS (
    AUTH_ROLE_ID int8 not null,
    EXTERNAL_MAPPING_ID int8 not null,
    primary key (AUTH_ROLE_ID, EXTERNAL_MAPPING_ID)
);

create table AUTH_ROLES_USERS (
    AUTH_ROLE_ID int8 not null,
    USER_ID int8 not null,
    primary key (AUTH_ROLE_ID, USER_ID)
);

create table AUTH_SCOPES (
    AUTH_SCOPE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    AUTH_ROLE_ID int8,
    CLUSTER_ID int8,
    primary key (AUTH_SCOPE_ID)
);

create table CERTIFICATES (
    CERTIFICATE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    HOSTNAME varchar(255),
    CERTTAR bytea,
    CREATED_INSTANT int8,
    primary key (CERTIFICATE_ID)
);

create table CLIENT_CONFIG_HEARTBEATS (
    CLIENT_CONFIG_HEARTBEAT_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    CLIENT_CONFIG_ID int8,
    HOST_ID int8,
    LAST_SEEN int8,
    STATUS_BYTES bytea,
    primary key (CLIENT_CONFIG_HEARTBEAT_ID)
);

create table CLIENT_CONFIGS (
    CLIENT_CONFIG_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    FILENAME varchar(255),
    MIME_TYPE varchar(255),
    CONFIG_ARCHIVE bytea,
    CREATED_INSTANT int8,
    METADATA text,
    RESOURCES text,
    GENERATION int8,
    CONFIG_STALENESS_STATUS varchar(255),
    SERVICE_ID int8,
    CLUSTER_ID int8,
    GATEWAY_ROLE_ID int8,
    primary key (CLIENT_CONFIG_ID)
);

create table CLIENT_CONFIGS_TO_HOSTS (
    CLIENT_CONFIG_ID int8 not null,
    HOST_ID int8 not null,
    primary key (CLIENT_CONFIG_ID, HOST_ID)
);

create table CLUSTER_ACTIVATED_RELEASES (
    CLUSTER_ID int8 not null,
    RELEASE_ID int8 not null,
    primary key (CLUSTER_ID, RELEASE_ID)
);

create table CLUSTER_ACTIVATED_RELEASES_AUD (
    REV int8 not null,
    CLUSTER_ID int8 not null,
    RELEASE_ID int8 not null,
    REVTYPE int2,
    primary key (REV, CLUSTER_ID, RELEASE_ID)
);

create table CLUSTER_MANAGED_RELEASES (
    CLUSTER_ID int8 not null,
    RELEASE_ID int8 not null,
    primary key (CLUSTER_ID, RELEASE_ID)
);

create table CLUSTER_MANAGED_RELEASES_AUD (
    REV int8 not null,
    CLUSTER_ID int8 not null,
    RELEASE_ID int8 not null,
    REVTYPE int2,
    primary key (REV, CLUSTER_ID, RELEASE_ID)
);

create table CLUSTER_UNDISTRIBUTED_RELEASES (
    CLUSTER_ID int8 not null,
    RELEASE_ID int8 not null,
    primary key (CLUSTER_ID, RELEASE_ID)
);

create table CLUSTERS (
    CLUSTER_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    EXCLUSIVE_LOCK_VERSION int8,
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    "VERSION" int8,
    FULL_VERSION varchar(255),
    CDH_VERSION varchar(255),
    UUID varchar(255),
    CLUSTER_TYPE varchar(255),
    MAINTENANCE_COUNT int8,
    DATA_CONTEXT_ID int8,
    primary key (CLUSTER_ID)
);

create table CLUSTERS_AUD (
    CLUSTER_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    "VERSION" int8,
    FULL_VERSION varchar(255),
    CDH_VERSION varchar(255),
    UUID varchar(255),
    CLUSTER_TYPE varchar(255),
    MAINTENANCE_COUNT int8,
    primary key (CLUSTER_ID, REV)
);

create table CM_PEERS (
    PEER_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    NAME varchar(255),
    URL varchar(255),
    USERNAME varchar(255),
    PASSWORD varchar(255),
    PEER_TYPE varchar(255),
    CREATED_REMOTE_USER boolean,
    primary key (PEER_ID)
);

create table CM_SERVERS (
    CM_SERVER_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    CM_SERVER_UUID varchar(255),
    "NAME" varchar(255),
    IP_ADDRESS varchar(255),
    CREATED_INSTANT int8,
    LAST_UPDATED_INSTANT int8,
    primary key (CM_SERVER_ID)
);

create table COMMAND_SCHEDULES (
    COMMAND_SCHEDULE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    DISPLAY_NAME varchar(255),
    DESCRIPTION varchar(255),
    COMMAND_NAME varchar(255),
    COMMAND_ARGUMENTS text,
    START_TIME int8,
    END_TIME int8,
    REPEAT_INTERVAL int8,
    REPEAT_INTERVAL_UNIT varchar(255),
    PAUSED boolean,
    SCHEDULE_VERSION int8,
    FIRE_AFTER_TIME int8,
    CLUSTER_ID int8,
    SERVICE_ID int8,
    ROLE_ID int8,
    HOST_ID int8,
    primary key (COMMAND_SCHEDULE_ID)
);

create table COMMANDS (
    COMMAND_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "NAME" varchar(255),
    STATE varchar(255),
    ACTIVE boolean,
    SUCCESS boolean,
    RESULT_MESSAGE text,
    ARGUMENTS text,
    AUDITED boolean,
    STICK_WITH varchar(255),
    INTERNAL_STATE bytea,
    RESULT_DATA bytea,
    RESULT_DATA_PATH varchar(255),
    RESULT_DATA_MIME_TYPE varchar(255),
    RESULT_DATA_FILENAME varchar(255),
    RESULT_DATA_REAPED boolean,
    START_INSTANT int8,
    END_INSTANT int8,
    FIRST_UPDATED_INSTANT int8,
    CLUSTER_ID int8,
    SERVICE_ID int8,
    ROLE_ID int8,
    HOST_ID int8,
    SCHEDULE_ID int8,
    PARENT_ID int8,
    primary key (COMMAND_ID)
);

create table CONFIG_CONTAINERS (
    CONFIG_CONTAINER_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    CONFIG_TYPE varchar(255),
    CONFIG_GENERATION int8,
    CURRENT_REVISION_ID int8,
    primary key (CONFIG_CONTAINER_ID)
);

create table CONFIG_CONTAINERS_AUD (
    CONFIG_CONTAINER_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    CONFIG_TYPE varchar(255),
    CONFIG_GENERATION int8,
    CURRENT_REVISION_ID int8,
    primary key (CONFIG_CONTAINER_ID, REV)
);

create table CONFIGS (
    CONFIG_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    ATTR varchar(255),
    "VALUE" text,
    ROLE_TYPE varchar(255),
    SERVICE_ID int8,
    ROLE_ID int8,
    ROLE_CONFIG_GROUP_ID int8,
    HOST_ID int8,
    CONFIG_CONTAINER_ID int8,
    EXTERNAL_ACCOUNT_ID int8,
    REVISION_ID int8,
    UPDATE_CONTEXT varchar(255),
    primary key (CONFIG_ID)
);

create table CONFIGS_AUD (
    CONFIG_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    ATTR varchar(255),
    "VALUE" text,
    ROLE_TYPE varchar(255),
    UPDATE_CONTEXT varchar(255),
    SERVICE_ID int8,
    ROLE_ID int8,
    ROLE_CONFIG_GROUP_ID int8,
    HOST_ID int8,
    CONFIG_CONTAINER_ID int8,
    REVISION_ID int8,
    primary key (CONFIG_ID, REV)
);

create table CONTROL_PLANES (
    CONTROL_PLANE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    UUID varchar(255),
    "NAMESPACE" varchar(255),
    DNS_SUFFIX varchar(255),
    REMOTE_REPO_URL varchar(255),
    K8_TYPE varchar(255),
    "VERSION" varchar(255),
    MANIFEST text,
    VALUES_YAML text,
    primary key (CONTROL_PLANE_ID)
);

create table CREDENTIALS (
    CREDENTIAL_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    PRINCIPAL varchar(255),
    KEYTAB bytea,
    primary key (CREDENTIAL_ID)
);

create table DATA_CONTEXTS (
    DATA_CONTEXT_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    NAMESERVICE varchar(255),
    CREATED_INSTANT int8,
    LAST_MODIFIED_INSTANT int8,
    primary key (DATA_CONTEXT_ID)
);

create table DATA_CONTEXTS_SERVICES (
    DATA_CONTEXT_ID int8 not null,
    SERVICE_ID int8 not null,
    primary key (DATA_CONTEXT_ID, SERVICE_ID)
);

create table DIAGNOSTICS_EVENTS (
    DIAGNOSTICS_EVENT_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    EVENT_NAME varchar(255),
    EVENT_TYPE varchar(255),
    EVENT_TIME int8,
    DETAILS text,
    primary key (DIAGNOSTICS_EVENT_ID)
);

create table EXTERNAL_ACCOUNTS (
    EXTERNAL_ACCOUNT_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    "TYPE" varchar(255),
    CREATED_INSTANT int8,
    LAST_MODIFIED_INSTANT int8,
    primary key (EXTERNAL_ACCOUNT_ID)
);

create table EXTERNAL_MAPPINGS (
    EXTERNAL_MAPPING_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    CODE varchar(255),
    EXTERNAL_MAPPING_TYPE varchar(255),
    UUID varchar(255),
    primary key (EXTERNAL_MAPPING_ID)
);

create table GLOBAL_SETTINGS (
    GLOBAL_SETTING_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    ATTR varchar(255),
    "VALUE" text,
    primary key (GLOBAL_SETTING_ID)
);

create table HOST_HEARTBEATS (
    HOST_HEARTBEAT_ID int8 not null,
    HOST_ID int8,
    LAST_SEEN int8,
    AGENT_PROTOCOL_VERSION int8,
    CPU_USAGE float8,
    primary key (HOST_HEARTBEAT_ID)
);

create table HOST_TEMPLATES (
    HOST_TEMPLATE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "NAME" varchar(255),
    CLUSTER_ID int8,
    primary key (HOST_TEMPLATE_ID)
);

create table HOST_TEMPLATES_TO_ROLE_CONFIG_GROUPS (
    HOST_TEMPLATE_ID int8 not null,
    ROLE_CONFIG_GROUP_ID int8 not null,
    primary key (HOST_TEMPLATE_ID, ROLE_CONFIG_GROUP_ID)
);

create table HOSTS (
    HOST_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    HOST_IDENTIFIER varchar(255) not null,
    "NAME" varchar(255),
    ADDRESS varchar(255),
    RACK_ID varchar(255),
    "STATUS" varchar(255),
    PUBLIC_NAME varchar(255),
    PUBLIC_IP_ADDRESS varchar(255),
    CLOUD_PROVIDER varchar(255),
    NUM_CORES int8,
    TOTAL_PHYS_MEM_BYTES int8,
    CONFIG_GENERATION int8,
    MAINTENANCE_COUNT int8,
    DECOMMISSION_COUNT int8,
    CONFIG_CONTAINER_ID int8,
    CLUSTER_ID int8,
    primary key (HOST_ID)
);

create table HOSTS_AUD (
    HOST_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    HOST_IDENTIFIER varchar(255),
    "NAME" varchar(255),
    ADDRESS varchar(255),
    RACK_ID varchar(255),
    "STATUS" varchar(255),
    PUBLIC_NAME varchar(255),
    PUBLIC_IP_ADDRESS varchar(255),
    CLOUD_PROVIDER varchar(255),
    NUM_CORES int8,
    TOTAL_PHYS_MEM_BYTES int8,
    CONFIG_GENERATION int8,
    MAINTENANCE_COUNT int8,
    DECOMMISSION_COUNT int8,
    CONFIG_CONTAINER_ID int8,
    CLUSTER_ID int8,
    primary key (HOST_ID, REV)
);

create table LOCKS (
    LOCK_ID varchar(255) not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "OWNER" varchar(255),
    LEASE_EXPIRY int8,
    primary key (LOCK_ID)
);

create table METRICS (
    METRIC_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    METRIC_INFO_ID int8,
    "NAME" varchar(255),
    METRIC_JSON text,
    primary key (METRIC_ID)
);

create table PARCEL_COMPONENTS (
    PARCEL_ID int8 not null,
    COMPONENT_NAME varchar(255) not null,
    COMPONENT_VERSION varchar(255),
    primary key (PARCEL_ID, COMPONENT_NAME)
);

create table PARCELS (
    PARCEL_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    PRODUCT varchar(255),
    "VERSION" varchar(255),
    OS varchar(255),
    FILENAME varchar(255),
    HASH varchar(255),
    SOURCE varchar(255),
    BINARY_DIFF boolean,
    DISPLAY_NAME varchar(255),
    DESCRIPTION text,
    "STATUS" varchar(255),
    RELEASED int8,
    DOWNLOADED int8,
    RELEASE_ID int8,
    primary key (PARCEL_ID)
);

create table PROCESS_DETAILS (
    PROCESS_DETAIL_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    CONFIGURATION_DATA bytea,
    RESOURCES text,
    primary key (PROCESS_DETAIL_ID)
);

create table PROCESS_HEARTBEATS (
    PROCESS_HEARTBEAT_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    PROCESS_ID int8,
    "TIMESTAMP" int8,
    STATUS_BYTES bytea,
    STATS_BYTES bytea,
    primary key (PROCESS_HEARTBEAT_ID)
);

create table PROCESSES (
    PROCESS_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "NAME" varchar(255),
    PROGRAM varchar(255),
    "USER" varchar(255),
    GROUP_NAME varchar(255),
    ARGUMENTS_FOR_DB text,
    ENVIRONMENT_FOR_DB text,
    STATUS_LINKS_FOR_DB text,
    REFRESH_FILES_FOR_DB text,
    EXPECTED_EXIT_CODES_FOR_DB text,
    REQUIRED_PARCEL_TAGS_FOR_DB text,
    OPTIONAL_PARCEL_TAGS_FOR_DB text,
    CONFIGURATION_DATA_GENERATION int8,
    SPECIAL_FILE_INFO text,
    RUNNING boolean,
    RUN_GENERATION int8,
    AUTO_RESTART boolean,
    ONE_OFF boolean,
    START_RETRIES int4,
    START_TIMEOUT_SECONDS int4,
    CREATED_INSTANT int8 not null,
    UPDATED_INSTANT int8,
    HOST_ID int8,
    ROLE_ID int8,
    COMMAND_ID int8,
    primary key (PROCESS_ID)
);

create table PROCESSES_RELEASES (
    PROCESS_ID int8 not null,
    RELEASE_ID int8 not null,
    primary key (PROCESS_ID, RELEASE_ID)
);

create table RELEASES (
    RELEASE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    PRODUCT varchar(255),
    "VERSION" varchar(255),
    RELEASE_NOTES text,
    DEPENDS text,
    CONFLICTS text,
    REPLACES text,
    SERVICES_RESTART_INFO_JSON text,
    primary key (RELEASE_ID)
);

create table RELEASES_AUD (
    RELEASE_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    PRODUCT varchar(255),
    "VERSION" varchar(255),
    RELEASE_NOTES text,
    DEPENDS text,
    CONFLICTS text,
    REPLACES text,
    SERVICES_RESTART_INFO_JSON text,
    primary key (RELEASE_ID, REV)
);

create table REPLICATION_METRICS (
    REPLICATION_METRIC_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "STATUS" varchar(255),
    ERROR_MESSAGE text,
    METRICS text,
    START_INSTANT int8,
    END_INSTANT int8,
    SCHEDULE_ID int8,
    SERVICE_ID int8,
    CLUSTER_ID int8,
    primary key (REPLICATION_METRIC_ID)
);

create table REVISION (
    REVISION_ID int8 not null,
    "TIMESTAMP" int8,
    USER_ID int8,
    CREATED_INSTANT int8,
    MESSAGE text,
    primary key (REVISION_ID)
);

create table REVISIONS (
    CONFIG_REVISION_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    USER_ID int8,
    CREATED_INSTANT int8,
    MESSAGE text,
    VISIBLE boolean,
    SERVICE_ID int8,
    CONFIG_CONTAINER_ID int8,
    primary key (CONFIG_REVISION_ID)
);

create table REVISIONS_AUD (
    CONFIG_REVISION_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    USER_ID int8,
    CREATED_INSTANT int8,
    MESSAGE text,
    VISIBLE boolean,
    SERVICE_ID int8,
    CONFIG_CONTAINER_ID int8,
    primary key (CONFIG_REVISION_ID, REV)
);

create table ROLE_CONFIG_GROUPS (
    ROLE_CONFIG_GROUP_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    ROLE_TYPE varchar(255),
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    BASE boolean,
    REVISION_ID int8,
    SERVICE_ID int8,
    primary key (ROLE_CONFIG_GROUP_ID)
);

create table ROLE_CONFIG_GROUPS_AUD (
    ROLE_CONFIG_GROUP_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    ROLE_TYPE varchar(255),
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    BASE boolean,
    REVISION_ID int8,
    primary key (ROLE_CONFIG_GROUP_ID, REV)
);

create table ROLE_STALENESS_STATUS (
    ROLE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "STATUS" varchar(255),
    primary key (ROLE_ID)
);

create table ROLES (
    ROLE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    EXCLUSIVE_LOCK_VERSION int8,
    CONFIG_GENERATION int8,
    "NAME" varchar(255),
    ROLE_TYPE varchar(255),
    CONFIGURED_STATUS varchar(255),
    HAS_EVER_STARTED boolean,
    MERGED_KEYTAB bytea,
    MAINTENANCE_COUNT int8,
    DECOMMISSION_COUNT int8,
    HOST_ID int8,
    SERVICE_ID int8,
    ROLE_CONFIG_GROUP_ID int8,
    primary key (ROLE_ID)
);

create table ROLES_AUD (
    ROLE_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    CONFIG_GENERATION int8,
    "NAME" varchar(255),
    ROLE_TYPE varchar(255),
    CONFIGURED_STATUS varchar(255),
    HAS_EVER_STARTED boolean,
    MERGED_KEYTAB bytea,
    MAINTENANCE_COUNT int8,
    DECOMMISSION_COUNT int8,
    HOST_ID int8,
    SERVICE_ID int8,
    ROLE_CONFIG_GROUP_ID int8,
    primary key (ROLE_ID, REV)
);

create table SERVICES (
    SERVICE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    EXCLUSIVE_LOCK_VERSION int8,
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    SERVICE_TYPE varchar(255),
    SERVICE_VERSION varchar(255),
    GENERATION int8,
    MAINTENANCE_COUNT int8,
    CLUSTER_ID int8,
    CURRENT_REVISION_ID int8,
    primary key (SERVICE_ID)
);

create table SERVICES_AUD (
    SERVICE_ID int8 not null,
    REV int8 not null,
    REVTYPE int2,
    OPTIMISTIC_LOCK_VERSION int8,
    "NAME" varchar(255),
    DISPLAY_NAME varchar(255),
    SERVICE_TYPE varchar(255),
    SERVICE_VERSION varchar(255),
    GENERATION int8,
    MAINTENANCE_COUNT int8,
    CLUSTER_ID int8,
    primary key (SERVICE_ID, REV)
);

create table SETTINGS (
    MASTER_SETTINGS_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    primary key (MASTER_SETTINGS_ID)
);

create table SNAPSHOT_POLICIES (
    SNAPSHOT_POLICY_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    POLICY_ID varchar(255),
    "NAME" varchar(255),
    DESCRIPTION varchar(255),
    HOURLY_SNAPSHOTS int8,
    DAILY_SNAPSHOTS int8,
    WEEKLY_SNAPSHOTS int8,
    MONTHLY_SNAPSHOTS int8,
    YEARLY_SNAPSHOTS int8,
    MINUTE_OF_HOUR int2,
    HOUR_OF_DAY int2,
    DAY_OF_WEEK int2,
    DAY_OF_MONTH int2,
    MONTH_OF_YEAR int2,
    HOURS_FOR_HOURLY_SNAPSHOTS varchar(255),
    ENTITIES_TO_SNAPSHOT text,
    H_BASE_ARGUMENTS text,
    ALERT_ON_START boolean,
    ALERT_ON_SUCCESS boolean,
    ALERT_ON_FAIL boolean,
    ALERT_ON_ABORT boolean,
    PAUSED boolean,
    SERVICE_ID int8,
    SCHEDULE_ID int8,
    primary key (SNAPSHOT_POLICY_ID)
);

create table TAGS (
    TAG_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "NAME" varchar(255),
    "VALUE" varchar(255),
    ENTITY_ID int8,
    ENTITY_TYPE_DB varchar(255),
    CREATED_INSTANT int8,
    primary key (TAG_ID)
);

create table UPGRADE_STATE (
    UPGRADE_STATE_ENTRY_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    SESSION_ID int8,
    STATE_KEY varchar(255),
    "VALUE" text,
    primary key (UPGRADE_STATE_ENTRY_ID)
);

create table USER_ROLES (
    USER_ROLE_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    USER_ROLE varchar(255),
    USER_ID int8,
    primary key (USER_ROLE_ID)
);

create table USER_SETTINGS (
    USER_SETTING_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    ATTR varchar(255),
    "VALUE" text,
    USER_ID int8,
    primary key (USER_SETTING_ID)
);

create table USERS (
    USER_ID int8 not null,
    OPTIMISTIC_LOCK_VERSION int8 not null,
    "NAME" varchar(255),
    PASSWORD_HASH varchar(255),
    PASSWORD_SALT int8,
    PASSWORD_LOGIN boolean,
    primary key (USER_ID)
);

alter table AUTH_ROLES
    add constraint UK_9401e0ho9eo0hmbqie5etjx50 unique (UUID);

alter table CLUSTERS
    add constraint UK_ajbfbwefowf905vuy9nmh8vwx unique ("NAME");

alter table CM_PEERS
    add constraint UK_jo7idg2nvca2ew3rhs4op3f8f unique (NAME);

alter table CM_SERVERS
    add constraint UK_4g98n4baa2xkicfl7ejc4ds77 unique (CM_SERVER_UUID);

alter table COMMAND_SCHEDULES
    add constraint UK_COMMAND_SCHEDULES unique (DISPLAY_NAME, COMMAND_NAME);

alter table CONTROL_PLANES
    add constraint UK_o47yoahr6pc75cxay8bh83xuv unique (UUID);

alter table CREDENTIALS
    add constraint UK_kwkmpy0sesghoxkcm5pa0up3r unique (PRINCIPAL);

alter table DATA_CONTEXTS
    add constraint UK_ba9gcvt19cttokjid93n0o0vj unique ("NAME");

alter table EXTERNAL_ACCOUNTS
    add constraint UK_7jn9yys78y4n6qykyq7oocr1c unique ("NAME");

alter table EXTERNAL_MAPPINGS
    add constraint UK_9uo7olrjqfsrdt9pvgtj11ppy unique (UUID);

alter table GLOBAL_SETTINGS
    add constraint UK_3fmxky5vbd1q7p50gcyrcoeh0 unique (ATTR);

alter table HOSTS
    add constraint UKh8qf8sofm1yukm0hud7si9k8i unique (HOST_IDENTIFIER);

alter table RELEASES
    add constraint UK_RELEASES unique (PRODUCT, "VERSION");

alter table ROLES
    add constraint UK_lpdecwdy9vmiwufr3k4a2quus unique ("NAME");

alter table SERVICES
    add constraint SERVICES_CLUSTER_DISPLAY_NAME unique (DISPLAY_NAME, CLUSTER_ID);

alter table SERVICES
    add constraint UK_nojye5lhw6j0riwrxbw61q870 unique ("NAME");

alter table SNAPSHOT_POLICIES
    add constraint UK_ctp8shajsom5stxxlx4aq23fa unique (POLICY_ID);

alter table USERS
    add constraint UK_h9seipfdx324ggtgfpwn29ktn unique ("NAME");

alter table AUTH_ROLES
    add constraint FKgscv9llng05mmm726uvyt6iv1
    foreign key (BASE_ROLE_ID)
    references AUTH_ROLES;

alter table AUTH_ROLES_EXT_MAPPINGS
    add constraint FK9m6rvw8y83wekqhy5229r8i9h
    foreign key (EXTERNAL_MAPPING_ID)
    references EXTERNAL_MAPPINGS;

alter table AUTH_ROLES_EXT_MAPPINGS
    add constraint FKi1r4s88r9idqlh1b34bvb4l0e
    foreign key (AUTH_ROLE_ID)
    references AUTH_ROLES;

alter table AUTH_ROLES_USERS
    add constraint FKduf90r0b6avr0rheys95jl3kc
    foreign key (USER_ID)
    references USERS;

alter table AUTH_ROLES_USERS
    add constraint FKfjl73ue1af9c8w6lvgqieiaxf
    foreign key (AUTH_ROLE_ID)
    references AUTH_ROLES;

alter table AUTH_SCOPES
    add constraint FK58h13rlrbgeb4jravhgi46w8h
    foreign key (AUTH_ROLE_ID)
    references AUTH_ROLES;

alter table AUTH_SCOPES
    add constraint FKrd7sv7safagkqhktka9oi0x3l
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table CLIENT_CONFIGS
    add constraint FKmsaoo7wvkcul8q67k9ajk3v8r
    foreign key (SERVICE_ID)
    references SERVICES;

alter table CLIENT_CONFIGS
    add constraint FKr87ua38e5jchp0fr7xay5f6ep
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table CLIENT_CONFIGS
    add constraint FK4yx8i6r8i6d0jbii1ns01gows
    foreign key (GATEWAY_ROLE_ID)
    references ROLES;

alter table CLIENT_CONFIGS_TO_HOSTS
    add constraint FK952t43tgewe5un53f778qqmlv
    foreign key (HOST_ID)
    references HOSTS;

alter table CLIENT_CONFIGS_TO_HOSTS
    add constraint FKmutaey3hfp963hvyf5h8j1lde
    foreign key (CLIENT_CONFIG_ID)
    references CLIENT_CONFIGS;

alter table CLUSTER_ACTIVATED_RELEASES
    add constraint FKkvvc95bfhahkj79c6tf1xlci1
    foreign key (RELEASE_ID)
    references RELEASES;

alter table CLUSTER_ACTIVATED_RELEASES
    add constraint FKkdbvd0974q85ay728wduu5c0o
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table CLUSTER_ACTIVATED_RELEASES_AUD
    add constraint FKn254ra5td9hbwstt24qfhaegw
    foreign key (REV)
    references REVISION;

alter table CLUSTER_MANAGED_RELEASES
    add constraint FKfv5lt6r9eptu95p113vb5ix5b
    foreign key (RELEASE_ID)
    references RELEASES;

alter table CLUSTER_MANAGED_RELEASES
    add constraint FKkvarvhbt63ruj8wevn346bsgt
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table CLUSTER_MANAGED_RELEASES_AUD
    add constraint FKp6a9bx26pysqj05qklehvatnd
    foreign key (REV)
    references REVISION;

alter table CLUSTER_UNDISTRIBUTED_RELEASES
    add constraint FK7seary91s4acgk4qdinwobuwm
    foreign key (RELEASE_ID)
    references RELEASES;

alter table CLUSTER_UNDISTRIBUTED_RELEASES
    add constraint FKbttt2eeg39ehh85q07ddx82uk
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table CLUSTERS
    add constraint FKpev0mjb5uuxvvebp7lek5y4cc
    foreign key (DATA_CONTEXT_ID)
    references DATA_CONTEXTS;

alter table CLUSTERS_AUD
    add constraint FKcvxgho34es2kltm1wkdao05t8
    foreign key (REV)
    references REVISION;

alter table COMMAND_SCHEDULES
    add constraint FKlurv39a7dtk52g891dx0slw58
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table COMMAND_SCHEDULES
    add constraint FKj4hxfddvx1iimybkuhka8s3v7
    foreign key (SERVICE_ID)
    references SERVICES;

alter table COMMAND_SCHEDULES
    add constraint FKjur3uwynpbb642sr8fbxm66kf
    foreign key (ROLE_ID)
    references ROLES;

alter table COMMAND_SCHEDULES
    add constraint FK6xjm1o1utrv2suod3mm5hlnmt
    foreign key (HOST_ID)
    references HOSTS;

alter table COMMANDS
    add constraint FK69fsn99e149mf72jkah7un2on
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table COMMANDS
    add constraint FKm728peawnpnytgee5kxn9otk7
    foreign key (SERVICE_ID)
    references SERVICES;

alter table COMMANDS
    add constraint FK2eutpjk9m59ku0hxe56qrn9e8
    foreign key (ROLE_ID)
    references ROLES;

alter table COMMANDS
    add constraint FKsfbisjtoce7c41e8ks0055y1
    foreign key (HOST_ID)
    references HOSTS;

alter table COMMANDS
    add constraint FKmmygy12tajab5h1me85ykrxxx
    foreign key (SCHEDULE_ID)
    references COMMAND_SCHEDULES;

alter table COMMANDS
    add constraint FK5qvlpt3eb6usscmmin7pv43f8
    foreign key (PARENT_ID)
    references COMMANDS;

alter table CONFIG_CONTAINERS
    add constraint FKrfolvorypev92g5ntw24d84fr
    foreign key (CURRENT_REVISION_ID)
    references REVISIONS;

alter table CONFIG_CONTAINERS_AUD
    add constraint FKpf4gl4qqroy5gu8jnqrnwl6yn
    foreign key (REV)
    references REVISION;

alter table CONFIGS
    add constraint FK5iqps7uha26l1nspguvqo9jw4
    foreign key (SERVICE_ID)
    references SERVICES;

alter table CONFIGS
    add constraint FKvctk9owr46qskcix4e1j23mg
    foreign key (ROLE_ID)
    references ROLES;

alter table CONFIGS
    add constraint FKa25jnfhw9f20yy9vd5ot77xp7
    foreign key (ROLE_CONFIG_GROUP_ID)
    references ROLE_CONFIG_GROUPS;

alter table CONFIGS
    add constraint FKaea61nfvy25ukcm3xg05coqs2
    foreign key (HOST_ID)
    references HOSTS;

alter table CONFIGS
    add constraint FKih3kk2hh3ut9kpacasittjip9
    foreign key (CONFIG_CONTAINER_ID)
    references CONFIG_CONTAINERS;

alter table CONFIGS
    add constraint FK3vrwom21oaafbbho081uhchoi
    foreign key (EXTERNAL_ACCOUNT_ID)
    references EXTERNAL_ACCOUNTS;

alter table CONFIGS
    add constraint FKp8nsjsqyu4varw8m0lw7bsfgi
    foreign key (REVISION_ID)
    references REVISIONS;

alter table CONFIGS_AUD
    add constraint FKtebu0l7mibe3oufoakidxhhy1
    foreign key (REV)
    references REVISION;

alter table DATA_CONTEXTS_SERVICES
    add constraint FKp9vnrdsf2fy533x9bn0fbm871
    foreign key (SERVICE_ID)
    references SERVICES;

alter table DATA_CONTEXTS_SERVICES
    add constraint FK7pbp72xcu3ws7fukubkfg8t17
    foreign key (DATA_CONTEXT_ID)
    references DATA_CONTEXTS;

alter table HOST_TEMPLATES
    add constraint FKddlxqb2kgrqohlumrbo5g5pck
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table HOST_TEMPLATES_TO_ROLE_CONFIG_GROUPS
    add constraint FKgw3tc87rqwmepvsravwlrg07d
    foreign key (ROLE_CONFIG_GROUP_ID)
    references ROLE_CONFIG_GROUPS;

alter table HOST_TEMPLATES_TO_ROLE_CONFIG_GROUPS
    add constraint FK1d2v3c8mwceo2v7uli76lm4em
    foreign key (HOST_TEMPLATE_ID)
    references HOST_TEMPLATES;

alter table HOSTS
    add constraint FKx54i6iju9dqrt2j8r4nhh53t
    foreign key (CONFIG_CONTAINER_ID)
    references CONFIG_CONTAINERS;

alter table HOSTS
    add constraint FK2djgr8dcide2xtqreqwiwdqao
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table HOSTS_AUD
    add constraint FKhv4cnidb226ojqx1s789y5nyh
    foreign key (REV)
    references REVISION;

alter table PARCEL_COMPONENTS
    add constraint FK485omrf2h8nlb4nnaopsks612
    foreign key (PARCEL_ID)
    references PARCELS;

alter table PARCELS
    add constraint FKmerdtat07uf1lrekacrhy6f0j
    foreign key (RELEASE_ID)
    references RELEASES;

alter table PROCESS_DETAILS
    add constraint FKf61jr2r2oo65cas284t8g7lc
    foreign key (PROCESS_DETAIL_ID)
    references PROCESSES;

alter table PROCESSES
    add constraint FKabusi2fxi58vlpwg3chm136cp
    foreign key (HOST_ID)
    references HOSTS;

alter table PROCESSES
    add constraint FK2f6fcqrwbktsof9chenadgdfo
    foreign key (ROLE_ID)
    references ROLES;

alter table PROCESSES
    add constraint FK6uucdx53htp5cmqcyvqxn1ak1
    foreign key (COMMAND_ID)
    references COMMANDS;

alter table PROCESSES_RELEASES
    add constraint FK2b1td9vum7fd315u50o4pvcti
    foreign key (RELEASE_ID)
    references RELEASES;

alter table PROCESSES_RELEASES
    add constraint FKo8al91q6sx7w88yc3jnmww2x3
    foreign key (PROCESS_ID)
    references PROCESSES;

alter table RELEASES_AUD
    add constraint FKcgg8punwkbihxfd6vsyh2rvb4
    foreign key (REV)
    references REVISION;

alter table REPLICATION_METRICS
    add constraint FKlfje0syu8weq9tr463wlg6cjx
    foreign key (SCHEDULE_ID)
    references COMMAND_SCHEDULES;

alter table REPLICATION_METRICS
    add constraint FKm6dxdye4locyotbwrk4lu1da7
    foreign key (SERVICE_ID)
    references SERVICES;

alter table REPLICATION_METRICS
    add constraint FKee1t1timi0tltjxry5w3ds394
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table REVISIONS
    add constraint FKgtgk865m5jdfqxkm5qaavppdb
    foreign key (SERVICE_ID)
    references SERVICES;

alter table REVISIONS
    add constraint FKjitu909td2c909ke8me8esv9r
    foreign key (CONFIG_CONTAINER_ID)
    references CONFIG_CONTAINERS;

alter table REVISIONS_AUD
    add constraint FKidcy0w5owhtqfntddin8yqj9b
    foreign key (REV)
    references REVISION;

alter table ROLE_CONFIG_GROUPS
    add constraint FKme1x16m7ok188s6ncnupdbk66
    foreign key (REVISION_ID)
    references REVISIONS;

alter table ROLE_CONFIG_GROUPS
    add constraint FKmkwf80tvmxidi9c7iwk9cdl7t
    foreign key (SERVICE_ID)
    references SERVICES;

alter table ROLE_CONFIG_GROUPS_AUD
    add constraint FKa5g4sv7bp33hlm42ffhb315tm
    foreign key (REV)
    references REVISION;

alter table ROLE_STALENESS_STATUS
    add constraint FKixe6x3yiget9d1tbfb9th00e3
    foreign key (ROLE_ID)
    references ROLES;

alter table ROLES
    add constraint FKcp2h548sxrkhaw5evbua29ml3
    foreign key (HOST_ID)
    references HOSTS;

alter table ROLES
    add constraint FKitnu2k7k2nhvxanhx0ywyulea
    foreign key (SERVICE_ID)
    references SERVICES;

alter table ROLES
    add constraint FKiadkbm9bjwv1a0grlmup06dn3
    foreign key (ROLE_CONFIG_GROUP_ID)
    references ROLE_CONFIG_GROUPS;

alter table ROLES_AUD
    add constraint FKcdf2j26c8o5wg4xvftwdts079
    foreign key (REV)
    references REVISION;

alter table SERVICES
    add constraint FKia2t7rka35qfglvmc6xvs5k3k
    foreign key (CLUSTER_ID)
    references CLUSTERS;

alter table SERVICES
    add constraint FKo6vegb7h031n0ipepxk7biurc
    foreign key (CURRENT_REVISION_ID)
    references REVISIONS;

alter table SERVICES_AUD
    add constraint FKenjhpkoyw1xi91kmspu0r28ej
    foreign key (REV)
    references REVISION;

alter table SNAPSHOT_POLICIES
    add constraint FK688naassbn7yc2i2efubbt1db
    foreign key (SERVICE_ID)
    references SERVICES;

alter table SNAPSHOT_POLICIES
    add constraint FK2g7xf77dlgkm0otjkc157f594
    foreign key (SCHEDULE_ID)
    references COMMAND_SCHEDULES;

alter table USER_ROLES
    add constraint FKk3qtke64s9k5pv5hoq6yyq7py
    foreign key (USER_ID)
    references USERS;

alter table USER_SETTINGS
    add constraint FK59wc2sbj8kal7f8eiem268yhi
    foreign key (USER_ID)
    references USERS;

-- The HTTP sessions that Spring Session keeps in the database in HA mode (as Spring Session
-- 1.3 defines them), emptied by CmfEntityManager.deleteAllSpringSessions.

CREATE TABLE SPRING_SESSION (
    SESSION_ID CHAR(36) NOT NULL,
    CREATION_TIME BIGINT NOT NULL,
    LAST_ACCESS_TIME BIGINT NOT NULL,
    MAX_INACTIVE_INTERVAL INT NOT NULL,
    PRINCIPAL_NAME VARCHAR(100),
    CONSTRAINT SPRING_SESSION_PK PRIMARY KEY (SESSION_ID)
);

CREATE INDEX SPRING_SESSION_IX1 ON SPRING_SESSION (LAST_ACCESS_TIME);
CREATE INDEX SPRING_SESSION_IX2 ON SPRING_SESSION (PRINCIPAL_NAME);

CREATE TABLE SPRING_SESSION_ATTRIBUTES (
    SESSION_ID CHAR(36) NOT NULL,
    ATTRIBUTE_NAME VARCHAR(200) NOT NULL,
    ATTRIBUTE_BYTES BYTEA NOT NULL,
    CONSTRAINT SPRING_SESSION_ATTRIBUTES_PK PRIMARY KEY (SESSION_ID, ATTRIBUTE_NAME),
    CONSTRAINT SPRING_SESSION_ATTRIBUTES_FK FOREIGN KEY (SESSION_ID) REFERENCES SPRING_SESSION(SESSION_ID) ON DELETE CASCADE
);

CREATE INDEX SPRING_SESSION_ATTRIBUTES_IX1 ON SPRING_SESSION_ATTRIBUTES (SESSION_ID);
