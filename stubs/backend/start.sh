#!/bin/bash
# Starts the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
# repository) in the foreground on 127.0.0.1:8321: compiles stubs/backend/java (JDK only, no other
# classes needed) into target/backend-classes and runs backend.Backend. Stop it with Ctrl-C.
# Photos come from stubs/backend/images (or: BACKEND_IMAGES=/some/dir stubs/backend/start.sh).
# Account calls reach Prosody through stubs/xmpp/run/prosody.cfg.lua (stubs/xmpp/start.sh).
set -euo pipefail
cd "$(dirname "$0")/../.."
OUT=target/backend-classes
mkdir -p "$OUT"
javac -source 8 -target 8 -Xlint:-options -encoding UTF-8 -d "$OUT" stubs/backend/java/backend/*.java
exec java -cp "$OUT" -Dbackend.images="${BACKEND_IMAGES:-stubs/backend/images}" backend.Backend
