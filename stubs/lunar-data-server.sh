#!/bin/sh
# Stand-in for the lunar calendar data server, which can't be had here. Python's own static file
# server serves the data folder given as $1 (default: data/ beside this file) over HTTP on port $2
# (default 8080) of this machine, under the same paths as the real server
# (sites/calendar/data/lunar_2026.json), and answers 404 for what is not there.
exec python3 -m http.server "${2:-8080}" --bind 127.0.0.1 --directory "${1:-$(dirname "$0")/data}"
