#!/bin/bash
# Starts/stops Debian's real smbd as the box's SMB side, on 127.0.0.1 only (config: smb.conf here).
# Usage: samba.sh start [PORT] | stop | home
#   SAMBA_HOME (default <project>/target/samba) holds run/ and the shares data/public, data/upgrade.
#   PORT defaults to 445 (jcifs' port; other ports must appear in the smb:// URL).
# smbd -F setsid()s into its own process group: never add --no-process-group (its SIGTERM would hit the caller).
set -eu
DIR=$(cd "$(dirname "$0")" && pwd)
HOME_DIR=${SAMBA_HOME:-$DIR/../../target/samba}
mkdir -p "$HOME_DIR"; HOME_DIR=$(cd "$HOME_DIR" && pwd)
RUN=$HOME_DIR/run; CONF=$RUN/smb.conf; PORT=${2:-445}
case "${1:-}" in
start)
  command -v smbd >/dev/null || { apt-get update && apt-get install -y --no-install-recommends samba; }
  if [ -f "$RUN/smbd.launch.pid" ] && kill -0 "$(cat "$RUN/smbd.launch.pid")" 2>/dev/null; then
    echo "smbd $(cat "$RUN/smbd.launch.pid") already running"; exit 0; fi
  if (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then echo "port $PORT is taken"; exit 1; fi
  mkdir -p "$RUN"/{private,lock,state,cache,pid,ncalrpc,usershares} "$HOME_DIR"/data/{public,upgrade}
  chmod 0777 "$HOME_DIR"/data/public "$HOME_DIR"/data/upgrade
  sed "s#@HOME@#$HOME_DIR#g" "$DIR/smb.conf" >"$CONF"
  id admin >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin admin
  printf 'admin\nadmin\n' | smbpasswd -c "$CONF" -a -s admin >/dev/null
  smbd -F --debug-stdout -s "$CONF" -p "$PORT" >"$RUN/smbd.out" 2>&1 &
  echo $! >"$RUN/smbd.launch.pid"
  for i in $(seq 1 200); do
    if (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
      echo "smbd $(cat "$RUN/smbd.launch.pid") ready on 127.0.0.1:$PORT, shares in $HOME_DIR/data"; exit 0; fi
    kill -0 "$(cat "$RUN/smbd.launch.pid")" 2>/dev/null || { echo "smbd died"; cat "$RUN/smbd.out"; exit 1; }
    sleep 0.05
  done; echo "smbd not ready after 10 s"; exit 1 ;;
stop)
  [ -f "$RUN/smbd.launch.pid" ] || { echo "smbd not started"; exit 0; }
  pid=$(cat "$RUN/smbd.launch.pid"); kill "$pid" 2>/dev/null || true
  for i in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  for c in $(ps -e -o pid=,pgid= | awk -v g="$pid" '$2==g{print $1}'); do kill -9 "$c" 2>/dev/null || true; done
  rm -f "$RUN/smbd.launch.pid"; echo "smbd $pid stopped" ;;
home) echo "$HOME_DIR" ;;
*) echo "usage: $0 start [PORT] | stop | home"; exit 2 ;;
esac
