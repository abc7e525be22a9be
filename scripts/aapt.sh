#!/usr/bin/env bash
# Makes R (for the app and each library with resources) and the resources apk.
# Usage: scripts/aapt.sh <R source dir> <resources apk>
set -euo pipefail
cd "$(dirname "$0")/.."
res=(-S "${RES:-src/main/res}"); pkgs=()
for d in target/exploded/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$1"; mkdir -p "$1"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "${MANIFEST:-src/main/AndroidManifest.xml}" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$1" -F "$2"
