#!/bin/bash
# Build step run by the pom (generate-sources): opens the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes in target/classes, packages their resources and the app's with Debian's
# aapt into target/resources.ap_ and compiles the R classes that it writes for the libraries.
set -e
cd "$(dirname "$0")"
T=$PWD/target; G=$T/r
rm -rf $T/aarx $G; mkdir -p $T/classes $G
res=(-S src/main/res); pkgs=()
for f in $T/aar/*.aar; do
  d=$T/aarx/$(basename $f .aar); mkdir -p $d; (cd $d && jar xf $f)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $T/classes && jar xf $j); done
  [ -d $d/res ] || continue
  find $d/res -path '*/values*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' {} +
  res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $G \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $T/resources.ap_
rm -r $G/com/ixrolin
javac --release 17 -d $T/classes $(find $G -name R.java)
