#!/usr/bin/env bash
# Builds each stand-in native library stubs/native/<name>.c into target/native/lib<name>.so
# (JNI, against the running JDK's headers); the tests load them through java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/native
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for src in stubs/native/*.c; do
  [ -f "$src" ] || continue
  out="target/native/lib$(basename "$src" .c).so"
  [ "$out" -nt "$src" ] && continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out" "$src"
done
