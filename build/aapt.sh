#!/usr/bin/env bash
# Unpacks each AAR that the pom copied, then makes R.java for the app and for each AAR that has
# resources, and the resource package (.ap_) that Robolectric reads.
# Called by the pom: aapt.sh <src/main> <aars> <gen> <out.ap_> <framework-res.apk>
set -euo pipefail
main=$1 aars=$2 gen=$3 out=$4 framework=$5
res=() packages=()
for file in "$aars"/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -q -o "$file" -d "$aar"
    [ -d "$aar/res" ] || continue
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out"
