#!/usr/bin/env bash
# Builds the service, starts ZooKeeper on 127.0.0.1:2181 (data under ./data/zookeeper), runs the service
# under the host stand-in in the foreground (Ctrl-C stops it), then stops ZooKeeper.
set -euo pipefail
cd "$(dirname "$0")"
B="${BUILD_DIR:-$PWD/target}"
mvn -q compile dependency:build-classpath -Dbuild.dir="$B" -Dmdep.outputFile="$B/classpath.txt"
CP="$B/classes:$(cat "$B/classpath.txt")"
mkdir -p data/zookeeper
printf 'dataDir=%s\nclientPort=2181\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n' "$PWD/data/zookeeper" > data/zoo.cfg
java -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain data/zoo.cfg > data/zookeeper.log 2>&1 &
ZK=$!
trap 'kill $ZK 2>/dev/null; wait $ZK || true' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/2181) 2>/dev/null; do kill -0 $ZK || exit 1; sleep 0.5; done
java -cp "$CP" kd.bos.lifecycle.ServiceHost
