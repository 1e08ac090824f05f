#!/usr/bin/env bash
# Creates a principal in an MIT KDC and writes its keys to a keytab.
# Usage: gen_credentials.sh KEYTAB_OUT PRINCIPAL MAX_RENEW_LIFE
# The KDC admin is CMF_PRINCIPAL, with its keytab CMF_KEYTAB_FILE. KRB5_CONFIG names the krb5.conf.
set -e
set -x

KEYTAB_OUT=$1
PRINC=$2
MAX_RENEW_LIFE=$3

if [ -z "$KRB5_CONFIG" ]; then
  echo "Using system default krb5.conf path."
else
  echo "Using custom config path '$KRB5_CONFIG', contents below:"
  cat "$KRB5_CONFIG"
fi

kadm() {
  kadmin -k -t "$CMF_KEYTAB_FILE" -p "$CMF_PRINCIPAL" -q "$1"
}

# A principal that exists already keeps its attributes; xst gives it new keys.
if ! kadm "getprinc $PRINC" 2>&1 | grep -q "^Principal: $PRINC"; then
  kadm "addprinc -randkey -maxrenewlife \"$MAX_RENEW_LIFE sec\" $PRINC"
fi
kadm "xst -k $KEYTAB_OUT $PRINC"
chmod 600 "$KEYTAB_OUT"
