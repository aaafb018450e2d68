; Inno Setup script of the central program (Windows installer). InstallThunderaCentral writes the built
; version into the MyAppVersion line of a copy, <setup>/ThunderaCentral-LAST.iss, which is the one compiled.
#define MyAppVersion "0.0.0"

[Setup]
AppName=Thundera Central
AppVersion={#MyAppVersion}
DefaultDirName={autopf}\Thundera
OutputDir=install
OutputBaseFilename=ThunderaCentral-{#MyAppVersion}

[Files]
Source: "thundera\ThunderaCentral.exe"; DestDir: "{app}"
Source: "thundera\lib\*"; DestDir: "{app}\lib"
