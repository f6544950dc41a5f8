#!/bin/bash
# Puts each AAR's classes on the class path and links every AAR's res/ with ours by Debian's aapt2:
# R.java for our package and each library package under target/r, the resource apk as target/res.apk.
set -euo pipefail
T=target O=() P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d"/res ] || continue
  aapt2 compile --dir "$d"/res -o "$d".flat.zip; O+=(-R "$d".flat.zip)
  [ -s "$d"/R.txt ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)")
done
aapt2 compile --dir src/main/res -o $T/app.flat.zip
mkdir -p $T/r
aapt2 link -o $T/res.apk -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${O[@]}" -R $T/app.flat.zip --java $T/r --extra-packages "$(IFS=:; echo "${P[*]}")"
