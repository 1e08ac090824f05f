#!/usr/bin/env bash
# Deletes a service principal from Red Hat IPA.
# Usage: delete_credentials_ipa.sh PRINCIPAL
# The IPA admin is CMF_PRINCIPAL, with its keytab CMF_KEYTAB_FILE.
set -e
set -x

PRINC=$1

WORK=$(mktemp -d)
trap 'rm -rf "$WORK"' EXIT
export KRB5CCNAME="FILE:$WORK/ccache"
kinit -k -t "$CMF_KEYTAB_FILE" "$CMF_PRINCIPAL"

ipa service-del "$PRINC"
