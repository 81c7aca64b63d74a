#!/usr/bin/env bash
# Starts Debian's mosquitto on 127.0.0.1:1883 (MQTTConfig.host) unless it already runs.
set -euo pipefail
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > /tmp/tm_eip_mosquitto.conf
  mosquitto -d -c /tmp/tm_eip_mosquitto.conf
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && break; sleep 0.1; done
fi
