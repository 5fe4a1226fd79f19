#!/usr/bin/env bash
# The XMPP server set-up for tests and tries (not the real PBX): Debian's prosody is the real server; this script
# writes its configuration, a self-signed certificate (CN/SAN localhost) and a trust store into a folder, then runs
# prosody in the foreground with the modules of stubs/xmpp (users, rosters and names from the PBX replacement's
# seed data). See stubs/xmpp/README.md.
#
#   bash stubs/xmpp/start.sh --port N --seed stubs/pbx/seed.json --dir /tmp/somewhere [--pbx-url https://localhost:P]
#
# --port 0 takes a free port. When the server is ready, the first stdout line is
#   xmpp: listening on tls://localhost:<port> port <port>
# It stops on SIGTERM/SIGINT and when its parent process ends.
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
port=5223
seed="$here/../pbx/seed.json"
dir=""
pbx_url=""
log_level="info"
while [ $# -gt 0 ]; do
  case "$1" in
    --port) port="$2"; shift 2 ;;
    --seed) seed="$2"; shift 2 ;;
    --dir) dir="$2"; shift 2 ;;
    --pbx-url) pbx_url="$2"; shift 2 ;;
    --debug) log_level="debug"; shift ;;
    *) echo "start.sh: unknown argument $1" >&2; exit 2 ;;
  esac
done
[ -n "$dir" ] || dir="$(mktemp -d /tmp/xmpp-XXXXXX)"
mkdir -p "$dir/data"
dir="$(cd "$dir" && pwd)"
seed="$(cd "$(dirname "$seed")" && pwd)/$(basename "$seed")"
[ -f "$seed" ] || { echo "start.sh: no seed file $seed" >&2; exit 2; }

# a free port when asked for 0 (lua-socket comes with prosody)
if [ "$port" = "0" ]; then
  port="$(lua5.4 -e 'local s = require "socket".bind("127.0.0.1", 0); local _, p = s:getsockname(); s:close(); print(p)')"
fi

# the domains from the seed (the user jids' domain, the group-chat and SMS-bot domains), and a copy of the seed for
# the PBX replacement whose pbxInfo ports and xmpp port are this server's port: <dir>/pbx-seed.json
read -r domain muc_host sms_host < <(lua5.4 - "$seed" "$port" "$dir/pbx-seed.json" <<'LUA'
package.path = "/usr/lib/prosody/?.lua;" .. package.path
package.cpath = "/usr/lib/prosody/?.so;" .. package.cpath
local json = require "util.json"
local f = assert(io.open(arg[1])); local seed = json.decode(f:read("a")); f:close()
local port = arg[2]
local pbx = seed.pbx or {}
local xmpp = pbx.xmpp or {}
local domain = xmpp.domain or "localhost"
local conf = pbx.conference or {}
local muc = conf.groupChatDomain; if not muc or muc == "" then muc = "conference." .. domain end
local sms = conf.smsBotDomain; if not sms or sms == "" then sms = "sms." .. domain end
if seed.pbx then
  local ports = json.decode("[]")
  ports[1] = port
  for _, p in ipairs(pbx.ports or {}) do
    if p ~= port and p ~= xmpp.port then ports[#ports + 1] = p end
  end
  pbx.ports = ports
  if pbx.xmpp then pbx.xmpp.port = port end
end
local out = assert(io.open(arg[3], "w")); out:write(json.encode(seed), "\n"); out:close()
print(domain, muc, sms)
LUA
)

# the web visitors' ("kite") domain: the app builds visitors' jids under it
kite_host="chat.example"

# the certificate: self-signed, for localhost and the four domains; cert.pem/key.pem and a PKCS12 trust store
if [ ! -f "$dir/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,DNS:$domain,DNS:$muc_host,DNS:$sms_host,DNS:$kite_host,IP:127.0.0.1,IP:::1" \
    -addext "basicConstraints=critical,CA:TRUE" 2>/dev/null
  chmod 600 "$dir/key.pem"
  # a Java trust store (PKCS12, password changeit) with the certificate, when a JDK's keytool is at hand
  keytool="$(command -v keytool || true)"
  [ -z "$keytool" ] && [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"
  rm -f "$dir/truststore.p12"
  if [ -n "$keytool" ]; then
    "$keytool" -importcert -noprompt -alias xmpp-localhost -file "$dir/cert.pem" \
      -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  fi
fi

# IPv6 loopback only where the system has it
interfaces='"127.0.0.1"'
grep -qs '^00000000000000000000000000000001 ' /proc/net/if_inet6 && interfaces='"127.0.0.1", "::1"'

q() { printf '"%s"' "$(printf '%s' "$1" | sed 's/\\/\\\\/g; s/"/\\"/g')"; }

cat > "$dir/prosody.cfg.lua" <<EOF
-- The XMPP server set-up for tests and tries (written by stubs/xmpp/start.sh; prosody is the real server).
plugin_paths = { $(q "$here") }
data_path = $(q "$dir/data")
run_as_root = true
log = {
  { levels = { min = "$log_level" }, to = "file", filename = $(q "$dir/prosody.log") };
  { levels = { min = "error" }, to = "file", filename = "/dev/stderr" };
}
interfaces = { $interfaces }
c2s_ports = {}
c2s_direct_tls_ports = { $port }
s2s_ports = {}
component_ports = {}
http_ports = {}
https_ports = {}
certificates = $(q "$dir")
ssl = { certificate = $(q "$dir/cert.pem"), key = $(q "$dir/key.pem") }
c2s_direct_tls_ssl = { certificate = $(q "$dir/cert.pem"), key = $(q "$dir/key.pem") }
c2s_require_encryption = true
authentication = "belribex"
storage = "internal"
modules_enabled = {
  "roster"; "saslauth"; "tls"; "disco"; "carbons"; "pep"; "private"; "vcard_legacy"; "blocklist";
  "version"; "uptime"; "time"; "ping"; "smacks"; "mam"; "offline";
  "belribex";
}
modules_disabled = { "s2s" }
smacks_hibernation_time = 30
archive_expires_after = "never"
default_archive_policy = true
max_archive_query_results = 200
belribex_seed = $(q "$seed")
belribex_port = $port
belribex_muc_host = $(q "$muc_host")
belribex_sms_host = $(q "$sms_host")
belribex_kite_host = $(q "$kite_host")
belribex_pbx_url = $(q "$pbx_url")
belribex_state_dir = $(q "$dir")

VirtualHost $(q "$domain")

-- the web visitors (web<anything>, password "kite"); mod_belribex on the main host serves their chats
VirtualHost $(q "$kite_host")
  modules_disabled = { "belribex" }

Component $(q "$muc_host") "muc"
  modules_enabled = { "muc_mam"; "belribex_muc" }
  restrict_room_creation = "local"
  muc_room_locking = true
  muc_room_default_public = false
  muc_room_default_persistent = true
  muc_room_default_members_only = true
  muc_room_default_public_jids = true
  muc_room_default_change_subject = true
  muc_room_default_history_length = 20
  muc_log_all_rooms = true
  muc_log_expires_after = "never"

Component $(q "$sms_host") "belribex_sms"
EOF

exec prosody --config "$dir/prosody.cfg.lua" -F
