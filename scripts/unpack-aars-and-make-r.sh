#!/bin/bash
# Unpacks the support library's AARs (copied to target/aar by maven-dependency-plugin) and their
# classes.jar onto target/classes, then makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
A=target/aar
mkdir -p target/classes target/generated-sources/r
RES=''; PKGS=''
for f in $A/*.aar; do
	d=$A/unpacked/$(basename $f .aar)
	mkdir -p $d
	unzip -oq $f -d $d
	unzip -oq $d/classes.jar -d target/classes
	if [ -d $d/res ] && [ -n "$(find $d/res -type f | head -1)" ]; then RES="$RES -S $d/res"; fi
	if [ -s $d/R.txt ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
for f in $A/*.jar; do unzip -oq $f -d target/classes -x 'META-INF/*'; done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res $RES -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages ${PKGS#:} -F target/resources.ap_
