/*
 * Builds a Jackson ObjectMapper that writes host, cluster, service and role entities as small JSON
 * objects instead of their full bean form. The constructor registers one serializer per entity
 * class in a SimpleModule, and getMapper hands out that configured mapper. Every serializer shares
 * one base that writes the object's braces, its id and its type, then calls a per-class hook that
 * adds only a few fields: name and displayName, plus serviceType for services or roleType for
 * roles.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * An ObjectMapper specifically for command handling.  This class sets up an
 * ObjectMapper to write JSON structures that include only a limited subset of
 * properties for each class type.
 */
public class CommandObjectMapper {

  private final ObjectMapper mapper = new ObjectMapper();

  public CommandObjectMapper() {
    final SimpleModule module = new SimpleModule();
    module.addSerializer(DbHost.class, new DbHostSerializer());
    module.addSerializer(DbCluster.class, new DbClusterSerializer());
    module.addSerializer(DbRole.class, new DbRoleSerializer());
    module.addSerializer(DbService.class, new DbServiceSerializer());

    // Registering here means the mapper returned by getMapper already carries all four custom
    // serializers.
    mapper.registerModule(module);
  }

  public ObjectMapper getMapper() {
    return mapper;
  }

  /**
   * Template for the four entity serializers: serialize fixes the object frame and the common
   * fields, subclasses fill in the rest.
   */
  private abstract class TypedDbBaseSerializer
      <T extends TypedDbBase> extends StdSerializer<T> {

    TypedDbBaseSerializer(Class<T> type) {
      super(type);
    }

    @Override
    public void serialize(
        T value, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      // A host comes out as {"id": 7, "type": ..., "name": ..., "displayName": ...}, with id and
      // type always first.
      gen.writeStartObject();
      gen.writeNumberField("id", value.getId());
      gen.writeStringField("type", value.getEntityType().toJson());
      addProps(value, gen);
      gen.writeEndObject();
    }

    /**
     * Implementations must write plain fields only, because serialize has already opened the
     * object and closes it after this call.
     */
    protected abstract void addProps(T value, JsonGenerator gen)
        throws IOException;
  }

  private class DbHostSerializer extends TypedDbBaseSerializer<DbHost> {

    DbHostSerializer() {
      super(DbHost.class);
    }

    @Override
    protected void addProps(DbHost value, JsonGenerator gen)
        throws IOException {
      gen.writeStringField("name", value.getName());
      gen.writeStringField("displayName", value.getDisplayName());
    }
  }

  private class DbClusterSerializer extends TypedDbBaseSerializer<DbCluster> {

    DbClusterSerializer() {
      super(DbCluster.class);
    }

    @Override
    protected void addProps(DbCluster value, JsonGenerator gen)
        throws IOException {
      gen.writeStringField("name", value.getName());
      gen.writeStringField("displayName", value.getDisplayName());
    }
  }

  private class DbServiceSerializer extends TypedDbBaseSerializer<DbService> {

    DbServiceSerializer() {
      super(DbService.class);
    }

    @Override
    protected void addProps(DbService value, JsonGenerator gen)
        throws IOException {
      gen.writeStringField("name", value.getName());
      gen.writeStringField("displayName", value.getDisplayName());
      gen.writeStringField("serviceType", value.getServiceType());
    }
  }

  private class DbRoleSerializer extends TypedDbBaseSerializer<DbRole> {

    DbRoleSerializer() {
      super(DbRole.class);
    }

    @Override
    protected void addProps(DbRole value, JsonGenerator gen)
        throws IOException {
      gen.writeStringField("name", value.getName());
      gen.writeStringField("displayName", value.getDisplayName());
      gen.writeStringField("roleType", value.getRoleType());
    }
  }
}
