#!/usr/bin/env bash
# Makes what an Android build would: the AARs' classes in target/classes, R classes for the app's
# packages and every AAR's, resources.ap_ and its manifest for Robolectric. Run by Maven in the initialize phase.
set -euo pipefail
packages=$1
target=target
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"

res_dirs=(-S src/main/res)
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-res/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$target/classes"
        fi
        if [ -d "$dir/res" ]; then
            # Debian's aapt knows neither android:lStar nor the <id name="x"/> shorthand.
            grep -rl 'lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
        fi
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done

# Robolectric's manifest: the app's, plus the activity Compose tests host their content in.
mkdir -p "$target/test-manifest"
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
    src/main/AndroidManifest.xml > "$target/test-manifest/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$target/test-manifest/AndroidManifest.xml" "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$packages"

exit 0
