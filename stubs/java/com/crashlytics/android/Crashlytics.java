/*
 * Stand-in for the Crashlytics kit, which no registry serves. Handed to the Fabric stand-in; it
 * reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
