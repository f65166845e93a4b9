/*
 * Stand-in for the push SDK's component GCMPushReceiver: a plain class, named so that the app can
 * enable and disable the component.
 */
package com.urbanairship.push;

public class GCMPushReceiver {
}
