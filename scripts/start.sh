#!/bin/bash
# Starts the app: the XMPP server (Prosody) and the backend stand-in, then MainActivity under
# Robolectric; prints the activity it lands on, the texts on its screen and a PNG of it.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/xmpp/start.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true
