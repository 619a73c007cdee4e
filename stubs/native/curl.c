/*
 * Stand-in for libcurl as the app ships it for libpdc: Pdc loads it before libpdc. The stand-in
 * libpdc (pdc.c) needs nothing from it, so this library is empty.
 */
