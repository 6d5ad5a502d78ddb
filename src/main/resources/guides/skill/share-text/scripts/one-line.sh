#!/bin/sh
# Prints its arguments as one line of text: runs of spaces, tabs and line breaks become one space.
set -f
set -- $*
printf '%s\n' "$*"
