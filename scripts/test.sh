#!/bin/bash
# Builds the app and runs its tests: starts the XMPP server (Prosody, stubs/xmpp), then Maven;
# the tests start the backend stand-in (stubs/backend) themselves.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/xmpp/start.sh
mvn -B test "$@"
