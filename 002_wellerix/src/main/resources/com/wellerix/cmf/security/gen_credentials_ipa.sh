#!/usr/bin/env bash
# Creates a service principal in Red Hat IPA and writes its keys to a keytab.
# Usage: gen_credentials_ipa.sh KEYTAB_OUT PRINCIPAL MAX_RENEW_LIFE
# The IPA admin is CMF_PRINCIPAL, with its keytab CMF_KEYTAB_FILE. KRB5_CONFIG names the krb5.conf.
# The maximum renewable life is an IPA ticket policy and is not set per principal.
set -e
set -x

KEYTAB_OUT=$1
PRINC=$2

WORK=$(mktemp -d)
trap 'rm -rf "$WORK"' EXIT
export KRB5CCNAME="FILE:$WORK/ccache"
kinit -k -t "$CMF_KEYTAB_FILE" "$CMF_PRINCIPAL"

if ! ipa service-show "$PRINC" > /dev/null 2>&1; then
  ipa service-add --force "$PRINC"
fi
ipa-getkeytab -p "$PRINC" -k "$KEYTAB_OUT"
chmod 600 "$KEYTAB_OUT"
