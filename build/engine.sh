#!/usr/bin/env bash
# Builds the stand-in engine (stubs/engine) with the machine's gcc against the JNI headers
# that javac -h wrote for the project's classes.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$target/native/include"
python3 "$base/stubs/engine/natives.py" "$target/native/include" > "$target/native/natives.c"
gcc -shared -fPIC -O1 -o "$target/native/libSpratEngine.so" \
  -I"$java_home/include" -I"$java_home/include/linux" -I"$target/native/include" \
  "$base/stubs/engine/engine.c" "$target/native/natives.c"
