#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build folder>/aars, puts their classes on the class path and
# makes R and the resources apk (read by Robolectric) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t="${1:-target}"
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/*/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    out="$t/classes"
    [[ $aar == */aars/test/* ]] && out="$t/test-classes"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # aapt v1 rejects the short <id name="x"/> form.
        find "$d/res" -path '*values*' -name '*.xml' -exec \
            sed -E -i 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
