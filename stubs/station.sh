#!/usr/bin/env bash
# Stand-in for the bike station's controller, a device these machines lack: makes a socat
# pseudo-terminal pair, runs BikeStationSimulator.java on the station end, <app end>.station,
# and leaves <app end> for the app's port setting. Stops socat when the simulator ends.
# Usage: stubs/station.sh [app end, default /tmp/bikestation] [--locks 1,2,4] [--uids a,b,c,d]
app=${1:-/tmp/bikestation}
shift
socat pty,raw,echo=0,link="$app" pty,raw,echo=0,link="$app.station" &
socat_pid=$!
trap 'kill $socat_pid 2>/dev/null' EXIT
while [ ! -e "$app.station" ]; do sleep 0.1; done
java "$(dirname "$0")/BikeStationSimulator.java" "$app.station" "$@"
