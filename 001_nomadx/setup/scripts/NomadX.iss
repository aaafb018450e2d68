; Inno Setup script of the recorder program (Windows installer). InstallNomadX writes the built
; version into the MyAppVersion line of a copy, setup/NomadX-LAST.iss, which is the one compiled.
#define MyAppVersion "0.0.0"

[Setup]
AppName=NomadX
AppVersion={#MyAppVersion}
DefaultDirName={autopf}\NomadX
OutputDir=..\target\install
OutputBaseFilename=NomadX-{#MyAppVersion}

[Files]
Source: "..\target\nomadx-{#MyAppVersion}.jar"; DestDir: "{app}\lib"
Source: "..\target\install\lib\*"; DestDir: "{app}\lib"
