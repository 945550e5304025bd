#!/usr/bin/env bash
# Builds the JNI stand-ins under stubs/native into <target>/native/lib<name>.so.
# Each folder stubs/native/<name>/ is one library: its .c and .cpp files, linked with the
# flags in its optional file "link" (Debian's -dev packages do the real work).
set -euo pipefail
target=${1:-target}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for dir in "$here"/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  srcs=$(ls "$dir"*.c "$dir"*.cpp 2>/dev/null || true)
  [ -n "$srcs" ] || continue
  link=""
  [ -f "$dir/link" ] && link=$(cat "$dir/link")
  cc=gcc
  case "$srcs" in *.cpp*) cc=g++ ;; esac
  $cc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$name.so" $srcs $link
done
