/*
 * Stand-in for the push SDK's component CoreReceiver: a plain class, named so that the app can
 * enable and disable the component.
 */
package com.urbanairship;

public class CoreReceiver {
}
