/*
 * Declares a final class with no members.
 */
package com.misarex.app.ui.uiviews;

public final class UiConstants
{
}
