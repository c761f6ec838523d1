/*
 * Declares an empty public final class with no members.
 */
package com.galvono.app.ui.dashboard

public final class DashboardScreenBackports {
}
