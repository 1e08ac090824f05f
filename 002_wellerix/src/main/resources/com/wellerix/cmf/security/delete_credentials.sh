#!/usr/bin/env bash
# Deletes a principal from an MIT KDC.
# Usage: delete_credentials.sh PRINCIPAL
# The KDC admin is CMF_PRINCIPAL, with its keytab CMF_KEYTAB_FILE. KRB5_CONFIG names the krb5.conf.
set -e
set -x

PRINC=$1

kadmin -k -t "$CMF_KEYTAB_FILE" -p "$CMF_PRINCIPAL" -q "delprinc -force $PRINC"
