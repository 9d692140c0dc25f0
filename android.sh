#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the classes of every AAR in target/aar into
# target/classes, and compiles src/main/res with the AARs' res into target/app.apk with Debian's
# aapt, writing an R class for each AAR's package into target/r. The project's own R.java stays:
# aapt's R for com.alradex.app is not compiled.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar-x r && mkdir -p aar-x r classes
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt 10 reads neither aapt2's <id name=""/> nor the API 30+ attributes that these lines name.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
  case "$dir" in *core-splashscreen*) rm -rf "$dir"/res/*-v29 "$dir"/res/*-v31 ;; esac
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm r/com/alradex/app/R.java
