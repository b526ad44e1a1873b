#!/usr/bin/env bash
# Makes the self-signed certificate that the server stand-in (stubs/server) serves and the test
# JVM trusts: a PKCS12 keystore with a SAN entry for each of the app's hosts; only if missing.
# Usage: build/keystore.sh <file.p12> <password>
[ -f "$1" ] && exit 0
mkdir -p "$(dirname "$1")"
keytool -genkeypair -alias emgs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example,dns:checkin.example,dns:mobileapp.example,dns:biometric.example,dns:connect.example,dns:localhost,ip:127.0.0.1 \
  -storetype PKCS12 -keystore "$1.$$" -storepass "$2" -keypass "$2" >/dev/null || exit 1
mv -n "$1.$$" "$1"; rm -f "$1.$$"
