#!/usr/bin/env bash
# Unpacks the AARs that maven-antrun copied to target/aar/{main,test}: their classes go into
# target/classes (test AARs into target/test-classes), their res into aapt, which makes the R classes
# (target/generated-sources/r) and the resource package target/easyrich.ap_ that Robolectric loads.
set -euo pipefail
target=$1
framework=$2
base=$3
x="$target/aar/x"
gen="$target/generated-sources/r"
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" "$target/classes" "$target/test-classes"

# module packages whose R the code imports and that have no hand-written R
packages="com.wellebex.gmubase:com.wellebex.miniapp:com.wellebex.webgmu:com.wellebex.scanninggmu:com.evrozo.android.cameraview:com.wellebex.socialwechatgmu:com.wellebex.safe_operation"
resdirs=()

unpack() { # aar, classes dir
    local aar=$1 classes=$2 name
    name=$(basename "$aar" .aar)
    mkdir -p "$x/$name"
    unzip -q -o "$aar" -d "$x/$name"
    [ -f "$x/$name/classes.jar" ] && unzip -q -o "$x/$name/classes.jar" -d "$classes" -x 'META-INF/*'
    for jar in "$x/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    echo "$x/$name"
}

for aar in "$target"/aar/main/*.aar; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not take <id name=...> in values
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' {} +
        resdirs+=(-S "$dir/res")
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    [ -f "$target/aar/main/$(basename "$aar")" ] && continue
    unpack "$aar" "$target/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -A "$target/assets" \
    -S "$base/src/main/res" -S "$target/res-server" "${resdirs[@]}" \
    --extra-packages "$packages" \
    -J "$gen" \
    -F "$target/easyrich.ap_"
