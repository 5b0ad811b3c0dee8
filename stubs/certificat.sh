#!/bin/bash
# Fait à la construction le certificat du stand-in DepotContenu (www.depot-contenu.example),
# et le magasin de confiance qui le contient, que la JVM des tests reçoit par ses réglages.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/depot
[ -f "$D/confiance.p12" ] && exit 0
mkdir -p "$D"
keytool -genkeypair -noprompt -alias depot -keyalg EC -groupname secp256r1 -validity 3650 \
    -dname CN=www.depot-contenu.example -ext SAN=dns:www.depot-contenu.example \
    -keystore "$D/depot.p12" -storetype PKCS12 -storepass depot-contenu
keytool -exportcert -noprompt -alias depot -keystore "$D/depot.p12" -storepass depot-contenu -file "$D/depot.cer"
keytool -importcert -noprompt -alias depot -file "$D/depot.cer" \
    -keystore "$D/confiance.p12" -storetype PKCS12 -storepass depot-contenu
