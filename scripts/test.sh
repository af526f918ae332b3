#!/bin/bash
# Builds the app and runs its tests: (re)starts the XMPP server (Prosody, stubs/xmpp), so that it
# holds nothing from an earlier run (the backend stand-in numbers its users from 1 in every run),
# then Maven; the tests start the backend stand-in (stubs/backend) themselves.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/xmpp/stop.sh || true
bash stubs/xmpp/start.sh
mvn -B test "$@"
