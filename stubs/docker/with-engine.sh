#!/usr/bin/env bash
# Runs the given command (the tests) against the Docker Engine stand-in, stopped again by its PID at the end.
# Usage: bash stubs/docker/with-engine.sh mvn -B test
port=23750
java "$(dirname "$0")/DockerEngine.java" "$port" &
pid=$!
trap 'kill $pid' EXIT
for _ in $(seq 60); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port" && printf 'GET /_ping HTTP/1.0\r\n\r\n' >&3 && grep -q '^OK' <&3) 2>/dev/null; then
        break
    fi
    sleep 1
done
DOCKER_HOST="tcp://127.0.0.1:$port" TESTCONTAINERS_RYUK_DISABLED=true "$@"
