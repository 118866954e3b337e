/*
 * Stand-in for the Bixolon label printer SDK's native library, libbxl_common.so. The build
 * compiles it so that BixolonLabelTransport's System.loadLibrary("bxl_common") succeeds; the
 * Java stand-in of the printer needs no native code.
 */
