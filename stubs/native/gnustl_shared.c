/*
 * Stand-in for libgnustl_shared, the C++ runtime the app ships for libpdc: Pdc loads it before
 * libpdc. The stand-in libpdc (pdc.c) is plain C, so this library is empty.
 */
