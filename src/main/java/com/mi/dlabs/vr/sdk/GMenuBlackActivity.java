package com.mi.dlabs.vr.sdk;

/**
 * The black screen started from a process whose name ends in "gmenu".
 */
public class GMenuBlackActivity extends BlackActivity {
}
