/*
 * Finds the HBase service that the Phoenix service's hbase_service parameter points to. It then
 * reads the WAL codec setting of every region server role in that service and adds a warning for
 * each role whose value is missing or differs from EXPECTED_CODEC. The Phoenix handler comes from
 * the registry, and its config spec supplies this parameter both for the lookup and for the
 * display name shown in the message.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Phoenix requires the HBase WAL edit codec to be set in HBase.  This validator
 * warns the Phoenix service for each region server whose codec is not set to the
 * expected one.
 */
class PhoenixHBaseWalCodecValidator extends AbstractValidator {
  @VisibleForTesting
  static final String BAD_CODEC_MSG_KEY =
      "message.phoenix.hbase_regionserver_wal_codec.validator.bad_codec.error";

  @VisibleForTesting
  static final String EXPECTED_CODEC =
      "org.apache.hadoop.hbase.regionserver.wal.IndexedWALEditCodec";

  PhoenixHBaseWalCodecValidator() {
    super(true, "phoenix_hbase_regionserver_wal_codec_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    List<Validation> validations = new ArrayList<Validation>();

    DbService phoenixService = context.getService();
    ServiceHandler phoenixHandler = shr.get(context.getService());
    ServiceParamSpec hbaseServicePs = phoenixHandler.getConfigSpec().getParam(ParamSpecId.of("hbase_service"));
    // A ParamParseException from either the service lookup or any role's codec lookup ends the
    // checks, and the warnings added before it are still returned.
    try {
      DbService hbase = hbaseServicePs.extract(phoenixService);
      Set<DbRole> regionServers =
          hbase.getRolesWithType(HbaseServiceHandler.RoleNames.REGIONSERVER.toString());

      for (DbRole r : regionServers) {
        String codecClass = HbaseParams.HBASE_REGIONSERVER_WAL_CODEC.extract(r);
        // A role with no codec value also warns. For example, three region servers with one
        // correct codec give two warnings, and both carry the same two arguments (the parameter's
        // display name and the expected codec).
        if (codecClass == null || !EXPECTED_CODEC.equals(codecClass)) {
          MessageWithArgs msg = MessageWithArgs.of(
              BAD_CODEC_MSG_KEY,
              new String[] {hbaseServicePs.getDisplayName(),
              EXPECTED_CODEC});
          validations.add(Validation.warning(context, msg));
        }
      }
    } catch (ParamParseException ppe) {
      // noop
    }

    return validations;
  }
}
