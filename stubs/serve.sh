#!/usr/bin/env bash
# Starts the learning.example stand-in (stubs/learning_stub.py) on this machine, runs the given
# command with it up, then stops it. The JVM reaches it through the run folder's hosts file and
# trust store (pom.xml's surefire argLine); both are made here at each start.
set -euo pipefail
cd "$(dirname "$0")/.."
run=stubs/.run
mkdir -p "$run"
rm -f "$run/schedule.json" "$run/play-starts.jsonl" "$run/truststore.p12"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=learning.example \
  -addext subjectAltName=DNS:learning.example -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias learning.example -file "$run/cert.pem" \
  -keystore "$run/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
echo "127.0.0.1 learning.example localhost" > "$run/hosts"
python3 stubs/learning_stub.py "$run" &
stub=$!
trap 'kill $stub' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.1
done
"$@"
