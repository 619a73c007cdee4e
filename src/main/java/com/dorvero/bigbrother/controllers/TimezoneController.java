package com.dorvero.bigbrother.controllers;

// Time-zone requests to the DVR; LoginActivity only holds one.
public class TimezoneController extends BaseController {
}
