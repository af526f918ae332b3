#!/bin/bash
# Stand-in for the app's XMPP server (R.string.chat_url = localhost, port 5222, TLS required):
# Debian's Prosody with a config written here. Writes the config, a self-signed certificate for
# localhost and the Java trust store truststore.jks (password changeit) into stubs/xmpp/run/,
# starts Prosody in the background on 127.0.0.1:5222 and waits until it accepts connections.
# Running it again while Prosody runs changes nothing. Stop it with stubs/xmpp/stop.sh.
# Accounts: prosodyctl --config stubs/xmpp/run/prosody.cfg.lua register ID localhost PASSWORD
# (what the backend stand-in's registerxmpp.php runs).
set -euo pipefail
cd "$(dirname "$0")"
RUN="$PWD/run"
mkdir -p "$RUN/data"

listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

# The certificate is made once: the trust store and a running server must hold the same one.
if [ ! -s "$RUN/localhost.crt" ] || [ ! -s "$RUN/localhost.key" ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
		-addext "subjectAltName=DNS:localhost" \
		-keyout "$RUN/localhost.key" -out "$RUN/localhost.crt" 2>/dev/null
	rm -f "$RUN/truststore.jks"
fi
if [ ! -s "$RUN/truststore.jks" ]; then
	keytool -importcert -noprompt -alias localhost -file "$RUN/localhost.crt" \
		-keystore "$RUN/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
fi

cat > "$RUN/prosody.cfg.lua" <<CFG
-- Prosody config for the app's XMPP server (stand-in; written by stubs/xmpp/start.sh).
run_as_root = true
daemonize = false
pidfile = "$RUN/prosody.pid"
data_path = "$RUN/data"
log = { info = "$RUN/prosody.log"; error = "$RUN/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
c2s_require_encryption = true
authentication = "internal_plain"
allow_registration = false
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "offline"; "posix" }
modules_disabled = { "s2s" }
certificates = "$RUN"
ssl = { key = "$RUN/localhost.key"; certificate = "$RUN/localhost.crt" }

VirtualHost "localhost"
	ssl = { key = "$RUN/localhost.key"; certificate = "$RUN/localhost.crt" }
CFG

if listening; then
	echo "XMPP: something already listens on 127.0.0.1:5222; left as it is"
	exit 0
fi

setsid nohup prosody --config "$RUN/prosody.cfg.lua" >"$RUN/prosody.out" 2>&1 < /dev/null &
echo $! > "$RUN/launch.pid"
for i in $(seq 1 100); do
	if listening; then
		echo "XMPP: Prosody listens on 127.0.0.1:5222 (pid $(cat "$RUN/launch.pid"), logs in $RUN)"
		exit 0
	fi
	if ! kill -0 "$(cat "$RUN/launch.pid")" 2>/dev/null; then break; fi
	sleep 0.2
done
echo "XMPP: Prosody did not start; see $RUN/prosody.out and $RUN/prosody.err" >&2
cat "$RUN/prosody.out" "$RUN/prosody.err" >&2 2>/dev/null || true
exit 1
