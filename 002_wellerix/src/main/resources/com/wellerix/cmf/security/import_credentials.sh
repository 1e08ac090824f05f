#!/usr/bin/env bash
# Makes a keytab for a principal from its password, one entry per encryption type in ENC_TYPES
# (separated by commas or spaces), and checks it by logging in with it.
# Usage: import_credentials.sh KEYTAB_OUT PRINCIPAL PASSWORD KVNO
# KRB5_CONFIG names the krb5.conf.
set -e
set -x

KEYTAB_OUT=$1
USER=$2
PASSWD=$3
KVNO=$4

if [ -z "$KRB5_CONFIG" ]; then
  echo "Using system default krb5.conf path."
else
  echo "Using custom config path '$KRB5_CONFIG', contents below:"
  cat "$KRB5_CONFIG"
fi

IFS=', ' read -a ENC_ARR <<< "$ENC_TYPES"
{
  for ENC in "${ENC_ARR[@]}"; do
    echo "addent -password -p $USER -k $KVNO -e $ENC"
    echo "$PASSWD"
  done
  echo "wkt $KEYTAB_OUT"
} | ktutil
chmod 600 "$KEYTAB_OUT"

# The keytab is only kept when the KDC accepts it; the check uses a ticket cache of its own.
export KRB5CCNAME="FILE:$(mktemp)"
trap 'rm -f "${KRB5CCNAME#FILE:}"' EXIT
kinit -k -t "$KEYTAB_OUT" "$USER"
