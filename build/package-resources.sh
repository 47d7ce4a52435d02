#!/usr/bin/env bash
# Packs res/ and assets/ into target/resources.apk with Debian's aapt, ids pinned to the committed R.java;
# builds the database asset from its SQL and the native library libdShakeEngine.
set -euo pipefail
base=$1 framework=$2
target=$base/target
rm -rf "$target/res" "$target/assets" "$target/aapt-gen"
mkdir -p "$target/native" "$target/aapt-gen" "$target/android-data/data/com.lordevik.shake.bbshake/databases"

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
	-o "$target/native/libdShakeEngine.so" "$base"/src/main/jni/*.c

cp -r "$base/src/main/assets" "$target/assets"
sqlite3 "$target/assets/musicianshake.sqlite" < "$base/src/main/sql/musicianshake.sql"

cp -r "$base/src/main/res" "$target/res"
rjava=$base/src/main/java/com/lordevik/shake/bbshake/R.java
python3 "$base/build/pin_resources.py" pin "$rjava" "$target/res"
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$target/res" -A "$target/assets" \
	-I "$framework" -F "$target/resources.apk" -J "$target/aapt-gen"
python3 "$base/build/pin_resources.py" check "$rjava" "$(find "$target/aapt-gen" -name R.java)"
