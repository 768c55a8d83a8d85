/*
 * Stand-in for the User Messaging Platform's FormError: why a form failed, which never happens here.
 */
package com.google.android.ump;

public final class FormError {}
