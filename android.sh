#!/usr/bin/env bash
# android.sh ci      deps, then mvn -B test (what CI runs, as root, on a fresh machine)
# android.sh deps    install aapt, API 29 framework-res, unzip (as root; once per machine)
# android.sh res DIR [aapt|aapt2]   run by Maven at generate-sources (after target/aar-classpath.txt):
#   AAR classes -> target/classes, R.java -> target/generated-sources/r, target/android/resources.ap_
#   aapt = Debian's aapt 1 (Arm, x86); aapt2 = Maven Central's (x86_64 only; Maven unpacks it to target/aapt2)
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk

if [ "${1:-}" = ci ]; then
  exec bash "$(dirname "$0")/.ci/run"
fi
if [ "${1:-}" = deps ]; then
  if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
  fi
  exit 0
fi

B=$(cd "${2:-.}" && pwd); MODE=${3:-aapt}
T=$B/target; A=$T/aar; GEN=$T/generated-sources/r; OUT=$T/android
command -v unzip >/dev/null && [ -f "$FW" ] || { echo "android.sh: run 'bash android.sh deps' as root first" >&2; exit 1; }
rm -rf "$A" "$GEN" "$OUT"; mkdir -p "$A" "$GEN" "$OUT" "$T/classes"

res=(); pkgs=(); n=0
for aar in $(tr ':' ' ' < "$T/aar-classpath.txt"); do        # Maven's order: nearest first
  n=$((n+1)); d=$A/$(printf %03d $n)-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do   # AAR classes become part of target/classes
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax that aapt 1 rejects: <id name=".."/>; a format on an android: attr
    # inside <declare-styleable> ("already been defined"); a forward @id/x before its @+id/x
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=("$d/res")
  fi
  # an R class for every library whose R.txt is not empty (its code reads <its package>.R)
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")

# the app's res, copied: aapt 1 wants every <public type="id"> defined in values (a layout's @+id
# comes too late: "Public symbol id/x declared here is not defined"); a duplicate <item> is fine
appres=$B/src/main/res
if [ -f "$appres/values/public.xml" ]; then
  cp -r "$appres" "$OUT/app-res"; appres=$OUT/app-res
  { echo '<resources>'
    sed -n 's/.*<public type="id" name="\([^"]*\)".*/<item type="id" name="\1"\/>/p' "$appres/values/public.xml"
    echo '</resources>'; } > "$appres/values/zz_public_ids.xml"
fi

if [ "$MODE" = aapt2 ]; then
  A2=$T/aapt2/aapt2; chmod +x "$A2"; overlays=()
  for ((i=${#res[@]}-1; i>=0; i--)); do   # aapt2: the LAST -R wins, so farthest library first
    "$A2" compile --dir "${res[$i]}" -o "$A/res-$i.zip"; overlays+=(-R "$A/res-$i.zip")
  done
  "$A2" compile --dir "$appres" -o "$A/app-res.zip"
  "$A2" link -I "${ANDROID_JAR:-$FW}" --manifest "$B/src/main/AndroidManifest.xml" \
    --auto-add-overlay "${overlays[@]}" -R "$A/app-res.zip" "${assets[@]}" \
    --java "$GEN" --extra-packages "$extra" --output-text-symbols "$OUT/R.txt" \
    -o "$OUT/resources.ap_" 2> >(grep -v "generated id 'android:id/" >&2)
else
  # aapt 1 aborts unless attr is type 0x01: ResRenumber pins attr at 0x01 for aapt, then swaps back
  attrtype=1; [ -f "$appres/values/public.xml" ] && attrtype=$(java "$B/ResRenumber.java" prepare "$appres/values/public.xml")
  sargs=(); for r in "${res[@]}"; do sargs+=(-S "$r"); done
  # aapt 1: the FIRST -S wins: the app's res, then the libraries (nearest first)
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
    -S "$appres" "${sargs[@]}" "${assets[@]}" \
    --extra-packages "$extra" -J "$GEN" --output-text-symbols "$OUT" \
    -F "$OUT/resources.ap_"
  if [ "$attrtype" != 1 ]; then
    java "$B/ResRenumber.java" apply "$attrtype" "$OUT/resources.ap_" "$GEN" "$OUT/R.txt"
  fi
fi
echo "android.sh[$MODE]: $n AARs, ${#pkgs[@]} library R classes, resources.ap_ $(du -h "$OUT/resources.ap_" | cut -f1)"
