#!/bin/bash
# Starts the loopback stand-in for the app's servers (stubs/server), see the README, "Loopback stand-in for the app's servers (stubs/)".
# Idempotent: stops the instance it started before, makes the test CA, certificates, trust store and
# hosts file under stubs/out/ when missing, compiles, starts in the background and waits until ready.
set -euo pipefail
cd "$(dirname "$0")"
OUT=out
mkdir -p "$OUT"

if [ -f "$OUT/server.pid" ]; then
    pid=$(cat "$OUT/server.pid")
    if [ -r "/proc/$pid/cmdline" ] && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q StubMain; then
        kill "$pid"
        for _ in $(seq 50); do [ -e "/proc/$pid" ] || break; sleep 0.1; done
    fi
    rm -f "$OUT/server.pid"
fi

NAMES="api.example dev-api.example push-prod.example push-stage.example push-dev.example push-netem.example pushapp.sbc.example pushapp-stage.sbc.example pushappdev.sbc.example pushapp-netem.sbc.example"
# STUB_HOST lets several checkouts run their own instance on other loopback addresses (127.0.0.2, ...)
HOST=${STUB_HOST:-127.0.0.1}
echo "$HOST $NAMES localhost $(hostname)" > "$OUT/hosts"

if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/truststore.jks" ]; then
    rm -f "$OUT"/ca.p12 "$OUT"/ca.pem "$OUT"/server.p12 "$OUT"/server.pem "$OUT"/truststore.jks
    KT="keytool -storepass changeit -keypass changeit"
    SAN="ip:127.0.0.1"
    for n in $NAMES; do SAN="$SAN,dns:$n"; done
    $KT -genkeypair -alias ca -dname "CN=Loopback Stub Test CA" -keyalg RSA -keysize 2048 -validity 3650 \
        -ext bc:c -ext ku:c=keyCertSign,cRLSign -keystore "$OUT/ca.p12" -storetype PKCS12 2>/dev/null
    $KT -exportcert -rfc -alias ca -keystore "$OUT/ca.p12" -file "$OUT/ca.pem" 2>/dev/null
    $KT -genkeypair -alias server -dname "CN=api.example" -keyalg RSA -keysize 2048 -validity 3650 \
        -keystore "$OUT/server.p12" -storetype PKCS12 2>/dev/null
    $KT -certreq -alias server -keystore "$OUT/server.p12" 2>/dev/null \
        | $KT -gencert -alias ca -keystore "$OUT/ca.p12" -rfc -validity 3650 -ext "SAN=$SAN" \
              -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth > "$OUT/server.pem" 2>/dev/null
    $KT -importcert -noprompt -alias ca -file "$OUT/ca.pem" -keystore "$OUT/server.p12" 2>/dev/null
    $KT -importcert -alias server -file "$OUT/server.pem" -keystore "$OUT/server.p12" 2>/dev/null
    $KT -importcert -noprompt -alias ca -file "$OUT/ca.pem" -keystore "$OUT/truststore.jks" -storetype JKS 2>/dev/null
fi

rm -rf "$OUT/classes"
javac -nowarn -d "$OUT/classes" server/*.java
nohup java -Dstub.host="$HOST" -cp "$OUT/classes" StubMain "$OUT" > "$OUT/server.log" 2>&1 &
echo $! > "$OUT/server.pid"

for _ in $(seq 100); do
    if grep -q '^READY$' "$OUT/server.log"; then
        echo "stubs: started (pid $(cat "$OUT/server.pid")), log $(pwd)/$OUT/server.log"
        exit 0
    fi
    [ -e "/proc/$(cat "$OUT/server.pid")" ] || break
    sleep 0.2
done
echo "stubs: failed to start, see $(pwd)/$OUT/server.log" >&2
tail -n 20 "$OUT/server.log" >&2
exit 1
