#!/bin/sh
# Builds and starts the stand-in server (stubs/server) on 127.0.0.1:80 and :443 in the background,
# making a self-signed certificate for the stand-in hosts first (no key is committed).
# Writes target/stubs/truststore.p12, which the app's JVM trusts (see pom.xml's argLine).
set -e
cd "$(dirname "$0")/.."
OUT=target/stubs
mkdir -p $OUT/classes
if [ ! -f $OUT/server.p12 ]; then
	SAN=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
	keytool -genkeypair -keystore $OUT/server.p12 -storetype PKCS12 -storepass standin -alias standin \
		-keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$SAN" >/dev/null 2>&1
	keytool -exportcert -keystore $OUT/server.p12 -storepass standin -alias standin -file $OUT/server.cer >/dev/null 2>&1
	rm -f $OUT/truststore.p12
	keytool -importcert -noprompt -keystore $OUT/truststore.p12 -storetype PKCS12 -storepass standin \
		-alias standin -file $OUT/server.cer >/dev/null 2>&1
fi
javac -nowarn -d $OUT/classes stubs/server/*.java
if [ -f $OUT/server.pid ] && kill -0 "$(cat $OUT/server.pid)" 2>/dev/null; then
	kill "$(cat $OUT/server.pid)"; sleep 1
fi
setsid nohup java -Dstandin.ratelimit=5000 -cp $OUT/classes StandInServer $OUT/server.p12 standin > $OUT/server.log 2>&1 &
echo $! > $OUT/server.pid
for i in $(seq 1 50); do
	grep -q "stand-in server up" $OUT/server.log && exit 0
	sleep 0.2
done
cat $OUT/server.log; exit 1
