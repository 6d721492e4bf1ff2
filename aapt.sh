#!/bin/bash
# Prepares the AARs that maven-dependency-plugin copied to target/aar-files/ for a plain
# javac/kotlinc + Robolectric build and packages all resources with Debian's aapt (aapt1).
#   $1 = project base dir, $2 = build dir (target), $3 = framework-res.apk
# Steps: 0. unzip each AAR to target/aar/<artifact-version>/;
#        1. unzip every AAR's classes.jar (and libs/*.jar) into target/classes, so that
#           kotlinc, javac and surefire find them (target/classes is on every Maven class path);
#        2. rewrite three aapt2-only constructs in the AARs' res/ that aapt1 rejects;
#        3. aapt package: app res + all AAR res + target/assets -> target/resources.ap_ and R.java for the app
#           and every library package that has an R.txt (target/generated-sources/aapt).
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3
AARS=$TARGET/aar
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/aapt
mkdir -p "$CLASSES" "$GEN" "$AARS"
for f in "$TARGET"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
done
resdirs=(); pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$CLASSES"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES"; done
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 knows <item type="id"/> but not <id/>; it rejects a format on android: attrs inside
    # declare-styleable ("has already been defined"); and it needs @+id/ for forward references.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# assets (src/main/assets + the unpacked Ace library), gathered in target/assets by pom.xml
assets=(); [ -d "$TARGET/assets" ] && assets=(-A "$TARGET/assets")
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -F "$TARGET/resources.ap_" -J "$GEN" \
  --extra-packages "$extra" \
  --output-text-symbols "$TARGET"
set +x
