#!/bin/bash
# Stops the Prosody that stubs/xmpp/start.sh started (the stand-in for the app's XMPP server),
# by the pid it recorded. Does nothing when it does not run.
cd "$(dirname "$0")"
RUN="$PWD/run"
for f in "$RUN/prosody.pid" "$RUN/launch.pid"; do
	[ -s "$f" ] || continue
	pid=$(cat "$f")
	if kill -0 "$pid" 2>/dev/null && grep -q prosody "/proc/$pid/cmdline" 2>/dev/null; then
		kill "$pid"
		for i in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
		echo "XMPP: Prosody (pid $pid) stopped"
	fi
	rm -f "$f"
done
exit 0
