#!/usr/bin/env bash
# Deletes the Active Directory account of a principal.
# Usage: delete_credentials_ad.sh PRINCIPAL
# Environment: AD_SERVER (the LDAPS URL of the server), DOMAIN (the organizational unit of the
# accounts), and the admin: CMF_PRINCIPAL with its keytab CMF_KEYTAB_FILE, or with its password
# SIMPLE_AUTH_PASSWORD_KEY when USE_SIMPLE_AUTH is true.
set -e

PRINC=$1

WORK=$(mktemp -d)
trap 'rm -rf "$WORK"' EXIT
chmod 700 "$WORK"
export KRB5CCNAME="FILE:$WORK/ccache"

if [ "$USE_SIMPLE_AUTH" = "true" ]; then
  printf '%s' "$SIMPLE_AUTH_PASSWORD_KEY" > "$WORK/bindpw"
  BIND=(-x -D "$CMF_PRINCIPAL" -y "$WORK/bindpw")
else
  kinit -k -t "$CMF_KEYTAB_FILE" "$CMF_PRINCIPAL"
  BIND=(-Y GSSAPI)
fi

DN=$(ldapsearch -LLL -o ldif-wrap=no -H "$AD_SERVER" "${BIND[@]}" -b "$DOMAIN" \
  "(userPrincipalName=$PRINC)" dn | sed -n 's/^dn: //p')
if [ -z "$DN" ]; then
  echo "No account of $PRINC in $DOMAIN."
  exit 0
fi
ldapdelete -H "$AD_SERVER" "${BIND[@]}" "$DN"
