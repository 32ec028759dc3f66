#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to target/aars/<scope>/:
# unpacks each AAR and puts its classes on the class path (test-scope ones on the test class path),
# then has aapt compile src/main/res with the libraries' res into target/resources.ap_ (what
# Robolectric reads) and write the libraries' R classes. The committed R classes are the ones used.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" target/classes target/test-classes
res=() packages=()
for aar in target/aars/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in target/aars/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = target/classes ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name="..."/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
rm "$gen/com/tellerio/R.java" "$gen/androidx/fragment/R.java"
