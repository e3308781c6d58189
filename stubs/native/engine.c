/*
 * Stand-in for a Unity engine library (libunity.so, libil2cpp.so, libmain.so): built once for
 * each name with -DLIB_NAME=<name>. The engine is not rebuilt; this only lets the library load.
 */
#define STR(x) #x
#define NAME(x) STR(x)

const char *stand_in_library_name(void) {
    return NAME(LIB_NAME);
}
