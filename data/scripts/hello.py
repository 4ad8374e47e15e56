import sys
print("hello from " + sys.argv[0] + ", Python " + sys.version.split()[0])
