#!/usr/bin/env bash
# Starts the backend stand-in (ApiServer.java on 127.0.0.1:18800) and one loopback ss-server
# (Debian's shadowsocks-libev) per entry of servers.json; what already answers is left alone.
# Waits (at most 30 s) until all of them answer. Logs: /tmp/flix-api-server.log, /tmp/flix-ss-server-PORT.log
DIR="$(cd "$(dirname "$0")" && pwd)"
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! command -v ss-server >/dev/null; then
  echo "ss-server is missing: install Debian's shadowsocks-libev (apt-get install -y shadowsocks-libev)"
  exit 1
fi
if ! answers 18800; then
  setsid nohup java "$DIR/ApiServer.java" "$DIR/servers.json" </dev/null >/tmp/flix-api-server.log 2>&1 &
fi
ports=(18800)
while read -r port password method; do
  ports+=("$port")
  if ! answers "$port"; then
    setsid nohup ss-server -s 127.0.0.1 -p "$port" -k "$password" -m "$method" </dev/null >"/tmp/flix-ss-server-$port.log" 2>&1 &
  fi
done < <(java "$DIR/ApiServer.java" "$DIR/servers.json" --list)

for _ in $(seq 60); do
  up=0
  for port in "${ports[@]}"; do answers "$port" && up=$((up + 1)); done
  if [ "$up" = "${#ports[@]}" ]; then
    echo "backend and $((up - 1)) ss-server instances answer"
    exit 0
  fi
  sleep 0.5
done
echo "not all of ${ports[*]} answer; see the logs in /tmp"
exit 1
