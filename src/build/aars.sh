#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (androidx.test
# monitor's to target/test-classes), and aapt makes R for the app and for each AAR package, plus the
# resource apk that Robolectric reads.
set -e
target=$1
framework=$2
aars=$target/aar
res=""
pkgs=""
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case $(basename "$dir") in
    androidx.test.monitor) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
  done
  # androidx 1.0.0 repeats the support library 28.0.0's resources under the same names, with
  # clashing attribute formats: the support library's stand for both.
  case $(basename "$dir") in
    androidx.*) ;;
    *) [ -d "$dir/res" ] && res="$res -S $dir/res" ;;
  esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  pkgs="$pkgs${pkgs:+:}$pkg"
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
mkdir -p "$target/generated-sources/r"
# Debian's framework-res is older than API 33's enableOnBackInvokedCallback; aapt gets the manifest
# without it (Robolectric reads src/main/AndroidManifest.xml itself).
sed 's/ android:enableOnBackInvokedCallback="true"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M "$target/AndroidManifest.xml" -S src/main/res $res -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
