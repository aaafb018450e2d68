#!/usr/bin/env bash
# Starts one program of this tree from its working folder run/<program>, laid out as the installed
# program expects (lib/ jars, bin/ and jre/ stand-ins, database/, PUBLIC inside it).
#   ./start.sh nomadx        the recorder program
#   ./start.sh central       the central program
#   ./start.sh layout nomadx|central   only build and lay out the working folder
# WORK=<folder> sets another working folder. Builds first when a jar is missing. The programs open on $DISPLAY (see README for Xvfb).
set -e
cd "$(dirname "$0")"
top=$PWD
layout_only=
if [ "$1" = layout ]; then layout_only=1; shift; fi
# The recorder hands DICOM text to mmddcm in ISO-8859-1, Windows' own code page; JNA takes a
# library's string encoding when it loads it, before the program's first jna.encoding setting.
case "$1" in
	nomadx)  mod=001_nomadx;  main=br.ind.micromed.nomadx.Aplicacao; enc=-Djna.encoding=ISO-8859-1 ;;
	central) mod=005_central; main=br.ind.micromed.thundera.central.Aplicacao ;;
	*) echo "usage: $0 [layout] nomadx|central" >&2; exit 2 ;;
esac
work=${WORK:-$top/run/$1}
if ! ls $mod/target/*.jar >/dev/null 2>&1; then
	mvn -q -B install -DskipTests
fi
mkdir -p "$work/lib" "$work/database" "$work/public"
rm -f "$work"/lib/*.jar
mvn -q -B -pl $mod dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$work/lib"
cp $mod/target/*.jar "$work/lib/"
bash stubs/layout.sh "$work"
# The recorder sets jna.library.path to the Windows path .\bin: a link of that name serves it.
ln -sfn bin "$work/.\\bin"
if [ "$1" = central ]; then
	# Read from the working folder by the forgotten-password request: its URL points at the web
	# service stand-in on this machine (port WEBSERVICE_PORT, default 8080).
	mkdir -p "$work/src/main/resources"
	sed "s|^\(thundera.resetSenha.devEnvironmentUrl\)=.*|\1=http://127.0.0.1:${WEBSERVICE_PORT:-8080}|" \
		$mod/src/main/resources/project.properties > "$work/src/main/resources/project.properties"
	# The central opens %PUBLIC%\Micromed\Nomad\Nomad.ini, ...\Wincardio\Wincardio.ini and
	# <PUBLIC>\Telemedicina\EHE by their Windows names: links with those names lead to the folders.
	mkdir -p "$work/public/Micromed/Nomad/Telemedicina/EHE" "$work/public/Micromed/Wincardio"
	ln -sfn Micromed/Nomad/Nomad.ini "$work/public/Micromed\\Nomad\\Nomad.ini"
	ln -sfn Micromed/Wincardio/Wincardio.ini "$work/public/Micromed\\Wincardio\\Wincardio.ini"
	ln -sfn Micromed/Nomad/Telemedicina/EHE "$work/public/\\Telemedicina\\EHE"
	# Devolver Exame looks for the EHE files in <Nomad>\Telemedicina\EHE, a name that a link gives too.
	ln -sfn Telemedicina/EHE "$work/public/Micromed/Nomad/Telemedicina\\EHE"
	# Windows draws the controls in an 11-point plain font; Metal's 12-point bold cuts the exam
	# counters of the main window (checkboxes 112 pixels wide), so the central gets that size.
	fonte=-Dswing.plaf.metal.controlFont=Dialog-PLAIN-11
fi
[ -n "$layout_only" ] && exit 0
# NOMADX_UNIDADE_USB=<folder>: the recorder's card drive (NOMADX.UNIDADE_USB) once its settings are saved;
# the settings screen lists only File.listRoots(), which is / on Linux.
if [ "$1" = nomadx ] && [ -n "$NOMADX_UNIDADE_USB" ] && [ -f "$work/database/NOMADX.h2.db" ]; then
	java -cp "$(ls "$work"/lib/h2-*.jar)" stubs/UnidadeUsb.java "$work/database/NOMADX" "$NOMADX_UNIDADE_USB"
fi
export PUBLIC="$work/public"
cd "$work"
exec java $fonte $enc -Djna.library.path="$work/bin" -Duser.language=pt -Duser.country=BR -cp "lib/*" $main
