#!/bin/bash
# Unpacks each AAR in folder $1 into a folder of its own and its classes.jar into $2, since Maven puts no AAR on a class path.
set -euo pipefail
mkdir -p "$2"
for aar in "$1"/*.aar; do
  [ -e "$aar" ] || continue
  rm -rf "${aar%.aar}" && unzip -q -o "$aar" -d "${aar%.aar}"
  [ -f "${aar%.aar}/classes.jar" ] && unzip -q -o "${aar%.aar}/classes.jar" -d "$2" -x 'META-INF/*'
done
