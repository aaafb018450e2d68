#!/usr/bin/env bash
# Makes the files of a program update that the web service stand-in serves from <data>/update/<product>/
# (see README.md), for a build newer than the running one, from this tree's built jars (mvn install first).
# For nomadx (the recorder program: nomadx.xml, nomadx.zip.NNN) and central (the central program:
# thundera.xml, thundera.zip.NNN; the remote station's updater reads the same manifest name):
#   updater.zip      the 008 updater jar and the jars it needs (the program unpacks it into ./updater)
#   <zip>.001, ...   the program zip, split in parts: lib/ with this tree's jars of the program, their
#                    Build-Version set to <versao>, the program's launcher and jre/bin/javaw.exe
#   <manifest>.xml   versao, split/parts, inserts (the launcher), changes (each lib/ jar, by name without
#                    its version), deletes (none), java/jre (the JRE the updater swaps in)
#   bash stubs/webservice/make-update.sh <data folder> [versao]    (versao: build.version + 1 by default)
set -e
dados=$(mkdir -p "${1:?usage: $0 <data folder> [versao]}" && cd "$1" && pwd)
cd "$(dirname "$0")/../.."
versao=${2:-$(( $(sed -n 's|.*<build.version>\(.*\)</build.version>.*|\1|p' pom.xml) + 1 ))}
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mvn -q -B -pl 008_update dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$tmp/updater"
cp 008_update/target/*.jar "$tmp/updater/"
printf 'Build-Version: %s\n' "$versao" >"$tmp/versao.mf"

atualizacao() { # product, manifest, zip, launcher, modules...
	local pasta=$dados/update/$1 p=$tmp/$1 xml=$2 zip=$3 exe=$4 m f
	shift 4
	rm -rf "$pasta"
	mkdir -p "$pasta" "$p/lib" "$p/jre/bin"
	(cd "$tmp/updater" && 7za a -tzip "$pasta/updater.zip" ./*.jar >/dev/null)
	for m; do cp $m/target/*.jar "$p/lib/"; done
	for f in "$p"/lib/*.jar; do jar --update --file "$f" --manifest "$tmp/versao.mf" 2>/dev/null; done
	cp stubs/launchers/$exe "$p/"
	cp stubs/launchers/jre/bin/javaw.exe "$p/jre/bin/"
	chmod +x "$p/$exe" "$p/jre/bin/javaw.exe"
	(cd "$p" && 7za a -tzip -v$(( $(du -sb . | cut -f1) / 2 ))b "$pasta/$zip" lib jre $exe >/dev/null)
	{
		printf '<update split="true" parts="%s">\n\t<versao>%s</versao>\n' $(ls "$pasta/$zip".* | wc -l) $versao
		printf '\t<inserts>\n\t\t<insert><file>%s</file><path>.</path></insert>\n\t</inserts>\n\t<changes>\n' $exe
		for f in "$p"/lib/*.jar; do
			f=${f##*/}
			printf '\t\t<change><file>lib/%s</file><path>lib</path><regex>^%s-[0-9]</regex></change>\n' $f ${f%%-[0-9]*}
		done
		printf '\t</changes>\n\t<deletes/>\n\t<java><jre>jre</jre></java>\n</update>\n'
	} >"$pasta/$xml"
	echo "$pasta: $(ls "$pasta" | tr '\n' ' ')"
}

atualizacao nomadx nomadx.xml nomadx.zip NomadX.exe 001_nomadx 002_nomadx 006_holter 009_util
atualizacao central thundera.xml thundera.zip ThunderaCentral.exe 005_central 004_central 003_parser 006_holter 007_http 009_util
