/*
 * Stand-in for the push SDK's component RichPushUpdateService: a plain class, named so that the app can
 * enable and disable the component.
 */
package com.urbanairship.richpush;

public class RichPushUpdateService {
}
