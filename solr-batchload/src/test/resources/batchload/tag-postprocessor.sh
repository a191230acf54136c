#!/bin/sh
# Test post-processor: insists on -T <sortTmpDir> -W <workDir>, then tags each document with the
# name it was called by, so that the test sees which post-processors ran and in what order.
if [ "$1" != -T ] || [ ! -d "$2" ] || [ "$3" != -W ] || [ ! -d "$4" ]; then
  echo "unexpected arguments: $*" >&2
  exit 2
fi
sed "s|</CONTACT>|<PP>$(basename "$0")</PP></CONTACT>|"
