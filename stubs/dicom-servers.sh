#!/usr/bin/env bash
# Stand-in DICOM servers for runs and tests, on this machine (127.0.0.1), from Debian's dcmtk:
# a modality worklist server (wlmscpfs; C-ECHO and worklist C-FIND) and a PACS (storescp; C-ECHO and
# C-STORE of any transfer syntax into a folder).
#   stubs/dicom-servers.sh start [options] [entry...]   start both (stops earlier ones in the same dir)
#   stubs/dicom-servers.sh stop [--dir DIR]             stop both
# options (defaults): --dir /tmp/dicom-servers  --wl-aet WORKLIST  --wl-port 11112
#                     --pacs-aet PACS  --pacs-port 11113
# entry: one worklist item as "Name^Surname|sex|birth yyyyMMdd|patient id|modality|start yyyyMMdd|
#        start HHmmss|accession|size m|weight kg|referring physician|procedure description"
#        (ISO-8859-1 or UTF-8 text). Without entries, two items for today with modality HOL are made.
# Received files land in DIR/pacs; worklist files in DIR/worklist/<wl-aet>; logs in DIR/*.log.
set -e
acao=$1; shift || true
dir=/tmp/dicom-servers wlaet=WORKLIST wlport=11112 pacsaet=PACS pacsport=11113
entradas=()
while [ $# -gt 0 ]; do
	case "$1" in
		--dir) dir=$2; shift 2 ;;
		--wl-aet) wlaet=$2; shift 2 ;;
		--wl-port) wlport=$2; shift 2 ;;
		--pacs-aet) pacsaet=$2; shift 2 ;;
		--pacs-port) pacsport=$2; shift 2 ;;
		*) entradas+=("$1"); shift ;;
	esac
done

para() {
	for nome in wlmscpfs storescp; do
		if [ -f "$dir/$nome.pid" ]; then
			kill "$(cat "$dir/$nome.pid")" 2>/dev/null || true
			rm -f "$dir/$nome.pid"
			echo "stopped $nome"
		fi
	done
}

item() {
	IFS='|' read -r nome sexo nasc pid mod data hora acc altura peso medico proc <<<"$1"
	local n=$2 uid="2.25.$(date +%s%N)$n"
	cat <<DUMP
(0008,0005) CS [ISO_IR 100]
(0008,0050) SH [$acc]
(0008,0090) PN [$medico]
(0010,0010) PN [$nome]
(0010,0020) LO [$pid]
(0010,0030) DA [$nasc]
(0010,0040) CS [$sexo]
(0010,1020) DS [$altura]
(0010,1030) DS [$peso]
(0020,000d) UI [$uid]
(0032,1060) LO [$proc]
(0040,0100) SQ (Sequence with explicit length #=1)
  (fffe,e000) na (Item with explicit length #=7)
    (0008,0060) CS [$mod]
    (0040,0001) AE [$wlaet]
    (0040,0002) DA [$data]
    (0040,0003) TM [$hora]
    (0040,0006) PN [$medico]
    (0040,0007) LO [$proc]
    (0040,0009) SH [SPS$n]
  (fffe,e00d) na (ItemDelimitationItem for re-encoding)
(fffe,e0dd) na (SequenceDelimitationItem for re-encoding)
(0040,1001) SH [RP$n]
DUMP
}

case "$acao" in
	start)
		para
		mkdir -p "$dir/pacs" "$dir/worklist/$wlaet"
		rm -f "$dir/worklist/$wlaet"/*.wl
		touch "$dir/worklist/$wlaet/lockfile"
		if [ ${#entradas[@]} -eq 0 ]; then
			hoje=$(date +%Y%m%d)
			entradas=("SILVA^JOSE|M|19700512|PAC001|HOL|$hoje|080000|ACC001|1.75|80|SOUZA^MARIA|Holter 24 horas"
				"$(printf 'CONCEI\xc7\xc3O^ANA')|F|19851120|PAC002|HOL|$hoje|093000|ACC002|1.62|58|SOUZA^MARIA|Holter 48 horas")
		fi
		n=0
		for e in "${entradas[@]}"; do
			n=$((n + 1))
			if printf %s "$e" | iconv -f UTF-8 -t UTF-8 >/dev/null 2>&1; then
				e=$(printf %s "$e" | iconv -f UTF-8 -t ISO-8859-1//TRANSLIT)
			fi
			item "$e" $n >"$dir/worklist/$wlaet/item$n.dump"
			dump2dcm -q "$dir/worklist/$wlaet/item$n.dump" "$dir/worklist/$wlaet/item$n.wl"
		done
		wlmscpfs -dfp "$dir/worklist" -csk "$wlport" >"$dir/wlmscpfs.log" 2>&1 &
		echo $! >"$dir/wlmscpfs.pid"
		storescp -aet "$pacsaet" -od "$dir/pacs" +xa "$pacsport" >"$dir/storescp.log" 2>&1 &
		echo $! >"$dir/storescp.pid"
		sleep 1
		for nome in wlmscpfs storescp; do
			kill -0 "$(cat "$dir/$nome.pid")" 2>/dev/null || { echo "$nome failed, see $dir/$nome.log" >&2; para; exit 1; }
		done
		echo "worklist: wlmscpfs AE $wlaet at 127.0.0.1:$wlport, $n item(s) in $dir/worklist/$wlaet"
		echo "pacs:     storescp AE $pacsaet at 127.0.0.1:$pacsport, files into $dir/pacs"
		;;
	stop) para ;;
	*) awk 'NR > 1 && !/^#/ { exit } NR > 1 { sub(/^# ?/, ""); print }' "$0"; exit 2 ;;
esac
