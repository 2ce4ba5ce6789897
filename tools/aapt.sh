#!/usr/bin/env bash
# Unpacks the aars, makes R.java and the resource apk with Debian's aapt from src/main/res and the
# aars' res, and puts each aar's classes where javac and surefire see them.
# Usage: tools/aapt.sh <dir of the .aar files> <target dir>
set -euo pipefail
aars=$1 target=$2
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes"
res=() packages=()
for file in "$aars"/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/classes"
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt v1 rejects <id name="x"/> in values files.
        find "$aar/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$aar/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
