#!/usr/bin/env python3
# Reads the rows that NodePythonRunOnDriver pipes in, one "[id,label,f1,f2]" a line, and writes one line for each.
import sys
for line in sys.stdin:
    fields = line.strip().strip("[]").split(",")
    print("car " + fields[0] + " has " + str(len(fields)) + " fields")
