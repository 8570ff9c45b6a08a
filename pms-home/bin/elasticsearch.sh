#!/usr/bin/env bash
# Starts or stops the monitor's datastore: Elasticsearch 5.6.16 from Maven Central, on 127.0.0.1.
#   elasticsearch.sh start|stop
# Settings: PMS_ES_DIR (install folder, default /tmp/pms-es), PMS_ES_DATA (data, logs and pid file,
# default $PMS_ES_DIR/data), PMS_ES_HTTP_PORT (9200), PMS_ES_TCP_PORT (9300), PMS_ES_USER (the user
# it runs as when started by root, default pmses).
set -euo pipefail
VERSION=5.6.16
DIR=${PMS_ES_DIR:-/tmp/pms-es}
DATA=${PMS_ES_DATA:-$DIR/data}
HOME_ES=$DIR/elasticsearch-$VERSION
HTTP_PORT=${PMS_ES_HTTP_PORT:-9200}
TCP_PORT=${PMS_ES_TCP_PORT:-9300}
ES_USER=${PMS_ES_USER:-pmses}
ZIP=~/.m2/repository/org/elasticsearch/distribution/zip/elasticsearch/$VERSION/elasticsearch-$VERSION.zip

up() { curl -sf "http://127.0.0.1:$HTTP_PORT/" >/dev/null 2>&1; }
# up, with the primary shards of its indices active (they recover a while after a restart)
ready() { curl -sf "http://127.0.0.1:$HTTP_PORT/_cluster/health?wait_for_status=yellow&timeout=1s" >/dev/null 2>&1; }

install() {
	mkdir -p "$DIR"
	exec 9>"$DIR/install.lock"
	flock 9
	[ -d "$HOME_ES" ] && return 0
	[ -f "$ZIP" ] || mvn -B -q dependency:get -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:$VERSION:zip
	mkdir -p "$DIR/snapshots"
	unzip -q "$ZIP" -d "$DIR"
	# JDK 17 has no CMS collector; a small heap is enough for the monitor.
	sed -i -e 's/^-XX:+UseConcMarkSweepGC/#&/' -e 's/^-XX:CMSInitiatingOccupancyFraction/#&/' \
		-e 's/^-XX:+UseCMSInitiatingOccupancyOnly/#&/' -e 's/^-Xms.*/-Xms512m/' -e 's/^-Xmx.*/-Xmx512m/' \
		"$HOME_ES/config/jvm.options"
	printf 'network.host: 127.0.0.1\npath.repo: ["%s/snapshots"]\n' "$DIR" >> "$HOME_ES/config/elasticsearch.yml"
}

start() {
	up && return 0
	[ -d "$HOME_ES" ] || install
	mkdir -p "$DATA"
	# Elasticsearch 5.6 runs on JDK 17 (not later: it installs a SecurityManager) and refuses root.
	local java_home=${PMS_ES_JAVA_HOME:-$(ls -d /usr/lib/jvm/java-17-openjdk* 2>/dev/null | head -1)}
	local cmd=(env JAVA_HOME="${java_home:-${JAVA_HOME:-}}" "$HOME_ES/bin/elasticsearch" -d -p "$DATA/es.pid"
		-Epath.data="$DATA" -Epath.logs="$DATA/logs" -Ehttp.port="$HTTP_PORT" -Etransport.tcp.port="$TCP_PORT"
		-Ediscovery.zen.ping.unicast.hosts="127.0.0.1:$TCP_PORT")
	if [ "$(id -u)" = 0 ]; then
		id "$ES_USER" >/dev/null 2>&1 || useradd -r -M -s /usr/sbin/nologin "$ES_USER"
		chown -R "$ES_USER" "$DIR" "$DATA"
		runuser -u "$ES_USER" -- "${cmd[@]}"
	else
		"${cmd[@]}"
	fi
	for _ in $(seq 1 120); do ready && return 0; sleep 1; done
	echo "Elasticsearch did not start; see $DATA/logs" >&2
	return 1
}

stop() {
	[ -f "$DATA/es.pid" ] || return 0
	local pid
	pid=$(cat "$DATA/es.pid")
	kill "$pid" 2>/dev/null || true
	while kill -0 "$pid" 2>/dev/null; do sleep 1; done
	rm -f "$DATA/es.pid"
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
