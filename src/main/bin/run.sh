#!/bin/bash
# bin/run.sh start|stop|restart: runs the agent from its home, whatever folder it is called from.
cd "$(dirname "$0")/.." || exit 1
PID_FILE=cloudmonitor.pid

start() {
    if [ -f $PID_FILE ] && kill -0 "$(cat $PID_FILE)" 2>/dev/null; then
        echo "already running, pid $(cat $PID_FILE)"
        return
    fi
    mkdir -p logs
    nohup ../../jre/bin/java -cp "config:lib/*" com.aliyun.tianji.cloudmonitor.Application </dev/null >>logs/cloudmonitor.log 2>&1 &
    echo $! > $PID_FILE
    echo "started, pid $!"
}

stop() {
    [ -f $PID_FILE ] || return 0
    pid=$(cat $PID_FILE)
    kill "$pid" 2>/dev/null
    while kill -0 "$pid" 2>/dev/null; do
        sleep 1
    done
    rm -f $PID_FILE
    echo "stopped, pid $pid"
}

case "$1" in
    start) start ;;
    stop) stop ;;
    restart) stop; start ;;
    *) echo "usage: $0 start|stop|restart"; exit 1 ;;
esac
