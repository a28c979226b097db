#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes and links the app's resources with every AAR's
# resources through Debian's aapt, making R classes in target/generated-sources/r.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-x $T/assets
rm -rf $T/assets/* 
cp -r src/main/assets/. $T/assets/ 2>/dev/null || true
res_args=() pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
  [ -d "$dir/libs" ] && for j in "$dir"/libs/*.jar; do unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -A $T/assets -J $T/generated-sources/r -F $T/resources.ap_
# The stub servers' https key and certificate (every name of stubs/hosts), which runs and tests also trust
# (-Djavax.net.ssl.trustStore=target/stubs.p12): made once.
if [ ! -f $T/stubs.p12 ]; then
  san=$(sed -n 's/^127\.0\.0\.1 *//p' stubs/hosts | tr -s ' ' '\n' | grep . | sed 's/^/dns:/' | paste -sd,)
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$san,ip:127.0.0.1" -keystore $T/stubs.p12 -storetype PKCS12 -storepass changeit -keypass changeit
fi
