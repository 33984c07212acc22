#!/usr/bin/env bash
# Puts the androidx AARs' classes on the class path and compiles the manifest and resources
# (the app's and the AARs') with Debian's aapt into the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aars/unpacked
gen=target/generated-sources/aapt
rm -rf "$out" "$gen" && mkdir -p "$out" "$gen" target/classes target/test-classes
res=() packages=()
for kind in main test; do
    classes=target/classes
    [ "$kind" = test ] && classes=target/test-classes
    for file in target/aars/$kind/*; do
        name=$(basename "$file")
        case "$file" in
        *.jar) unzip -qo "$file" -d "$classes" ;;
        *.aar)
            dir=$out/${name%.aar}
            unzip -qo "$file" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
            for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$classes"; done
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                values=$dir/res/values/values.xml
                # aapt v1 knows neither <id name=…/> nor the API 31 attribute android:lStar.
                [ -f "$values" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$values"
                res+=(-S "$dir/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi ;;
        esac
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/app.ap_
# The committed R.java is the app's R.
rm -f "$gen/za/co/velrinor/radio/R.java"
