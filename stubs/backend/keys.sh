#!/bin/sh
# Creates the backend stand-in's self-signed certificate (target/backend/keystore.p12) and the
# trust store that holds it (target/backend/truststore.p12), once. Run from the project folder.
set -e
dir=target/backend
[ -f $dir/truststore.p12 ] && exit 0
mkdir -p $dir
rm -f $dir/keystore.p12 $dir/backend.crt
keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.dns-service.example" \
    -ext "SAN=dns:api.dns-service.example,dns:api.example,dns:whois.example,dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore $dir/keystore.p12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -noprompt -alias backend -keystore $dir/keystore.p12 -storepass changeit \
    -file $dir/backend.crt
keytool -importcert -noprompt -alias backend -file $dir/backend.crt \
    -storetype PKCS12 -keystore $dir/truststore.p12 -storepass changeit
