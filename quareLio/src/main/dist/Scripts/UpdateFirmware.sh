#!/bin/sh
# Installs the firmware DSEthernetRouter has unzipped (/dev/shm/Talvodor/Temp/root/ds/)
# into the program's folder, the parent of this Scripts folder.
cp -R /dev/shm/Talvodor/Temp/root/ds/. "$(dirname "$0")/.."
