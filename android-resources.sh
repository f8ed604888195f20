#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and
# builds the resource package and R.java of the app and of every AAR with aapt.
# Arguments: aar folder, classes folder, R.java folder, framework-res.apk, resource package.
set -e
aars=$1 classes=$2 rdir=$3 framework=$4 apk=$5
cd "$(dirname "$0")"
mkdir -p "$classes" "$rdir"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" -A src/main/assets -J "$rdir" -F "$apk"
rm -f "$rdir/cn/veldetro/weather_service/Manifest.java"
