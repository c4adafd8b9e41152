@echo off
rem Restarts the Windows service of the background service. The health check starts this file from
rem its working folder; the service name is the one that it gives to "sc config".
net stop LanvavoBackgroundService.exe
net start LanvavoBackgroundService.exe
exit
